package com.evvino.aeolus.util;

/**
 * 流处理工具类，沿用spring-core的StreamUtils。
 */
public abstract class StreamUtils extends org.springframework.util.StreamUtils {

}
