/*
 * Turns a query into a row-count query: trailing semicolons and a plain final order by clause are
 * dropped, then the rest is wrapped as a subquery.
 */
package com.evvino.aeolus.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL解析工具类。
 */
public abstract class SqlParserUtil {

	// 末尾的order by子句(不含参数占位符、括号和引号，即最外层的简单排序)
	private static final Pattern TAIL_ORDER_BY = Pattern.compile("\\s+order\\s+by\\s+[^?()'\"]*$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 根据查询SQL生成统计行数的SQL，去掉末尾简单的order by
	 * @param sql 查询SQL
	 * @return select count(1) from (查询SQL) t
	 */
	public static String getSmartCountSql(String sql) {
		// The sql must not be null, since trim is called on it first.
		String body = sql.trim();
		while (body.endsWith(";")) {
			body = body.substring(0, body.length() - 1).trim();
		}
		// Example: "select * from t order by name;" gives "select count(1) from (select * from t)
		// t". An order by followed by ?, brackets or quotes is kept, so an inner one ending in ")"
		// is never cut.
		Matcher m = TAIL_ORDER_BY.matcher(body);
		if (m.find()) {
			body = body.substring(0, m.start());
		}
		return new StringBuilder("select count(1) from (").append(body).append(") t").toString();
	}
}
