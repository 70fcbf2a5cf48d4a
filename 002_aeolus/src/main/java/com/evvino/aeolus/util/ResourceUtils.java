/*
 * Reuses Spring's resource-location helpers and adds a default class loader lookup that hands
 * straight to Spring's ClassUtils.
 */
package com.evvino.aeolus.util;

import org.springframework.util.ClassUtils;

/**
 * 资源定位工具类，沿用spring-core的ResourceUtils(支持classpath:、URL及文件路径)。
 */
public abstract class ResourceUtils extends org.springframework.util.ResourceUtils {

	/**
	 * 获取默认类加载器：线程上下文类加载器，否则为本类的加载器
	 * @return 类加载器
	 */
	public static ClassLoader getDefaultClassLoader() {
		return ClassUtils.getDefaultClassLoader();
	}
}
