package com.evvino.aeolus.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 异常码处理工具类，加载异常码表，并将其值转换为哈希表。并对外给出相关异常处理
 * 和格式化字符串消息的方法。
 */
public final class ErrorCodeUtils {

	private static Properties properties = null;
	
	static{
		properties = new Properties();
		// A missing resource yields an empty table rather than an error, because a null stream
		// loads nothing.
		InputStream resource = ClassLoaderUtils.getResourceAsStream(
					      "com/evvino/aeolus/exception/exception.properties",
					      ErrorCodeUtils.class);
		Properties pts;
		try {
			pts = loadInputStreamProperties(resource);
		} finally {
			// The table is already loaded, so a failed close is not propagated.
			IOUtils.closeQuietly(resource);
		}
		properties.putAll(pts);
	}
	/**
	 * 工具类禁止实例化
	 */
	private ErrorCodeUtils(){
		
	}
	// 加载InputStream对象中key=value的属性
	private static Properties loadInputStreamProperties(InputStream inputStream) {
		Properties pts = new Properties();
		if (inputStream != null) {
			try {
				pts.load(inputStream);
			} catch (IOException e) {
				// Unchecked so that it can surface from the static initializer.
				throw new RuntimeException("加载异常码定义文件出现IO异常");
			}
		}
		return pts;
	}
	/**
	 * 格式化描述
	 * @param errorDesc 异常描述
	 * @param arguments 参数
	 * @return 异常信息
	 */
	public static String formatErrorDesc(String errorDesc, Object... arguments) {
		// Placeholders are {0}, {1}, and so on. The pattern "key {0}" with "abc" gives "key abc".
		// A single quote starts quoted text.
		return MessageFormat.format(errorDesc, arguments);
	}
	/**
	 * 通过异常编码进行格式化
	 * @param errorCode 异常码
	 * @param arguments 参数
	 * @return 异常描述
	 */
	public static String formatErroDescByErrorCode(String errorCode,
			Object... arguments) {
		// An unknown code gives a null pattern, and MessageFormat then throws
		// NullPointerException.
		return MessageFormat.format(properties.getProperty(errorCode), arguments);
	}
	
	/**
	 * 根据异常码查找对应的异常描述
	 * @param errorCode 异常码
	 * @return 异常码对应的异常描述
	 */
	public static String getErrorDesc(String errorCode) {
		return properties.getProperty(errorCode);
	}
	
	/**
	 * 将属性添加到异常码定义类中
	 * @param pis 新定义的异常码，异常描述
	 */
	public static void putAll(Properties pis) {
		// Existing codes with the same key are overwritten, including those from the bundled file.
		properties.putAll(pis);
	}
	/**
	 * 加载InputStream中的异常定义
	 * @param ins 异常定义输入流
	 */
	public static void putAll(InputStream ins) {
		Properties pts = loadInputStreamProperties(ins);
		properties.putAll(pts);
	}
	/**
	 * 加载URL中定义的异常定义
	 * @param url 异常定义文件连接
	 * @throws IOException 异常
	 */
	public static void putAll(URL url) throws IOException{
		InputStream input = url.openStream();
		try {
			putAll(input);
		} finally {
			input.close();
		}
	}
	/**
	 * 添加哈希表结构的异常定义
	 * @param errorCodes 异常定义
	 */
	public static void putAll(Map<String, String> errorCodes) {
		properties.putAll(errorCodes);
	}
	/**
	 * 异常定义文件
	 */
	public static Properties getProperties() {
		// This is the live table, so changes made through it affect every later lookup.
		return properties;
	}
}
