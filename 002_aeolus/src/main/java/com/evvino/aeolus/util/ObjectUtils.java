package com.evvino.aeolus.util;

/**
 * 对象常用工具类，沿用spring-core的ObjectUtils。
 */
public abstract class ObjectUtils extends org.springframework.util.ObjectUtils {

}
