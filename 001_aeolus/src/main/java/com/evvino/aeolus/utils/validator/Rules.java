/*
 * Holds one validation rule as strings: a name, a message, a validation type, an expression or
 * script, and two further rule values. Field keys added Rules by name, generating a random name
 * when this one is null or empty, and ignores a duplicate name.
 */
package com.evvino.aeolus.utils.validator;

import java.io.Serializable;

public class Rules implements Serializable{

    /** The logical name of a Rules element */
    protected String name = null;
    protected String message = null;
    /**
     * Defaults to "2" until setValidationtype assigns another value.
     */
    protected String validationtype = "2";

    protected String expression = null;
    protected String script = null;
   
    protected String rule1 = null;
    protected String rule0 = null;
    public Rules() {
        super();
    }

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		// Line breaks are removed, not replaced by spaces, so "a>1\r\nb<2" is stored as "a>1b<2".
		// The argument must not be null, because replaceAll is called on it.
		this.expression = expression.replaceAll("(\r\n|\r|\n|\n\r)",
				"");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	public String getValidationtype() {
		return validationtype;
	}

	public void setValidationtype(String validationtype) {
		this.validationtype = validationtype;
	}

	public String getRule1() {
		return rule1;
	}

	public void setRule1(String rule1) {
		this.rule1 = rule1;
	}

	public String getRule0() {
		return rule0;
	}

	public void setRule0(String rule0) {
		this.rule0 = rule0;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
	@Override
	public String toString() {
		return "Rules [name=" + name + ", message=" + message
				+ ", validationtype=" + validationtype + ", expression="
				+ expression + ", script=" + script + ", rule1=" + rule1
				+ ", rule0=" + rule0 + "]";
	}

}
