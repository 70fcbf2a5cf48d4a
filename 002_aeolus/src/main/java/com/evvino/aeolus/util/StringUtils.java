package com.evvino.aeolus.util;

/**
 * 字符串常用工具类，沿用commons-lang的StringUtils。
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * 字符串是否以指定前缀开头。注意参数顺序：前缀在前(如存储JSON值的标记)，字符串在后。
	 * @param prefix 前缀
	 * @param str 字符串
	 * @return 两者都为null时为true，任一为null时为false
	 */
	public static boolean startsWith(String prefix, String str) {
		return org.apache.commons.lang.StringUtils.startsWith(str, prefix);
	}
}
