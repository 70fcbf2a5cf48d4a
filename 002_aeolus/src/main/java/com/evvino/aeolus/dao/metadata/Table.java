/*
 * Serializable holder for one table's scanned metadata: its name, remarks, type, all columns and
 * the primary-key columns, each filled through a setter. Equality and hashing depend on the table
 * name alone, so tables can be deduplicated by name in sets and maps.
 */
package com.evvino.aeolus.dao.metadata;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 表定义(扫描得到的表元数据)
 */
public class Table implements Serializable {

	private static final long serialVersionUID = 6409733472913521957L;

	protected String tableName; // 表名

	protected String tableRemarks; // 描述

	protected String tableType; // 类型(TABLE/VIEW)

	protected List<Column> columns; // 全部列

	protected List<Column> primaryKeys; // 主键列

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableRemarks() {
		return tableRemarks;
	}

	public void setTableRemarks(String tableRemarks) {
		this.tableRemarks = tableRemarks;
	}

	public String getTableType() {
		return tableType;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public List<Column> getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(List<Column> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	/**
	 * 表名相同即为同一张表
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Table)) {
			return false;
		}
		// Only tableName is compared, so two tables with the same name but different columns are
		// equal. Two null names also count as equal.
		return new EqualsBuilder().append(this.tableName, ((Table) object).tableName).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, so equal tables always get equal hash
		// codes.
		return new HashCodeBuilder(17, 37).append(this.tableName).toHashCode();
	}
}
