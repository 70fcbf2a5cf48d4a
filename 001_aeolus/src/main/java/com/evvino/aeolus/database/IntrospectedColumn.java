/*
 * Holds one table column's metadata as read from JDBC and classifies it by its java.sql.Types
 * code. getFullyQualifiedJavaType maps that code to a Java type name. The is...Column methods
 * group codes into date, time, datetime and number categories. The stored fullyQualifiedName field
 * is set separately, and nothing here derives it from the mapping.
 */
package com.evvino.aeolus.database;

import java.sql.Types;

/**
 * 数据库表字段信息（由JDBC元数据读取）
 */
public class IntrospectedColumn {

	private String name; //字段名
	private String table; //表名
	private int jdbcType; //java.sql.Types类型
	private String type; //数据库类型名
	private int length; //长度
	private int scale; //小数位
	private boolean nullable; //是否可空
	private String remarks; //注释
	private String defaultValue; //默认值
	private boolean pk; //是否主键
	private String datatype; //类型定义,如varchar(32)
	private String datalength; //长度定义,如32或10,2
	private String fullyQualifiedName; //对应的java类型全名

	/**
	 * 按JDBC类型对应的java类型，无对应类型时为null
	 */
	public FullyQualifiedJavaType getFullyQualifiedJavaType() {
		String javaType;
		// The mapping uses only the type code, so precision and scale play no part: a
		// NUMERIC(10,0) column still maps to BigDecimal, not Long.
		switch (jdbcType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			javaType = "java.lang.String";
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			javaType = "java.lang.Boolean";
			break;
		case Types.TINYINT:
			javaType = "java.lang.Byte";
			break;
		case Types.SMALLINT:
			javaType = "java.lang.Short";
			break;
		case Types.INTEGER:
			javaType = "java.lang.Integer";
			break;
		case Types.BIGINT:
			javaType = "java.lang.Long";
			break;
		case Types.REAL:
			javaType = "java.lang.Float";
			break;
		// JDBC FLOAT is double precision like DOUBLE, so both map to Double; only REAL maps to
		// Float.
		case Types.FLOAT:
		case Types.DOUBLE:
			javaType = "java.lang.Double";
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			javaType = "java.math.BigDecimal";
			break;
		// DATE, TIME and TIMESTAMP all collapse to java.util.Date.
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			javaType = "java.util.Date";
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			// The array type is written as byte[], not as a class-style name.
			javaType = "byte[]";
			break;
		default:
			// Unlisted codes return null instead of a type, including OTHER, ARRAY and the
			// zone-aware time codes, so callers must check the result.
			return null;
		}
		return new FullyQualifiedJavaType(javaType);
	}

	public boolean isJDBCDateColumn() {
		return jdbcType == Types.DATE;
	}

	public boolean isJDBCTimeColumn() {
		// Unlike the mapping above, this check and the datetime check also accept the zone-aware
		// codes.
		return jdbcType == Types.TIME || jdbcType == Types.TIME_WITH_TIMEZONE;
	}

	public boolean isJDBCDatetimeColumn() {
		return jdbcType == Types.TIMESTAMP || jdbcType == Types.TIMESTAMP_WITH_TIMEZONE;
	}

	/**
	 * BIT and BOOLEAN do not count as numbers, although TINYINT does.
	 */
	public boolean isJDBCNumberColumn() {
		switch (jdbcType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	public void setJdbcType(int jdbcType) {
		this.jdbcType = jdbcType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getDatalength() {
		return datalength;
	}

	public void setDatalength(String datalength) {
		this.datalength = datalength;
	}

	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	public void setFullyQualifiedName(String fullyQualifiedName) {
		this.fullyQualifiedName = fullyQualifiedName;
	}

	/**
	 * java类型全名
	 */
	public static class FullyQualifiedJavaType {

		/**
		 * Holds the mapped name exactly as given, for example "java.math.BigDecimal" or "byte[]".
		 */
		private String fullyQualifiedName;

		public FullyQualifiedJavaType(String fullyQualifiedName) {
			this.fullyQualifiedName = fullyQualifiedName;
		}

		public String getFullyQualifiedName() {
			return fullyQualifiedName;
		}
	}
}
