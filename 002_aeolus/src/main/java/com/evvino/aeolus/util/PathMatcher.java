package com.evvino.aeolus.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Only the contract is defined here. Pattern syntax and what counts as a match belong to each
 * implementation.
 */
public interface PathMatcher {

	/**
	 * 给定的路径是否是一个pattern
	 * @param path
	 * @return
	 */
	boolean isPattern(String path);

	/**
	 * 给定的path是否是制定的pattern匹配
	 * @param pattern
	 * @param path
	 * @return
	 */
	boolean match(String pattern, String path);

	/**
	 * 给定的path 是否在指定的pattern的起始部分
	 * @param pattern
	 * @param path
	 * @return
	 */
	boolean matchStart(String pattern, String path);

	/**
	 * 当给定了path和一个pattern能够匹配,提取path提取path的剩余部分
	 * @param pattern
	 * @param path
	 * @return
	 */
	String extractPathWithinPattern(String pattern, String path);

	/**
	 * 提取pattern中的匹配变量
	 * @param pattern
	 * @param path
	 * @return
	 */
	Map<String, String> extractUriTemplateVariables(String pattern, String path);


	/**
	 * 给定的pattern提供一个Comparator<String>
	 * @param pattern
	 * @return
	 */
	Comparator<String> getPatternComparator(String pattern);

	/**
	 * 联合两个pattern
	 * @param pattern1
	 * @param pattern2
	 * @return
	 */
	String combine(String pattern1, String pattern2);

}
