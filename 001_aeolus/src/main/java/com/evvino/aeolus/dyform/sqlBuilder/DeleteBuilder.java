/*
 * Builds a MyBatis DELETE statement from a table name and condition fragments, joined with spaces
 * inside a where element.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 删除语句构造器<br>
 * set传入的是条件片段，放在&lt;where&gt;中
 */
public class DeleteBuilder {

	private String table;

	private List<String> wheres = new ArrayList<String>();

	public DeleteBuilder(String table) {
		this.table = table;
	}

	public DeleteBuilder set(String where) {
		if (StringUtils.isNotEmpty(where)) {
			wheres.add(where);
		}
		return this;
	}

	public String toMyBatisString() {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
		// With no conditions, the statement has no where clause and removes every row of the
		// table.
		if (!wheres.isEmpty()) {
			sql.append(" <where>").append(StringUtils.join(wheres, " ")).append("</where>");
		}
		return sql.toString();
	}
}
