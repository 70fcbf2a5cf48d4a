/*
 * Extends Map so that a database row can be read back converted to a requested Java type, such as
 * String, the numeric wrappers, Date with a format pattern, or fastjson JSONObject and JSONArray.
 * Setters return the record itself so that calls can be chained.
 */
package com.evvino.aeolus.dao.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Record代表数据库的一条记录。类似于Map接口，但提供不同类型数据转换等方法（至Java类型），
 * 包括字符串，日期，JSONObject等。同时提供更加便捷的设置属性的方法，如setJSONAttribute，清晰易读。
 */
public interface Record<K, V> extends Map<K, V> {
	/**
	 * These prefixes are interface constants, so they are implicitly public static final and
	 * shared by every implementation.
	 */
	String JSON_OBJECT_STR_PREFIX = "~$AEOLUS_JSON_OBJECT$~:";
	String JSON_ARRAY_STR_PREFIX = "~$AEOLUS_JSON_ARRAY$~:";
	Record<K, V> setColumn(K key, V value);
	
	<T> T getColumn(K key);
	
	Record<K, V> setColumns(Map<K, V> paramMap);
	String getString(K key);
	
	Integer getInteger(K key);
	
	Double getDouble(K key);
	
	Float getFloat(K key);
	
	Long getLong(K key);
	
	Boolean getBoolean(K key);
	
	Short getShort(K key);
	
	Date getDate(K key, String pattern);

	Map<K, V> getColumns();
	
	BigDecimal getBigDecimal(K key);
	
	BigInteger getBigInteger(K key);
	
	Byte getByte(K key);

	@Deprecated
    byte[] getBytes(K key);

	<T> List<T> getList(K k);

    <T> T[] getArray(K k);

    JSONObject getJSONObject(K k);

    JSONArray getJSONArray(K k);

    /**
     * Keyed by String whatever K is, unlike setColumn, which takes K.
     */
    Record<K, V> setJSONAttribute (String key, Object value);

    <T> T getJOSNAttribute (String key);
}
