/*
 * Serializable holder for one global validation rule: a name, a value holding the rule expression,
 * and a default message. All three are null until set, and toString lists them for logging.
 */
package com.evvino.aeolus.utils.validator;

import java.io.Serializable;

/**
 * 全局校验规则：名称、表达式及默认提示信息
 */
public class Global implements Serializable {

	protected String name = null;
	protected String value = null;
	protected String message = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "Global [name=" + name + ", value=" + value + ", message=" + message + "]";
	}
}
