/*
 * Plain data holder for one column in a table-creation definition. It combines a name, a
 * DDLDataType, primary-key and index flags, a default value and a comment, and does no validation
 * or DDL generation of its own.
 */
package com.evvino.aeolus.database.dialect;

/**
 * 建表字段定义
 */
public class DDLField {

	private String name; //字段名
	/**
	 * Null until set; nothing here supplies a default type.
	 */
	private DDLDataType datatype; //数据类型
	private boolean pk; //是否主键
	private boolean index; //是否索引
	private String defaultvalue; //默认值
	private String comment; //注释

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DDLDataType getDatatype() {
		return datatype;
	}

	public void setDatatype(DDLDataType datatype) {
		this.datatype = datatype;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public boolean isIndex() {
		return index;
	}

	public void setIndex(boolean index) {
		this.index = index;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
