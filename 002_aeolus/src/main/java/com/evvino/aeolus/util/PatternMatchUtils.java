package com.evvino.aeolus.util;

import java.util.Collection;

/**
 * 简单模式(xxx*、*xxx、*xxx*、xxx*yyy)匹配工具类，沿用spring-core的PatternMatchUtils。
 */
public abstract class PatternMatchUtils extends org.springframework.util.PatternMatchUtils {

	/**
	 * 字符串是否匹配模式列表中的任一模式
	 * @param patterns 模式列表，为null时不匹配
	 * @param str 字符串
	 * @return 是否匹配
	 */
	public static boolean simpleMatch(Collection<String> patterns, String str) {
		return patterns != null && simpleMatch(patterns.toArray(new String[0]), str);
	}
}
