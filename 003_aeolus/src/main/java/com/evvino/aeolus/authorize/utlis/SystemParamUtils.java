package com.evvino.aeolus.authorize.utlis;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Dynamic parameters live in one static Properties shared by all callers, and in getProperty they
 * take precedence over JVM system properties.
 */
public class SystemParamUtils {

	private static final Properties SYSTEM_PARAMS = new Properties();

	private SystemParamUtils() {
	}

	/**
	 * 获取所有系统变量和系统参数
	 * 
	 * @return Properties
	 */
	public static Properties getProperties() {
		Properties temp = new Properties();
		temp.putAll(SYSTEM_PARAMS);
		// Added last, JVM system properties win on shared keys in this copy, unlike getProperty.
		// Edits to the copy change nothing stored.
		temp.putAll(System.getProperties());
		return temp;
	}

	/**
	 * 获取系统变量或动态设置的参数值（参数值优先取动态设置的参数值）
	 * 
	 * @param key
	 *            参数名
	 * @return 参数值
	 */
	public static String getProperty(String key) {
		String value = SYSTEM_PARAMS.getProperty(key);
		return value == null ? System.getProperty(key) : value;
	}

	/**
	 * 获取系统变量或动态设置的参数值（参数值优先取动态设置的参数值）
	 * 
	 * @param key
	 *            参数名
	 * @param def
	 *            当指定的Key不存在时的默认值
	 * @return
	 */
	public static String getProperty(String key, String def) {
		String value = getProperty(key);
		// Only a missing key gives def; an empty string is returned as is.
		if (value == null) {
			return def;
		}
		return value;
	}

	/**
	 * 动态设置参数
	 * 
	 * @param key
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public static void setProperty(String key, String value) {
		// Properties rejects a null key or value with a NullPointerException.
		SYSTEM_PARAMS.setProperty(key, value);
	}

	/**
	 * 动态删除参数值
	 * 
	 * @param key
	 */
	public static void clearProperty(String key) {
		// Removes only the dynamic value; a system property of the same name becomes visible
		// again.
		SYSTEM_PARAMS.remove(key);
	}

	/**
	 * 清空所有动态设置的系统参数值
	 * 
	 */
	public static void clear() {
		SYSTEM_PARAMS.clear();
	}

	/**
	 * 根据参数名获取整数型参数值
	 * 
	 * @param key
	 *            参数名
	 * @param def
	 *            默认值（当不存在指定的key时）
	 * @return Integer
	 */
	public static Integer getInteger(String key, Integer def) {
		String value = getProperty(key);
		// An empty value counts as missing; a non-numeric value throws NumberFormatException. The
		// other numeric getters follow the same rule.
		if (StringUtils.isEmpty(value)) {
			return def;
		}
		return Integer.valueOf(value);
	}

	/**
	 * 根据参数名获取整数型参数值
	 * 
	 * @param key
	 *            参数名
	 * @return Integer（当不存在指定的key时，返回null）
	 */
	public static Integer getInteger(String key) {
		return getInteger(key, null);
	}

	/**
	 * 根据参数名获取长整数型参数值
	 * 
	 * @param key
	 * @param def
	 *            默认值（当不存在指定的key时）
	 * @return Long
	 */
	public static Long getLong(String key, Long def) {
		String value = getProperty(key);
		if (StringUtils.isEmpty(value)) {
			return def;
		}
		return Long.valueOf(value);
	}

	/**
	 * 根据参数名获取长整数型参数值
	 * 
	 * @param key
	 *            参数名
	 * @return Long（当不存在指定的key时，返回null）
	 */
	public static Long getLong(String key) {
		return getLong(key, null);
	}

	/**
	 * 根据参数名获取双精度型参数值
	 * 
	 * @param key
	 *            参数名
	 * @param def
	 *            默认值（当不存在指定的key时）
	 * @return Double
	 */
	public static Double getDouble(String key, Double def) {
		String value = getProperty(key);
		if (StringUtils.isEmpty(value)) {
			return def;
		}
		return Double.valueOf(value);
	}

	/**
	 * 根据参数名获取双精度型参数值
	 * 
	 * @param key
	 *            参数名
	 * @return Double（当不存在指定的key时，返回null）
	 */
	public static Double getDouble(String key) {
		return getDouble(key, null);
	}

	/**
	 * 根据参数名获取单精度型参数值
	 * 
	 * @param key
	 *            参数名
	 * @param def
	 *            默认值（当不存在指定的key时）
	 * @return Float
	 */
	public static Float getFloat(String key, Float def) {
		String value = getProperty(key);
		if (StringUtils.isEmpty(value)) {
			return def;
		}
		return Float.valueOf(value);
	}

	/**
	 * 根据参数名获取单精度型参数值
	 * 
	 * @param key
	 *            参数名
	 * @return Float（当不存在指定的key时，返回null）
	 */
	public static Float getFloat(String key) {
		return getFloat(key, null);
	}

	/**
	 * 根据参数名获取短整数型参数值
	 * 
	 * @param key
	 *            参数名
	 * @param def
	 *            默认值（当不存在指定的key时）
	 * @return Short
	 */
	public static Short getShort(String key, Short def) {
		String value = getProperty(key);
		if (StringUtils.isEmpty(value)) {
			return def;
		}
		return Short.valueOf(value);
	}

	/**
	 * 根据参数名获取短整数型参数值
	 * 
	 * @param key
	 *            参数名
	 * @return Short（当不存在指定的key时，返回null）
	 */
	public static Short getShort(String key) {
		return getShort(key, null);
	}

	/**
	 * 根据参数名获取字符串型参数值
	 * 
	 * @param key
	 *            参数名
	 * @param def
	 *            默认值（当不存在指定的key时）
	 * @return String
	 */
	public static String getString(String key, String def) {
		return getProperty(key, def);
	}

	/**
	 * 根据参数名获取字符串型参数值
	 * 
	 * @param key
	 *            参数名
	 * @return String（当不存在指定的key时，返回null）
	 */
	public static String getString(String key) {
		return getProperty(key);
	}

	/**
	 * 根据参数名获取多个字符串型参数值
	 * 
	 * @param key
	 *            参数名
	 * @param separatorChars
	 *            分隔符
	 * @return List<String>
	 */
	public static List<String> getStrings(String key, String separatorChars) {
		String value = getProperty(key);
		if (StringUtils.isEmpty(value)) {
			// A missing or empty value yields null, not an empty list.
			return null;
		}
		// Every character of separatorChars splits, and empty tokens are dropped, e.g. "a,,b" with
		// "," gives [a, b]. The list is fixed-size.
		String[] vs = StringUtils.split(value, separatorChars);
		return Arrays.asList(vs);
	}
}
