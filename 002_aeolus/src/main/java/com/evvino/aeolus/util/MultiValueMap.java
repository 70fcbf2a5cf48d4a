package com.evvino.aeolus.util;

import java.util.List;
import java.util.Map;

/**
 * 多值Map 
 * 
 */
public interface MultiValueMap<K, V> extends Map<K, List<V>> {

	/**
	 * Return the first value for the given key.
	 * @param key the key
	 * @return the first value for the specified key, or {@code null}
	 */
	V getFirst(K key);

	/**
	 * Add the given, single value to the current list of values for the given key.
	 * @param key the key
	 * @param value the value to be added
	 */
	void add(K key, V value);

	/**
	 * Set the given, single value under the given key, overriding the existing(if any).
	 * @param key the key
	 * @param value the value to be set
	 */
	void set(K key, V value);

	/**
	 * Set the given, overriding the existing(if any).
	 * @param values the values to be set
	 */
	void setAll(Map<K, V> values);

	/**
	 * Return a single value map for this multi-value map with the first values of each entry
	 * @return a single ,each key-value item  map
	 */
	Map<K, V> toSingleValueMap();

}
