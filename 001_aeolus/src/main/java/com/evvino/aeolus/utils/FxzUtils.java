/*
 * Static checks for emptiness across common container types, and for signed whole-number strings.
 */
package com.evvino.aeolus.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用判断工具
 */
public class FxzUtils {

	/**
	 * 判断对象是否为空：null、空字符串、空集合、空Map、空数组均视为空
	 */
	public static boolean isObjectNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return ((String) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Arrays of any component type, primitive arrays included, are measured through
		// reflection.
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	/**
	 * 判断字符串是否为整数(可带负号)
	 */
	public static boolean isInteger(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		// Accepts "-12" and "007" but rejects "+5", " 5" and "1.0". The length is not checked, so
		// digits beyond long range still pass.
		return str.matches("^-?\\d+$");
	}
}
