/*
 * Checked exception for an invalid dynamic-form SQL build, such as missing conditions or
 * nonconforming parameters.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

public class DyFormSqlBuilderException extends Exception {
	public DyFormSqlBuilderException() {
		super();
	}
 
	public DyFormSqlBuilderException(String message) {
		super(message);
	}

	public DyFormSqlBuilderException(String message, Exception e) {
		super(message, e);
	}

}
