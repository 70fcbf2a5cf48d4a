/*
 * Creates objects through their no-argument constructor, either a fresh one on each call or one
 * per key kept in a static concurrent map for the life of the class.
 */
package com.evvino.aeolus.aop;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 目标对象创建工具：按标识缓存单例，或每次创建新实例
 */
public class Enhancer {

	/**
	 * 按标识保存的目标对象
	 */
	private static final ConcurrentHashMap<String, Object> singletons = new ConcurrentHashMap<String, Object>();

	private Enhancer() {
	}

	/**
	 * 以key为标识创建目标类的对象，同一标识只创建一次
	 */
	@SuppressWarnings("unchecked")
	public static <T> T enhance(String key, Class<T> targetClass) {
		Object target = singletons.get(key);
		if (target == null) {
			target = enhance(targetClass);
			// Two threads may both build an object for a new key. putIfAbsent keeps the first one
			// stored, and the other thread returns that one, so each caller of a key gets the same
			// instance.
			Object old = singletons.putIfAbsent(key, target);
			if (old != null) {
				target = old;
			}
		}
		return (T) target;
	}

	/**
	 * 创建目标类的新对象(需要无参构造方法)
	 */
	public static <T> T enhance(Class<T> targetClass) {
		try {
			return targetClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("创建对象失败:" + targetClass.getName(), e);
		}
	}
}
