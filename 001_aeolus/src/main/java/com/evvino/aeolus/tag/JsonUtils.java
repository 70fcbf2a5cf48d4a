package com.evvino.aeolus.tag;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Instance wrappers over fastjson's static JSON methods, so they can be called on an object.
 */
public class JsonUtils {

	/**
	 * json字符串转换成JSONArray
	 *
	 * @param text
	 * @return
	 */
	public JSONArray parseArray(String text) {
		return JSON.parseArray(text);
	}

	/**
	 * json字符串转换成JSONObject
	 *
	 * @param text
	 * @return
	 */
	public JSONObject parseObject(String text) {
		return JSON.parseObject(text);
	}

	/**
	 * json字符串转换成对象
	 *
	 * @param text
	 * @return
	 */
	public Object parse(String text) {
		// Yields a JSONObject, a JSONArray or a plain value, depending on the text.
		return JSON.parse(text);
	}

	/**
	 * 将对象转换成json字符串
	 *
	 * @param obj
	 * @return
	 */
	public String obj2json(Object obj) {
		return JSON.toJSONString(obj);
	}

}
