/*
 * Returns a classpath resource stream by asking up to three class loaders in a fixed order,
 * stopping at the first that has it.
 */
package com.evvino.aeolus.util;

import java.io.InputStream;

/**
 * 类加载器资源工具类。
 */
public abstract class ClassLoaderUtils {

	/**
	 * 依次从线程上下文类加载器、本类的类加载器、调用类的类加载器中读取资源
	 * @param resourceName 资源名称，如com/evvino/aeolus/exception/exception.properties
	 * @param callingClass 调用类
	 * @return 资源输入流，找不到时为null
	 */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		// The context loader is tried first, so a web application's own copy of a resource shadows
		// one beside this class. A null context loader or null callingClass leaves a null slot,
		// which the loop skips.
		ClassLoader[] loaders = new ClassLoader[] { Thread.currentThread().getContextClassLoader(),
				ClassLoaderUtils.class.getClassLoader(),
				callingClass == null ? null : callingClass.getClassLoader() };
		for (ClassLoader loader : loaders) {
			if (loader != null) {
				InputStream in = loader.getResourceAsStream(resourceName);
				if (in != null) {
					return in;
				}
			}
		}
		// Null means no loader had the resource; the caller must close any stream returned.
		return null;
	}
}
