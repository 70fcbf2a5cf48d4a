package com.evvino.aeolus.authorize.utlis;

import com.alibaba.fastjson.JSON;

/**
 * @deprecated
 * 序列化工具类
 *
 */
@Deprecated
public final class SerializationUtils {

	private SerializationUtils() {
	}

	/**
	 * 对象转字符串
	 * 
	 * @param obj
	 * @param datePattern
	 * @return json字符串
	 */
	public static String objectToString(Object obj, String datePattern) {
		// Produces JSON through fastjson, formatting dates with the given pattern.
		return JSON.toJSONStringWithDateFormat(obj, datePattern);
	}
}
