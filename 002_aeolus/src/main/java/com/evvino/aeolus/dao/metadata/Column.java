/*
 * Holds the metadata of one table column: name, java.sql.Types code, size, nullability, encoding,
 * comment, and primary-key flag and position. validateColumnValue runs its checks in order: null
 * against notNull, then a byte-length limit for character types, then a text-format check for
 * numeric types. The type predicates decide which checks run, and getColumnName supplies the
 * name(comment) label used in error messages and toString.
 */
package com.evvino.aeolus.dao.metadata;

import com.evvino.aeolus.JsonToStringStyle;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.util.ErrorCodeUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 列定义
 */
public class Column implements Serializable {
	/**
	 * Used with matches(), so the whole string must fit one branch: an optional minus, then either
	 * an integer with a nonzero first digit and an optional fraction, or a zero form. For example,
	 * "12", "-3.5", "0.25" and "12." pass, while "007", "+5" and "1E5" fail.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$");

	private static final long serialVersionUID = -2023869546124582561L;

	protected String name; // 列名

	protected int sqlType; // 列类型

	protected boolean notNull; // 是否不为空

	protected String comment; // 描述

	protected String tableName; // 所属表

	protected int size; // 长度

	protected String typeName; // 具体类型

	/**
	 * 编码
	 */
	protected String encoding;

	public void validateColumnValue(Object value) throws ValidateException {

		// 空值校验

		if (this.notNull && null == value) {

			throw new ValidateException("0016", ErrorCodeUtils.formatErroDescByErrorCode("0016", getColumnName()));

		}

		// A null that the column allows passes without any further checks.
		if (null == value)

			return;

		// 对于string 提供字节长度校验
		if (isStringType()) {
			// Any non-null value is checked through its text form, so an Integer 12345 counts as 5
			// bytes.
			String strValue = String.valueOf(value);

			try {
				// The limit is in bytes of the column encoding, not characters: with size 6 and
				// UTF-8, three Chinese characters take 9 bytes and are rejected with 0017.
				if (this.size < strValue.getBytes(this.encoding).length)

					throw new ValidateException("0017",
							ErrorCodeUtils.formatErroDescByErrorCode("0017", getColumnName(), this.size));

			} catch (UnsupportedEncodingException e) {

				// An unknown encoding name is reported as 0018, without a formatted description.
				throw new ValidateException("0018");

			}

		}

		// 对于数值 进行更加严格的格式校验
		if (isNumberType()) {

			// The check uses the value's text form; a Double, Float or BigDecimal printed as
			// 1.0E10 is first written out in plain digits.
			String strValue = String.valueOf(value);
			if ((value instanceof Double || value instanceof Float || value instanceof BigDecimal) && strValue.indexOf('E') >= 0) {
				strValue = new BigDecimal(strValue).toPlainString();
			}
			// Only Double, Float and BigDecimal values are expanded, so a String such as "1E5"
			// reaches the pattern unchanged and fails with 0019.
			Matcher matcher = NUMBER_PATTERN.matcher(strValue);
			if (!matcher.matches()) {

				throw new ValidateException("0019", ErrorCodeUtils.formatErroDescByErrorCode("0019", getColumnName()));

			}
		}

	}

	/**
	 * 是否是数值类型
	 */
	public boolean isNumberType() {

		// Numeric means one of eight codes: BIGINT, FLOAT, DECIMAL, DOUBLE, INTEGER, NUMERIC,
		// TINYINT or SMALLINT; any other code returns false.
		if (Types.BIGINT != this.sqlType && Types.FLOAT != this.sqlType && Types.DECIMAL != this.sqlType && Types.DOUBLE != this.sqlType && Types.INTEGER != this.sqlType && Types.NUMERIC != this.sqlType && Types.TINYINT != this.sqlType && Types.SMALLINT != sqlType)

			return false;

		return true;

	}

