/*
 * Instance wrapper that pretty-prints SQL by delegating to SQLFormatterUtils.getPerttySql.
 */
package com.evvino.aeolus.ext.util;

import com.evvino.aeolus.utils.SQLFormatterUtils;

/**
 * SQL格式化(同SQLFormatterUtils)
 */
public class SQLFormatter {

	public String format(String sql) {
		return SQLFormatterUtils.getPerttySql(sql);
	}
}
