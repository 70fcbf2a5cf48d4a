/*
 * Hands out UUID strings by delegating to one CommonUtils instance shared by all callers.
 */
package com.evvino.aeolus.authorize.utlis;

import com.evvino.aeolus.tag.CommonUtils;

/**
 * 随机数工具类
 *
 */
public final class Random {

	private static final CommonUtils COMMON_UTILS = new CommonUtils();

	private Random() {
	}

	/**
	 * 生成UUID
	 * 
	 * @return 32位大写十六进制字符串
	 */
	public static String generateUUID() {
		return COMMON_UTILS.uuid();
	}
}