	/**
	 * Date-like means DATE, TIME or TIMESTAMP.
	 */
	public boolean isDateType() {

		if (Types.DATE != this.sqlType && Types.TIME != this.sqlType && Types.TIMESTAMP != this.sqlType)

			return false;

		return true;

	}

	public boolean isStringType() {

		// These six codes select the byte-length check: CHAR, NCHAR, VARCHAR, NVARCHAR,
		// LONGVARCHAR and LONGNVARCHAR.
		if (Types.CHAR != this.sqlType && Types.LONGNVARCHAR != this.sqlType && Types.LONGVARCHAR != this.sqlType && Types.NCHAR != this.sqlType && Types.NVARCHAR != this.sqlType && Types.VARCHAR != this.sqlType)

			return false;

		return true;
	}

	/**
	 * Builds "name(comment)", for example "age(年龄)". A null comment prints as "null", but name
	 * must be non-null because StringBuilder(String) rejects null.
	 */
	public String getColumnName() {

		StringBuilder builder = new StringBuilder(this.name);

		builder.append("(").append(this.comment).append(")");

		return builder.toString();

	}

	public String getName() {

		return this.name;

	}

	public void setName(String name) {

		this.name = name;

	}

	public String getComment() {

		return this.comment;

	}

	public void setComment(String comment) {

		this.comment = comment;

	}

	public String getTableName() {

		return this.tableName;

	}

	public void setTableName(String tableName) {

		this.tableName = tableName;

	}

	public int getSqlType() {

		return this.sqlType;

	}

	public void setSqlType(int sqlType) {

		this.sqlType = sqlType;

	}

	public int getSize() {

		return this.size;

	}

	public void setSize(int size) {

		this.size = size;

	}

	public String getTypeName() {

		return this.typeName;

	}

	public void setTypeName(String typeName) {

		this.typeName = typeName;

	}

	public boolean isNotNull() {

		return this.notNull;

	}

	public void setNotNull(boolean notNull) {

		this.notNull = notNull;

	}

	public String getEncoding() {

		return this.encoding;

	}

	public void setEncoding(String encoding) {

		this.encoding = encoding;

	}

	@Override
	public String toString() {
		// Calls getColumnName, so it carries the same requirement that name is non-null.
		return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE).append("key", this.key)
				.append("index", this.index).append("sqlType", this.sqlType).append("notNull", this.notNull)
				.append("encoding", this.encoding).append("columnName", getColumnName()).append("name", this.name)
				.append("tableName", this.tableName).append("typeName", this.typeName).append("size", this.size)
				.append("comment", this.comment).toString();
	}

	/**
	 * 是否是主键
	 */
	protected boolean key;

	/**
	 * 主键顺序
	 */
	protected int index;

	public boolean isKey() {

		return this.key;

	}

	public void setKey(boolean key) {

		this.key = key;

	}

	public int getIndex() {

		return this.index;

	}

	public void setIndex(int index) {

		this.index = index;

	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Column)) {
			return false;
		}
		Column rhs = (Column) object;
		// Object.equals is identity, so appendSuper makes the result true only for the same
		// instance; the field comparisons cannot make two distinct objects equal.
		return new EqualsBuilder().appendSuper(super.equals(object)).append(this.typeName, rhs.typeName)
				.append(this.index, rhs.index).append(this.sqlType, rhs.sqlType)
				.append(this.tableName, rhs.tableName).append(this.name, rhs.name)
				.append(this.encoding, rhs.encoding).append(this.comment, rhs.comment)
				.append(this.notNull, rhs.notNull).append(this.key, rhs.key).append(this.size, rhs.size).isEquals();
	}

	@Override
	public int hashCode() {
		// Mixes in Object.hashCode, which is identity-based, so copies with equal fields usually
		// hash differently, matching equals.
		return new HashCodeBuilder(-405482773, 1181653217).appendSuper(super.hashCode())
				.append(this.typeName).append(this.index).append(this.sqlType).append(this.tableName)
				.append(this.name).append(this.encoding).append(this.comment).append(this.notNull)
				.append(this.key).append(this.size).toHashCode();
	}

	
}
