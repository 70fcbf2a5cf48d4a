/*
 * Builds a MyBatis UPDATE statement, with assignment fragments placed in a set element and
 * condition fragments in a where element.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 更新语句构造器<br>
 * 赋值片段以逗号结尾放在&lt;set&gt;中，条件片段放在&lt;where&gt;中
 */
public class UpdateBuilder {

	private String table;

	private List<String> sets = new ArrayList<String>();

	private List<String> wheres = new ArrayList<String>();

	public UpdateBuilder(String table) {
		this.table = table;
	}

	public UpdateBuilder set(String set) {
		if (StringUtils.isNotEmpty(set)) {
			sets.add(set);
		}
		return this;
	}

	public UpdateBuilder wheres(String where) {
		if (StringUtils.isNotEmpty(where)) {
			wheres.add(where);
		}
		return this;
	}

	public String toMyBatisString() {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" <set>");
		// Assignments are joined with no separator, and the set element drops the final comma. So
		// "A=#{a}," plus "B=#{b}," gives SET A=#{a}, B=#{b}.
		sql.append(StringUtils.join(sets, ""));
		sql.append("</set>");
		if (!wheres.isEmpty()) {
			sql.append(" <where>").append(StringUtils.join(wheres, " ")).append("</where>");
		}
		return sql.toString();
	}
}
