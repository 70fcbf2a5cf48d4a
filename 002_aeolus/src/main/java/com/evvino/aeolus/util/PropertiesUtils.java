package com.evvino.aeolus.util;

import com.evvino.aeolus.servlet.listener.AeolusConfigListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * @desc :配置文件工具类
 */
public class PropertiesUtils {

	/**
	 * One table is shared by the whole process. Later additions overwrite keys of the same name.
	 */
	private static Properties properties = null;
	
	static{
		properties = new Properties();
	}
	/**
	 * 属性工具类，禁止实例化
	 */
	private PropertiesUtils(){
		
	}
	/**
	 * 向配置工具中加入InputStream中配置的属性
	 * @param input InputStream流
	 * @throws IOException 异常
	 */
	public static void addAll(InputStream input) throws IOException {
		Properties pts = new Properties();
		// Entries are merged only after the whole stream has loaded, so a failed load leaves the
		// table unchanged.
		pts.load(input);
		properties.putAll(pts);
	}
	/**
	 * 向配置工具类加入URL中配置的属性
	 * @param url 属性连接
	 * @throws IOException 异常
	 */
	public static void addAll(URL url) throws IOException{
		InputStream input = url.openStream();
		try {
			addAll(input);
		} finally {
			input.close();
		}
	}
	/**
	 * 添加属性到工具类中
	 * @param p 属性
	 */
	public static void addAll(Properties p) {
		properties.putAll(p);
	}
	/**
	 * 添加属性到工具类中
	 * @param map 属性
	 */
	public static void addAll(Map<String, String> map) {
		properties.putAll(map);
	}
	/**
	 * 设置属性
	 * @param key 属性键
	 * @param value 属性值
	 * @return
	 */
	public static Object setProperty(String key, String value) {
		// Returns the previous value, or null when the key was new.
		return properties.setProperty(key, value);
	}
	
	public static Set<String> propertyNames() {
		return properties.stringPropertyNames();
	}
	/**
	 * 返回对应的属性
	 * @param key 属性键
	 * @param defaultValue 默认属性值
	 * @return 对应属性
	 */
	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
	/**
	 * 返回对应的属性
	 * @param key 属性键
	 * @return 对应属性
	 */
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}
	/**
	 * 获取属性配置对象
	 */
	public static Properties getProperties() {
		// This is the live table, not a snapshot.
		return properties;
	}
	/**
	 * 获取项目安装路径
	 */
	public static String getProjectInstallPath(){
		return System.getProperty(AeolusConfigListener.getRootPathKey());
	}
	/**
	 * 获取项目安装路径
	 */
	public static File getProjectInstallPathFile(){
		// If the system property is unset, getProjectInstallPath returns null and new File(null)
		// throws NullPointerException.
		return new File(getProjectInstallPath());
	}
}
