/*
 * Reads application settings from dyform.properties on the classpath and caches each value it
 * finds in a shared concurrent map. From these it derives admin and front paths, a view prefix, a
 * demo flag and theme names. Most lookups go through getConfig: on a cache miss it reloads the
 * whole file, re-decodes the value as UTF-8 and stores it. Keys absent from the file are never
 * cached and come back null. Theme resolution tries a cookie first, then checks for a mobile
 * device, then falls back to the configured theme.
 */
package com.evvino.aeolus.common.config;

import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.servlet.HttpRequestDeviceUtils;
import com.evvino.aeolus.servlet.listener.AeolusConfigListener;
import com.evvino.aeolus.utils.CookieUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 全局配置类
 *
 */
public class Global {

	/**
	 * 配置值缓存
	 */
	private static Map<String, String> map = new ConcurrentHashMap<String, String>();

	/**
	 * 默认主题
	 */
	public static final String THEME_DEFAULT = "/default";

	/**
	 * 移动端主题
	 */
	public static final String THEME_MOBILE = "/mobile";

	/**
	 * 保存在cookies中的活动主题
	 */
	public static final String COOKIES_THEME = "COOKIES_THEME";


	/**
	 * 读取dyform.properties配置文件
	 */
	private static Properties getProperty() throws IOException {
		// If the resource is missing, rulesUrl is null and the next file access throws
		// NullPointerException, which getConfig does not catch; the resource must also resolve to
		// a real file path on disk.
		URL rulesUrl = Global.class.getResource("/dyform.properties");
		Properties prop = new Properties();
		FileInputStream fis = new FileInputStream(new File(rulesUrl.getFile()));
		prop.load(fis);
		IOUtils.closeQuietly(fis);
		return prop;
	}

	/**
	 * 获取配置
	 */
	public static String getConfig(String key) {
		// A cache hit returns without touching the file.
		String value = map.get(key);
		if (value == null) {
			try {
				// Each miss re-reads the whole file, including repeated lookups of a key that is
				// absent.
				value = getProperty().getProperty(key);
				if (value != null) {
					String propertiesFileEncode = "utf-8";
					// Properties.load(InputStream) reads bytes as ISO-8859-1, so turning them back
					// into those bytes and decoding as UTF-8 recovers non-ASCII text saved
					// directly in UTF-8.
					value = new String(value.getBytes("ISO-8859-1"), propertiesFileEncode);
					map.put(key, value);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return value;
	}

	public static String getDyFormXmlPath(){
		// String.valueOf turns an unset root property into the text "null"; with root "/app" on
		// Unix the result is "/app/WEB-INF/xml".
		StringBuilder builder = new StringBuilder(String.valueOf(System.getProperty(AeolusConfigListener.getRootPathKey())));
		builder.append(File.separator).append("WEB-INF").append(File.separator).append("xml");
		return builder.toString();
	}

	/**
	 * 获取管理端根路径
	 */
	public static String getAdminPath() {
		return getConfig("adminPath");
	}

	/**
	 * 获取前端根路径
	 */
	public static String getFrontPath() {
		return getConfig("frontPath");
	}

	/**
	 * 获取视图前缀
	 */
	public static String getWebViewPrex() {
		return getConfig("web.view.prefix");
	}

	/**
	 * @return 是否是演示模式
	 */
	public static Boolean isDemoMode() {
		String dm = getConfig("demoMode");
		// Only the exact strings "true" or "1" enable it; "TRUE", "yes" or a missing key give
		// false.
		return "true".equals(dm) || "1".equals(dm);
	}

	/**
	 * @return 获取当前主题名称
	 */
	public static String getTheme() {
		// An unset theme key yields "/null", since StringBuilder appends a null String as "null".
		return new StringBuilder("/").append(getConfig("theme")).toString();
	}

	public static String getTheme(HttpServletRequest request) {
		String theme = CookieUtils.getCookie(request, COOKIES_THEME);
		if (theme != null && StringUtils.isNotEmpty(theme)) {
			// A cookie value containing a slash anywhere is returned unchanged, so "/dark" stays
			// "/dark" while "dark" becomes "/dark".
			if (StringUtils.contains(theme, "/")) {
				return theme;
			} else {
				return new StringBuilder("/").append(theme).toString();
			}

		} else {
			// 如果当前是移动终端
			if (HttpRequestDeviceUtils.isMobileDevice(request)) {
				String mobiletheme = getConfig("mobiletheme");
				if (StringUtils.isNotEmpty(mobiletheme)) {
					return new StringBuilder("/").append(mobiletheme).toString();
				} else {
					return THEME_MOBILE;
				}
			} else {
				return new StringBuilder("/").append(getConfig("theme")).toString();
			}
		}
	}

	/**
	 *
	 * @description 根据Key获取系统参数
	 */
	public static String getSysParam(String key){
	   return SystemParamUtils.getString(key);
	}
}
