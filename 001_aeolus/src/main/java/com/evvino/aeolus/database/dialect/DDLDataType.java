/*
 * Plain data holder for a column type used in table creation. The type is a string code, and a
 * null scale marks a whole-number column.
 */
package com.evvino.aeolus.database.dialect;

/**
 * 建表字段的数据类型定义
 * type: 1 字符, 2 数值, 3 日期, 4 长字符
 */
public class DDLDataType {

	private String type; //类型
	private Integer precision; //长度
	private Integer scale; //小数位，为空时为整数

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}
}
