/*
 * Guesses whether a request comes from a mobile device by searching the lower-cased User-Agent
 * header for any of a fixed list of markers.
 */
package com.evvino.aeolus.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求终端判断
 */
public abstract class HttpRequestDeviceUtils {

	/** 移动终端User-Agent中的标识 **/
	private static final String[] MOBILE_AGENTS = { "mobile", "android", "iphone", "ipod", "ipad",
			"windows phone", "windows ce", "blackberry", "symbian", "opera mini", "ucweb", "midp" };

	/**
	 * 是否为移动终端发出的请求(按User-Agent请求头判断)
	 * @param request 请求
	 * @return 是否为移动终端
	 */
	public static boolean isMobileDevice(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		if (userAgent == null) {
			return false;
		}
		// Lower-casing with a fixed locale makes the match case-insensitive, so an agent
		// containing iPad matches ipad. A missing header counts as not mobile.
		userAgent = userAgent.toLowerCase(Locale.ENGLISH);
		for (String agent : MOBILE_AGENTS) {
			if (userAgent.contains(agent)) {
				return true;
			}
		}
		return false;
	}
}
