/*
 * Exposes Spring's insertion-ordered multi-value map under this package's MultiValueMap type, with
 * no added behaviour.
 */
package com.evvino.aeolus.util;

/**
 * 按插入顺序保存的一键多值Map，沿用spring-core的LinkedMultiValueMap。
 */
public class LinkedMultiValueMap<K, V> extends org.springframework.util.LinkedMultiValueMap<K, V>
		implements MultiValueMap<K, V> {

	private static final long serialVersionUID = 1L;

}
