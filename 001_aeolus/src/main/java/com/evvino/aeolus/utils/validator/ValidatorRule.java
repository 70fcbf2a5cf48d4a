/*
 * Plain data holder for one validation rule attached to a form field. It records its own id, the
 * field's id, name and title, a rule name and a display name, a message, a parameter, and two rule
 * strings.
 */
package com.evvino.aeolus.utils.validator;

/**
 * 表单字段的一条OGNL校验规则
 */
public class ValidatorRule {

	private String id;
	private String fieldid;
	private String fieldname;
	private String fieldtitle;
	private String name;
	private String name_cn;
	private String message;
	/**
	 * param defaults to an empty string while every other field starts as null, so callers can
	 * append it without a null check.
	 */
	private String param = "";
	/**
	 * rule0 and rule1 are stored as given, and nothing here relates them to each other.
	 */
	private String rule0;
	private String rule1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldid() {
		return fieldid;
	}

	public void setFieldid(String fieldid) {
		this.fieldid = fieldid;
	}

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public String getFieldtitle() {
		return fieldtitle;
	}

	public void setFieldtitle(String fieldtitle) {
		this.fieldtitle = fieldtitle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName_cn() {
		return name_cn;
	}

	public void setName_cn(String name_cn) {
		this.name_cn = name_cn;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getRule0() {
		return rule0;
	}

	public void setRule0(String rule0) {
		this.rule0 = rule0;
	}

	public String getRule1() {
		return rule1;
	}

	public void setRule1(String rule1) {
		this.rule1 = rule1;
	}
}
