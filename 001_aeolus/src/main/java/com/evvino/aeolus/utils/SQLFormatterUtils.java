/*
 * Formats SQL text with Hibernate's basic formatter, either printing it to standard output or
 * returning it, optionally with a remark placed directly in front of it.
 */
package com.evvino.aeolus.utils;

import org.hibernate.jdbc.util.FormatStyle;

public class SQLFormatterUtils {

	public static void print(String sql) {
		System.out.println(FormatStyle.BASIC.getFormatter().format(sql));
	}

	public static void print(String remark, String sql) {
		System.out.println(remark+FormatStyle.BASIC.getFormatter().format(sql));
	}

	/**
	 * Returns null when FxzUtils.isObjectNull reports the input as empty. Otherwise tabs and
	 * newlines become spaces first, so the layout comes from the formatter's own line breaks.
	 */
	public static String getPerttySql(String sql) { 
		if (FxzUtils.isObjectNull(sql)) {
			return null;
		} else {
			sql = sql.replaceAll("\t", " ").replace("\n", " ");
			return FormatStyle.BASIC.getFormatter().format(sql);
		}
	}

	public static String getPerttySql(String remark,String sql) {
		return remark+FormatStyle.BASIC.getFormatter().format(sql);
	}
}
