/*
 * Loads error-code messages from exception.properties into ErrorCodeUtils once, when the class is
 * initialized. It also formats operation log lines tagged with the current account, or with the
 * thread's client IP when no user is logged in.
 */
package com.evvino.aeolus.authorize.utlis;

import com.evvino.aeolus.util.ClassLoaderUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class LogUtils {
	static {
		InputStream resource = ClassLoaderUtils.getResourceAsStream("com/evvino/aeolus/authorize/utlis/exception.properties", LogUtils.class);
		ErrorCodeUtils.putAll(resource);
		// closeQuietly ignores a null stream and any error raised while closing.
		IOUtils.closeQuietly(resource);
	}

	private LogUtils() {
	}

	/**
	 * 格式化操作日志信息
	 * 
	 * @param dosomething
	 *            操作
	 * @param parameters
	 *            参数
	 * @return 日志信息
	 */
	public static String format(String dosomething, Object... parameters) {
		return LogFormatUtils.formatOperateMessage(ApacheShiroUtils.getCurrentUserAccount(), dosomething, parameters);
	}

}
