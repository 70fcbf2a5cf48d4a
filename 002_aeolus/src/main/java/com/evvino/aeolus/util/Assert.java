package com.evvino.aeolus.util;

/**
 * 断言工具类，沿用spring-core的Assert。
 */
public abstract class Assert extends org.springframework.util.Assert {

}
