/*
 * Collects the parts of a MyBatis SELECT statement through chained calls and renders them in
 * toMyBatisString. Calls may come in any order, but the output always places columns first, then
 * FROM, left joins, conditions and ordering.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 查询语句构造器<br>
 * 拼装Mybatis动态SQL：条件片段放在&lt;where&gt;中，由Mybatis去掉开头的AND/OR
 */
public class SelectBuilder {

	private String from = "";

	private List<String> columns = new ArrayList<String>();

	private List<String> joins = new ArrayList<String>();

	private List<String> wheres = new ArrayList<String>();

	private List<String> orderBys = new ArrayList<String>();

	public SelectBuilder() {
		super();
	}

	/**
	 * @param fromClause 表及别名，如 "T_A T_A"
	 */
	public SelectBuilder(String fromClause) {
		this.from = fromClause;
	}

	public SelectBuilder column(String column) {
		columns.add(column);
		return this;
	}

	/**
	 * @param join 连接表及条件，如 "T_B T_B ON T_B.ID=T_A.B_ID"
	 */
	public SelectBuilder leftJoin(String join) {
		joins.add(join);
		return this;
	}

	/**
	 * @param fragment 以AND/OR开头的条件片段（可含&lt;if&gt;、&lt;bind&gt;），空串忽略
	 */
	public SelectBuilder where(String fragment) {
		if (StringUtils.isNotEmpty(fragment)) {
			wheres.add(fragment);
		}
		return this;
	}

	public SelectBuilder orderBy(String column, boolean ascending) {
		// For example, orderBy("NAME", false) adds "NAME DESC".
		orderBys.add(column + (ascending ? " ASC" : " DESC"));
		return this;
	}

	public SelectBuilder orderBy(String orderBy) {
		orderBys.add(orderBy);
		return this;
	}

	public void removeAllColumns() {
		columns.clear();
	}

	public void removeAllOrderBy() {
		orderBys.clear();
	}

	public String toMyBatisString() {
		StringBuilder sql = new StringBuilder("SELECT ");
		// With no columns the query selects *, and removeAllColumns returns the builder to this
		// state.
		if (columns.isEmpty()) {
			sql.append("*");
		} else {
			sql.append(StringUtils.join(columns, ", "));
		}
		sql.append(" FROM ").append(from);
		for (String join : joins) {
			sql.append(" LEFT JOIN ").append(join);
		}
		if (!wheres.isEmpty()) {
			// Conditions are joined by spaces, so each keeps its own AND or OR. For example, "AND
			// A=1" and "OR B=2" render <where>AND A=1 OR B=2</where>, which MyBatis trims to WHERE
			// A=1 OR B=2.
			sql.append(" <where>").append(StringUtils.join(wheres, " ")).append("</where>");
		}
		if (!orderBys.isEmpty()) {
			sql.append(" ORDER BY ").append(StringUtils.join(orderBys, ", "));
		}
		return sql.toString();
	}
}
