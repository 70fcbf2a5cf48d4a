/*
 * Serializable validation form with a name and its fields in insertion order. getFields returns
 * the live list, so changes made through it change the form.
 */
package com.evvino.aeolus.utils.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 校验表单：名称及按添加顺序保存的字段
 */
public class Form implements Serializable {

	protected String name = null;

	protected List<Field> fields = new ArrayList<Field>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addField(Field field) {
		fields.add(field);
	}

	public List<Field> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return "Form [name=" + name + ", fields=" + fields + "]";
	}
}
