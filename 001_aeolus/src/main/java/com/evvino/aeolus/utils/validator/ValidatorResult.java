/*
 * Holds one validation outcome: the id it was recorded under, an optional Field, the pass flag,
 * and a value that ValidatorForm sets to either the failure message or the pass text.
 */
package com.evvino.aeolus.utils.validator;

import java.io.Serializable;

public class ValidatorResult implements Serializable {
	private String validatorName;
	private Field field;
	private boolean pass;
	private Object value;

	public String getValidatorName() {
		return validatorName;
	}

	public void setValidatorName(String validatorName) {
		this.validatorName = validatorName;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
