package com.evvino.aeolus.ext.util;

import org.hibernate.jdbc.util.FormatStyle;

/**
 * SQL格式化(使用Hibernate的BASIC格式化器)
 */
public class SQLFormatter {

	public String format(String sql) {
		return FormatStyle.BASIC.getFormatter().format(sql);
	}
}
