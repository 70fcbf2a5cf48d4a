/*
 * Builds a MyBatis INSERT statement from column and value fragments, paired by the order of set
 * calls.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 插入语句构造器<br>
 * 字段及值片段均以逗号结尾，由&lt;trim&gt;去掉最后的逗号
 */
public class InsertBuilder {

	private String table;

	private List<String> columns = new ArrayList<String>();

	private List<String> values = new ArrayList<String>();

	public InsertBuilder(String table) {
		this.table = table;
	}

	public InsertBuilder set(String column, String value) {
		columns.add(column);
		values.add(value);
		return this;
	}

	public String toMyBatisString() {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
		sql.append(" <trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
		// Fragments are joined with no separator, so each one must carry its own trailing comma.
		// For set("A,", "#{a},") and set("B,", "#{b},"), the trim elements give (A,B) VALUES
		// (#{a},#{b}).
		sql.append(StringUtils.join(columns, ""));
		sql.append("</trim> VALUES <trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
		sql.append(StringUtils.join(values, ""));
		sql.append("</trim>");
		return sql.toString();
	}
}
