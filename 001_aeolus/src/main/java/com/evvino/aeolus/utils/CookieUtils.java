/*
 * Reads request cookies by name, and writes cookies that last one day and are scoped to the
 * application's context path.
 */
package com.evvino.aeolus.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie读写工具
 */
public class CookieUtils {

	/**
	 * Cookie默认保存一天(秒)
	 */
	private static final int ONE_DAY = 60 * 60 * 24;

	/**
	 * 获取指定名称的Cookie值，没有时返回null
	 */
	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// The first cookie with a matching name wins, and the name comparison is
			// case-sensitive.
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * 设置Cookie，保存一天，作用于整个应用
	 */
	public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		String path = request.getContextPath();
		// An application at the root reports an empty context path, so "/" is used to make the
		// cookie visible to the whole site.
		cookie.setPath(path == null || path.length() == 0 ? "/" : path);
		cookie.setMaxAge(ONE_DAY);
		response.addCookie(cookie);
	}
}
