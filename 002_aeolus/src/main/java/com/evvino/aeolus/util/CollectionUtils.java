package com.evvino.aeolus.util;

/**
 * 集合常用工具类，沿用spring-core的CollectionUtils。
 */
public abstract class CollectionUtils extends org.springframework.util.CollectionUtils {

}
