package com.evvino.aeolus.util;

/**
 * 日志信息格式化工具类，每条信息格式化为一行。
 */
public abstract class LogFormatUtils {

	/**
	 * 格式化框架日志信息
	 * @param message 信息
	 * @param params 参数
	 * @return 如：[框架] 信息 参数:[a, b]
	 */
	public static String formatFrameMessage(String message, Object... params) {
		return format(new StringBuilder("[框架] ").append(message), params);
	}

	/**
	 * 格式化用户操作日志信息
	 * @param account 操作用户账号，可为null
	 * @param message 操作内容
	 * @param params 参数
	 * @return 如：[操作] 用户[admin] 操作内容 参数:[a]
	 */
	public static String formatOperateMessage(String account, String message, Object... params) {
		return format(new StringBuilder("[操作] 用户[").append(account).append("] ").append(message), params);
	}

	/**
	 * 格式化SQL日志信息
	 * @param sql SQL语句
	 * @param params 参数
	 * @return 如：[SQL] select * from t where id=? 参数:[1]
	 */
	public static String formatSqlMessage(String sql, Object... params) {
		return format(new StringBuilder("[SQL] ").append(sql), params);
	}

	// 追加参数，并把换行合并为空格，使信息保持一行
	private static String format(StringBuilder line, Object... params) {
		if (params != null && params.length > 0) {
			line.append(" 参数:[");
			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					line.append(", ");
				}
				line.append(toText(params[i]));
			}
			line.append(']');
		}
		return line.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ");
	}

	// 参数的toString出错时，不影响日志输出
	private static String toText(Object param) {
		try {
			if (param instanceof Object[]) {
				return java.util.Arrays.deepToString((Object[]) param);
			}
			return String.valueOf(param);
		} catch (RuntimeException e) {
			return param.getClass().getName() + "(" + e + ")";
		}
	}
}
