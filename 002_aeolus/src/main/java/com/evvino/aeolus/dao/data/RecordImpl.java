/*
 * Keeps one record's columns in a HashMap and exposes them through the Map operations, plus typed
 * readers that coerce whatever object is stored. Each typed reader looks the value up, returns
 * null for an absent or null value, and then picks a conversion from the value's exact runtime
 * class: text is parsed, and most readers return null for a class they do not handle.
 * setJSONAttribute and getJOSNAttribute treat a key such as "a.b[2].c" as a path. The setter
 * builds nested HashMaps and LinkedLists as it goes, and the getter only reads them, so nested
 * values written by one are found by the other. toString renders the columns as JSON-like text.
 */
package com.evvino.aeolus.dao.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is generic in K and V, but the path methods cast String names to K and build
 * String-keyed maps, so they rely on a record keyed by strings.
 */
public class RecordImpl<K, V> implements Record<K, V>, Serializable {

	/**
	 * Serialization writes the columns map, so every stored value must itself be serializable for
	 * a record to be written.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 匹配形如 name[index] 的属性名
	 */
	private static final Pattern ARRAY_ATTR_NAME_PATTERN = Pattern.compile("(\\S*)\\[([0-9]|[1-9]\\d{1,})\\]");

	/**
	 * 列
	 */
	private Map<K, V> columns = null;

	/**
	 * 实例化column列
	 */
	public RecordImpl() {
		// Created once here; every other method reads or changes this same HashMap, which keeps no
		// insertion order and accepts null keys and null values.
		columns = new HashMap<K, V>();
	}

	/**
	 * 获取列的数量
	 */
	public int size() {
		return this.columns.size();
	}

	/**
	 * 判断列是否为空
	 */
	public boolean isEmpty() {
		return this.columns.isEmpty();
	}

	/**
	 * 判断列是否含有某指定列
	 */
	public boolean containsKey(Object key) {
		return this.columns.containsKey(key);
	}

	/**
	 * 判断列是否含有某个值
	 */
	public boolean containsValue(Object value) {
		return this.columns.containsValue(value);
	}

	/**
	 * 获取某指定列的值
	 */
	public V get(Object key) {
		// Returns null both for an absent column and for a column stored as null; containsKey is
		// the way to tell the two apart.
		return this.columns.get(key);
	}

	/**
	 * 放入列
	 */
	public V put(K key, V value) {
		// Returns the value previously held under the key, or null if there was none.
		return this.columns.put(key, value);
	}

	/**
	 * 移除列
	 */
	public V remove(Object key) {
		return this.columns.remove(key);
	}

	/**
	 * 放入集合对象
	 */
	public void putAll(Map<? extends K, ? extends V> map) {
		this.columns.putAll(map);
	}

	/**
	 * 清空
	 */
	public void clear() {
		this.columns.clear();
	}

	/**
	 * 键集合
	 */
	public Set<K> keySet() {
		// keySet, values and entrySet are views backed by the HashMap, so removing through them
		// removes columns from the record.
		return this.columns.keySet();
	}

	/**
	 * 获取数据集合
	 */
	public Collection<V> values() {
		return this.columns.values();
	}

	/**
	 * 获取数据集合Entry
	 */
	public Set<Map.Entry<K, V>> entrySet() {
		return this.columns.entrySet();
	}

	/**
	 * 获取数据集合Map
	 */
	public Map<K, V> getColumns() {
		// Hands out the live map rather than a copy, so callers can change columns without going
		// through setColumn.
		return this.columns;
	}

	/**
	 * 获取String列
	 */
	public String getString(K name) {
		V val = this.columns.get(name);

		if (val == null) {
			return null;
		}

		Class<?> type = val.getClass();

		// Strings that begin with one of the two JSON markers lose the marker, so text stored by
		// the JSON path comes back as bare JSON; any other class is rendered with toString, so an
		// Integer 42 gives "42".
		if (type == String.class) {

			String value = (String) val;

			if (StringUtils.startsWith("~$AEOLUS_JSON_OBJECT$~:", value)) {
				// Drops exactly as many leading characters as the marker has and keeps the JSON
				// text that follows it.
				return StringUtils.substring(value, "~$AEOLUS_JSON_OBJECT$~:".length());
			}

			else if (StringUtils.startsWith("~$AEOLUS_JSON_ARRAY$~:", value)) {
				return StringUtils.substring(value, "~$AEOLUS_JSON_ARRAY$~:".length());
			}

			else {
				return value;
			}

		} else {
			return val == null ? null : val.toString();
		}

	}

	/**
	 * 获取Integer列
	 */
	public Integer getInteger(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		// Branches compare the exact class, so a subclass of BigDecimal or BigInteger matches none
		// of them and the method returns null.
		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return ((Byte) obj).intValue();
		}

		else if (type == Short.class || type == short.class) {

			return ((Short) obj).intValue();
		}

		else if (type == Integer.class || type == int.class) {

			return (Integer) obj;
		}

		else if (type == Long.class || type == long.class) {

			// Narrowing keeps the low 32 bits, so 4294967297L becomes 1.
			return ((Long) obj).intValue();
		}

		else if (type == Float.class || type == float.class) {

			return ((Float) obj).intValue();
		}

		else if (type == Double.class || type == double.class) {

			// Floating values truncate toward zero, so 3.9 gives 3 and -3.9 gives -3.
			return ((Double) obj).intValue();
		}

		else if (type == BigDecimal.class) {

			return ((BigDecimal) obj).intValue();
		}

		else if (type == BigInteger.class) {

			return ((BigInteger) obj).intValue();
		}

		else if (type == String.class) {

			// The text must be a plain decimal integer; "12.5" or " 7" makes Integer.valueOf throw
			// NumberFormatException instead of returning null.
			return Integer.valueOf((String) obj);
		}

		else {
			return null;
		}

	}

	/**
	 * 获取double列
	 */
	public Double getDouble(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return ((Byte) obj).doubleValue();
		}

		else if (type == Short.class || type == short.class) {

			return ((Short) obj).doubleValue();
		}

		else if (type == Integer.class || type == int.class) {

			return ((Integer) obj).doubleValue();
		}

		else if (type == Long.class || type == long.class) {

			// A long beyond 2^53 loses precision when widened to double.
			return ((Long) obj).doubleValue();
		}

		else if (type == Float.class || type == float.class) {

			return ((Float) obj).doubleValue();
		}

		else if (type == Double.class || type == double.class) {

			return (Double) obj;
		}

		else if (type == BigDecimal.class) {

			return ((BigDecimal) obj).doubleValue();
		}

		else if (type == BigInteger.class) {

			return ((BigInteger) obj).doubleValue();
		}

		else if (type == String.class) {

			// Double.valueOf accepts forms such as "1e3" (1000.0) and throws NumberFormatException
			// for text it cannot parse.
			return Double.valueOf((String) obj);
		}

		else {
			return null;
		}

	}

	/**
	 * Uses the same dispatch as getDouble but narrows to float, so a Double 0.1 comes back as the
	 * nearest float and large Long values round to 24 bits of precision.
	 */
	public Float getFloat(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return ((Byte) obj).floatValue();
		}

		else if (type == Short.class || type == short.class) {

			return ((Short) obj).floatValue();
		}

		else if (type == Integer.class || type == int.class) {

			return ((Integer) obj).floatValue();
		}

		else if (type == Long.class || type == long.class) {

			return ((Long) obj).floatValue();
		}

		else if (type == Float.class || type == float.class) {

			return (Float) obj;
		}

		else if (type == Double.class || type == double.class) {

			return ((Double) obj).floatValue();
		}

		else if (type == BigDecimal.class) {

			return ((BigDecimal) obj).floatValue();
		}

		else if (type == BigInteger.class) {

			return ((BigInteger) obj).floatValue();
		}

		else if (type == String.class) {

			return Float.valueOf((String) obj);
		}

		else {
			return null;
		}

	}

	/**
	 * 获取long列
	 */
	public Long getLong(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return ((Byte) obj).longValue();
		}

		else if (type == Short.class || type == short.class) {

			return ((Short) obj).longValue();
		}

		else if (type == Integer.class || type == int.class) {

			return ((Integer) obj).longValue();
		}

		else if (type == Long.class || type == long.class) {

			return (Long) obj;
		}

		else if (type == Float.class || type == float.class) {

			return ((Float) obj).longValue();
		}

		else if (type == Double.class || type == double.class) {

			// A double truncates toward zero; NaN becomes 0, and values past the long range clamp
			// to Long.MAX_VALUE or Long.MIN_VALUE.
			return ((Double) obj).longValue();
		}

		else if (type == BigDecimal.class) {

			return ((BigDecimal) obj).longValue();
		}

		else if (type == BigInteger.class) {

			return ((BigInteger) obj).longValue();
		}

		else if (type == String.class) {

			// Long.valueOf throws NumberFormatException for text that is not a decimal long.
			return Long.valueOf((String) obj);
		}

		else {
			return null;
		}

	}

	/**
	 * 获取布尔值列
	 */
	public Boolean getBoolean(K name) {

		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		else if (obj instanceof Boolean) {

			return (Boolean) obj;
		}

		else if (obj instanceof String) {

			// The texts "0" and "1" read as false and true; any other text goes to
			// Boolean.valueOf, which is true only for "true" in any letter case, so "yes" reads as
			// false.
			if ("0".equals(obj)) {
				return false;
			}

			else if ("1".equals(obj)) {
				return true;
			}

			else {
				return Boolean.valueOf((String) obj);
			}

		} else {
			// Values that are neither Boolean nor String are coerced through getShort and read as
			// true when non-zero, so an Integer 5 gives true; a class that getShort does not
			// handle gives null.
			Short sv = this.getShort(name);

			if (sv == null) {
				return null;
			} else if (sv == 0) {
				return false;
			} else {
				return true;
			}
		}

	}

	/**
	 * 获取Short列
	 */
	public Short getShort(K name) {

		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return ((Byte) obj).shortValue();
		}

		else if (type == Short.class || type == short.class) {

			return (Short) obj;
		}

		else if (type == Integer.class || type == int.class) {

			// Narrowing keeps the low 16 bits, so 70000 becomes 4464.
			return ((Integer) obj).shortValue();
		}

		else if (type == Long.class || type == long.class) {

			return ((Long) obj).shortValue();
		}

		else if (type == Float.class || type == float.class) {

			return ((Float) obj).shortValue();
		}

		else if (type == Double.class || type == double.class) {

			return ((Double) obj).shortValue();
		}

		else if (type == BigDecimal.class) {

			return ((BigDecimal) obj).shortValue();
		}

		else if (type == BigInteger.class) {

			return ((BigInteger) obj).shortValue();
		}

		else if (type == String.class) {

			// Short.valueOf throws NumberFormatException for text outside -32768..32767.
			return Short.valueOf((String) obj);
		}

		else {
			return null;
		}

	}

	/**
	 * 获取Date类型列
	 */
	public Date getDate(K name, String pattern) {

		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		else if (obj instanceof java.util.Date) {
			return (Date) obj;
		}

		else if (obj instanceof java.sql.Date) {
			return (java.sql.Date) obj;
		}

		else if (obj instanceof Timestamp) {
			return (Timestamp) obj;
		}

		else if (obj instanceof Time) {
			return (Time) obj;
		}

		else if (obj instanceof String) {

			// A new formatter is made on each call; with no pattern it uses the default pattern
			// and symbols of the default locale.
			SimpleDateFormat format = null;

			if (StringUtils.isEmpty(pattern)) {
				format = new SimpleDateFormat();
			} else {
				format = new SimpleDateFormat(pattern);
			}

			try {
				// parse reads from the start of the string and may ignore trailing text; text it
				// cannot parse gives null rather than an exception.
				return format.parse((String) obj);
			} catch (ParseException e) {
				return null;
			}

		} else {

			// Any other value is read as milliseconds since the epoch through getLong, so a Double
			// 1500.7 becomes 1500 ms after the epoch.
			Long value = this.getLong(name);

			if (value != null) {
				return new Date(value);
			}

			else {
				return null;
			}

		}

	}

	/**
	 * 设值
	 */
	public Record<K, V> setColumn(K name, V value) {
		// Returns this so calls can be chained; a null value still creates the column.
		this.columns.put(name, value);
		return this;
	}

	/**
	 * 设值集合
	 */
	public Record<K, V> setColumns(Map<K, V> map) {
		this.columns.putAll(map);
		return this;
	}

	/**
	 * 转化为字符串
	 */
	public String toString() {

		if (this.columns.isEmpty()) {
			return "{}";
		}

		StringBuilder sb = new StringBuilder("{");

		Set<Map.Entry<K, V>> entrys = this.columns.entrySet();

		// count holds the number of entries written so far, and a comma follows every entry except
		// the last, so three columns give two commas. Entry order follows HashMap iteration, not
		// the order of insertion.
		int size = entrys.size(), count = 0;

		for (Map.Entry<K, V> entry : entrys) {

			count++;

			K key = entry.getKey();

			V value = entry.getValue();

			if (size > (count)) {

				this.columnToString(sb, key, value);

				sb.append(',');
			}

			else {

				this.columnToString(sb, key, value);
			}

		}

		sb.append('}');

		return sb.toString();
	}

	/**
	 * 列转为字符串
	 */
	private void columnToString(StringBuilder sb, K key, V value) {

		// Keys are wrapped in quotes and appended through their own toString; neither keys nor
		// string values are escaped, so a quote inside a string value passes straight through.
		if (value == null) {
			sb.append('\"').append(key).append('\"').append(':').append("null");
			return;
		}

		Class<?> type = value.getClass();

		// Numeric and Boolean wrappers print unquoted, for example "n":5 or "ok":true.
		if (this.isPrimitiveType(type) || this.isEncapsulatedType(type)) {
			sb.append('\"').append(key).append('\"').append(':').append(value);
		}

		else if (type == char.class || type == Character.class || type == String.class) {
			sb.append('\"').append(key).append('\"').append(':').append('\"').append(value).append('\"');
		}

		else if (type == Date.class) {

			// Only values whose class is exactly java.util.Date print as epoch milliseconds; a
			// Timestamp or any other subclass falls to the last branch and prints its own
			// toString.
			java.util.Date time = (java.util.Date) value;

			sb.append('\"').append(key).append('\"').append(':').append(time.getTime());
		}

		else {
			// Everything else, including nested maps, lists and arrays, prints unquoted through
			// its toString.
			sb.append('\"').append(key).append('\"').append(':').append(value);
		}

	}

	private boolean isPrimitiveType(Class<?> type) {

		if (type == boolean.class || type == short.class || type == int.class || type == double.class
				|| type == long.class || type == float.class || type == byte.class) {
			return true;
		}

		else {
			return false;
		}

	}

	/**
	 * Public and static so it can be used without a record; Character is not included, so
	 * character values take the quoted branch in columnToString.
	 */
	public static boolean isEncapsulatedType(Class<?> type) {

		if (type == Boolean.class || type == Short.class || type == Integer.class || type == Double.class
				|| type == Long.class || type == Float.class || type == Byte.class) {
			return true;
		}

		else {
			return false;
		}

	}

	public BigDecimal getBigDecimal(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return BigDecimal.valueOf(((Byte) obj).byteValue());
		}

		else if (type == Short.class || type == short.class) {

			return BigDecimal.valueOf(((Short) obj).shortValue());
		}

		else if (type == Integer.class || type == int.class) {

			return BigDecimal.valueOf(((Integer) obj).intValue());
		}

		else if (type == Long.class || type == long.class) {

			return BigDecimal.valueOf(((Long) obj).longValue());
		}

		else if (type == Float.class || type == float.class) {

			// A float is widened to double before BigDecimal.valueOf, so 0.1f yields
			// 0.10000000149011612 rather than 0.1.
			return BigDecimal.valueOf(((Float) obj).floatValue());
		}

		else if (type == Double.class || type == double.class) {

			// valueOf goes through Double.toString, so a Double 0.1 yields exactly 0.1.
			return BigDecimal.valueOf(((Double) obj).doubleValue());
		}

		else if (type == BigDecimal.class) {

			return (BigDecimal) obj;
		}

		else if (type == BigInteger.class) {

			return new BigDecimal((BigInteger) obj);
		}

		else if (type == String.class) {

			// The BigDecimal string constructor accepts forms such as "1.5E3" and throws
			// NumberFormatException on anything else, including surrounding spaces.
			return new BigDecimal((String) obj);
		}

		else {
			return null;
		}

	}

	public BigInteger getBigInteger(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return BigInteger.valueOf(((Byte) obj).byteValue());
		}

		else if (type == Short.class || type == short.class) {

			return BigInteger.valueOf(((Short) obj).shortValue());
		}

		else if (type == Integer.class || type == int.class) {

			return BigInteger.valueOf(((Integer) obj).intValue());
		}

		else if (type == Long.class || type == long.class) {

			return BigInteger.valueOf((Long) obj);
		}

		else if (type == Float.class || type == float.class) {

			// Floating values truncate toward zero through longValue, so 2.9 gives 2, and the
			// result is limited to the long range.
			return BigInteger.valueOf(((Float) obj).longValue());
		}

		else if (type == Double.class || type == double.class) {

			return BigInteger.valueOf(((Double) obj).longValue());
		}

		else if (type == BigDecimal.class) {

			// toBigInteger drops the fraction, so 7.8 gives 7.
			return ((BigDecimal) obj).toBigInteger();
		}

		else if (type == BigInteger.class) {

			return (BigInteger) obj;
		}

		else if (type == String.class) {

			// Only radix-10 integer text is read; "12.0" throws NumberFormatException.
			return new BigInteger((String) obj);
		}

		else {
			return null;
		}

	}

	public Byte getByte(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == Byte.class || type == byte.class) {

			return (Byte) obj;
		}

		else if (type == Short.class || type == short.class) {

			// Narrowing keeps the low 8 bits, so a Short 200 becomes -56.
			return ((Short) obj).byteValue();
		}

		else if (type == Integer.class || type == int.class) {

			return ((Integer) obj).byteValue();
		}

		else if (type == Long.class || type == long.class) {

			return ((Long) obj).byteValue();
		}

		else if (type == Float.class || type == float.class) {

			return ((Float) obj).byteValue();
		}

		else if (type == Double.class || type == double.class) {

			return ((Double) obj).byteValue();
		}

		else if (type == BigDecimal.class) {

			return ((BigDecimal) obj).byteValue();
		}

		else if (type == BigInteger.class) {

			return ((BigInteger) obj).byteValue();
		}

		else if (type == String.class) {

			// Parses decimal text in -128..127; any other text throws NumberFormatException.
			return new Byte((String) obj);
		}

		else {
			return null;
		}

	}

	public byte[] getBytes(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		// The stored array itself is returned, not a copy, so writes to it change the record;
		// values of other classes give null.
		if (type == byte[].class || type == Byte[].class) {

			return (byte[]) obj;
		}

		else {
			return null;
		}

	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		// In every non-null case the result is a new LinkedList, so adding to it leaves the stored
		// value alone, though the elements themselves are shared.
		List<T> result = new LinkedList<T>();

		if (obj instanceof java.util.Collection) {

			Collection<T> temp = (java.util.Collection<T>) obj;

			result.addAll(temp);

			return result;
		}

		else if (obj.getClass().isArray()) {

			// Object arrays are copied element by element, in index order.
			for (T arg : (T[]) obj) {
				result.add(arg);
			}

			return result;
		}

		else {
			// Any other single value becomes a one-element list, so "x" gives ["x"].
			result.add((T) obj);
			return result;
		}

	}

	@SuppressWarnings("unchecked")
	public <T> T[] getArray(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		if (obj.getClass().isArray()) {

			// Returns the stored array itself; a value that is not an array gives null rather than
			// being wrapped.
			return (T[]) obj;
		}

		else {
			return null;
		}

	}

	@SuppressWarnings("unchecked")
	public <T> T getColumn(K name) {
		// The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
		// uses the result, not here.
		return (T) this.columns.get(name);
	}

	@SuppressWarnings("unchecked")
	public JSONObject getJSONObject(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		// Only the exact JSONObject class is returned as it is.
		if (type == JSONObject.class) {
			return (JSONObject) obj;
		}

		else if (type == String.class) {
			String val = (String) obj;

			// A string carrying the object marker is parsed after the marker is removed; any other
			// string is parsed whole as JSON object text by fastjson.
			if (StringUtils.startsWith("~$AEOLUS_JSON_OBJECT$~:", val)) {
				return JSONObject.parseObject(StringUtils.substring(val, "~$AEOLUS_JSON_OBJECT$~:".length()));
			}

			else {
				return JSONObject.parseObject(val);
			}

		}

		else if (obj instanceof Map) {

			// Other maps are copied shallowly into a new JSONObject, so the top level is new while
			// nested values are still shared with the record.
			JSONObject result = new JSONObject();

			result.putAll((Map<String, Object>) obj);

			return result;

		}

		else {
			return null;
		}

	}

	@SuppressWarnings("unchecked")
	public JSONArray getJSONArray(K name) {
		V obj = this.columns.get(name);

		if (obj == null) {
			return null;
		}

		Class<?> type = obj.getClass();

		if (type == JSONArray.class) {
			return (JSONArray) obj;
		}

		else if (type == String.class) {
			String val = (String) obj;

			// The array marker is handled the same way as the object marker in getJSONObject, with
			// parsing done through fastjson's parseArray.
			if (StringUtils.startsWith("~$AEOLUS_JSON_ARRAY$~:", val)) {
				return JSONObject.parseArray(StringUtils.substring(val, "~$AEOLUS_JSON_ARRAY$~:".length()));
			}

			else {
				return JSONObject.parseArray(val);
			}

		}

		else if (obj instanceof Collection) {

			// Any collection is copied into a new JSONArray in its iteration order; arrays and
			// other classes give null.
			JSONArray result = new JSONArray();

			result.addAll((Collection<Object>) obj);

			return result;

		}

		else {
			return null;
		}

	}

	/**
	 * Appends count nulls to the end so that a later set at the target index is in range; a count
	 * of zero or less adds nothing.
	 */
	@SuppressWarnings("unchecked")
	private void fillNull(List<Object> list, int count) {
		for (int i = 0; i < count; i++) {
			list.add(null);
		}
	}

	/**
	 * Writes value at a path of dot-separated segments, each either a plain name or name[index].
	 * The first segment addresses a column, middle segments step into maps, and the last segment
	 * stores the value. Missing or non-map steps are replaced by new HashMaps, and indexed steps
	 * create or grow null-padded LinkedLists. On an empty record, "a.b[1].c" with 5 builds a -> {b
	 * -> [null, {c -> 5}]}.
	 */
	@SuppressWarnings("unchecked")
	public Record<K, V> setJSONAttribute(String name, Object value) {

		// An empty name is stored as a plain column under that name, with no path parsing.
		if (StringUtils.isEmpty(name)) {
			return this.setColumn((K) name, (V) value);
		}

		// StringUtils.split breaks the name at '.'; a single segment takes the shorter branch
		// below.
		String[] keys = StringUtils.split(name, '.');

		Map<String, Object> parentObject = null;

		Object currentObject = null;

		Matcher matcher = null;

		List<Object> list = null;

		int index = 0;

		if (1 == keys.length) {

			String attrName = keys[0];

			// group(1) is the text before the brackets and group(2) the index, written without
			// leading zeros; "a[05]" does not match and is treated as a plain key, while "[3]"
			// matches with an empty name.
			matcher = ARRAY_ATTR_NAME_PATTERN.matcher(attrName);

			if (matcher.matches()) {

				attrName = matcher.group(1);

				// Integer.valueOf throws NumberFormatException for an index beyond the int range,
				// such as "a[3000000000]".
				index = java.lang.Integer.valueOf(matcher.group(2));

				currentObject = this.getColumn((K) attrName);

				if (currentObject == null) {

					// With no column yet, a list of index+1 nulls makes set at index valid, so
					// "tags[2]" gives [null, null, value].
					list = new LinkedList<Object>();

					this.fillNull(list, index + 1);

					list.set(index, value);

					return this.setColumn((K) attrName, (V) list);
				}

				else {

					if (currentObject instanceof List) {

						list = (List<Object>) currentObject;

						// A list shorter than index+1 is padded in place: with size 1 and index 3,
						// three nulls are appended before the set.
						if (index > (list.size() - 1)) {

							this.fillNull(list, (index + 1) - list.size());

							list.set(index, value);

							return this.setColumn((K) attrName, (V) list);
						}

						else {
							list.set(index, value);

							return this.setColumn((K) attrName, (V) list);
						}

					}

					else if (currentObject.getClass().isArray()) {

						Object[] array = (Object[]) currentObject;

						// An array that is long enough is written in place; a shorter one is
						// copied into a LinkedList and padded, and that list replaces the array in
						// the column.
						if (index > (array.length - 1)) {

							list = new LinkedList<Object>();

							list.addAll(Arrays.asList(array));

							this.fillNull(list, (index + 1) - list.size());

							list.set(index, value);

							return this.setColumn((K) attrName, (V) list);
						}

						else {

							array[index] = value;

							return this.setColumn((K) attrName, (V) array);
						}

					}

					else {

						// A scalar already stored becomes element 0 of a new list: "x[2]" over "a"
						// gives ["a", null, value], while "x[0]" gives [value] because the padding
						// count is zero and the set overwrites "a".
						list = new LinkedList<Object>();

						list.add(currentObject);

						this.fillNull(list, (index + 1) - list.size());

						list.set(index, value);

						return this.setColumn((K) attrName, (V) list);
					}

				}

			}

			else {

				// A single plain segment is an ordinary column write under the full name.
				return this.setColumn((K) name, (V) value);

			}

		}

		else {

			// Every branch of the first iteration sets parentObject and each middle iteration
			// moves it one level down, so by the last segment it holds the map to write into.
			for (int i = 0; i < keys.length; i++) {

				String attrName = keys[i];

				matcher = ARRAY_ATTR_NAME_PATTERN.matcher(attrName);

				if (i == 0) {

					if (matcher.matches()) {

						attrName = matcher.group(1);

						index = java.lang.Integer.valueOf(matcher.group(2));

						currentObject = this.getColumn((K) attrName);

						if (currentObject == null) {

							list = new LinkedList<Object>();

							this.fillNull(list, index + 1);

							// The new map is put into the list before the list is stored, and it
							// becomes the parent for the next segment.
							currentObject = new HashMap<String, Object>();

							list.set(index, currentObject);

							this.setColumn((K) attrName, (V) list);

							parentObject = (Map<String, Object>) currentObject;

						}

						else if (currentObject instanceof List) {

							list = (List<Object>) currentObject;

							// This list is the object already held by the column, so padding it
							// and setting the new map needs no setColumn.
							if (index > (list.size() - 1)) {

								this.fillNull(list, (index + 1) - list.size());

								currentObject = new HashMap<String, Object>();

								list.set(index, currentObject);

								parentObject = (Map<String, Object>) currentObject;

							}

							else {

								Object temp = list.get(index);

								// An element at index that is not a map is replaced by a fresh
								// map, and the old element is lost.
								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									temp = new HashMap<String, Object>();

									list.set(index, temp);

									parentObject = (Map<String, Object>) temp;

								}

							}

						}

						else if (currentObject.getClass().isArray()) {

							Object[] array = (Object[]) currentObject;

							// A grown copy replaces a short array in the column; within bounds,
							// the array slot is reused if it holds a map and overwritten with a
							// new map otherwise.
							if (index > (array.length - 1)) {

								list = new LinkedList<Object>();

								list.addAll(Arrays.asList(array));

								this.fillNull(list, (index + 1) - list.size());

								currentObject = new HashMap<String, Object>();

								list.set(index, currentObject);

								this.setColumn((K) attrName, (V) list);

								parentObject = (Map<String, Object>) currentObject;

							}

							else {

								Object temp = array[index];

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									temp = new HashMap<String, Object>();

									array[index] = temp;

									parentObject = (Map<String, Object>) temp;

								}

							}

						}

						else {

							// A scalar under an indexed first segment becomes element 0 of a new
							// list, as in the single-segment case, with a new map at index.
							list = new LinkedList<Object>();

							list.add(currentObject);

							this.fillNull(list, (index + 1) - list.size());

							currentObject = new HashMap<String, Object>();

							list.set(index, currentObject);

							this.setColumn((K) attrName, (V) list);

							parentObject = (Map<String, Object>) currentObject;

						}

					}

					else {

						// For a plain first segment, an existing Map column is entered as it is;
						// anything else, including a scalar, is overwritten with a new HashMap.
						Object temp = this.getColumn((K) attrName);

						if (temp instanceof Map) {

							parentObject = (Map<String, Object>) temp;

						}

						else {

							temp = new HashMap<String, Object>();

							this.setColumn((K) attrName, (V) temp);

							parentObject = (Map<String, Object>) temp;

						}

					}

				}

				else if (i == (keys.length - 1)) {

					// Follows the single-segment indexed write but stores into parentObject
					// instead of the columns.
					if (matcher.matches()) {

						attrName = matcher.group(1);

						index = java.lang.Integer.valueOf(matcher.group(2));

						currentObject = parentObject.get(attrName);

						if (currentObject == null) {

							list = new LinkedList<Object>();

							this.fillNull(list, index + 1);

							list.set(index, value);

							parentObject.put(attrName, list);

							return this;
						}

						else {

							if (currentObject instanceof List) {

								list = (List<Object>) currentObject;

								if (index > (list.size() - 1)) {

									this.fillNull(list, (index + 1) - list.size());

									list.set(index, value);

									// The same list object is put back under its name; the map
									// already holds it, so the entry is unchanged.
									parentObject.put(attrName, list);

									return this;
								}

								else {

									list.set(index, value);

									parentObject.put(attrName, list);

									return this;
								}

							}

							else if (currentObject.getClass().isArray()) {

								Object[] array = (Object[]) currentObject;

								if (index > (array.length - 1)) {

									list = new LinkedList<Object>();

									list.addAll(Arrays.asList(array));

									this.fillNull(list, (index + 1) - list.size());

									list.set(index, value);

									parentObject.put(attrName, list);

									return this;
								}

								else {

									array[index] = value;

									parentObject.put(attrName, array);

									return this;
								}

							}

							else {

								list = new LinkedList<Object>();

								list.add(currentObject);

								this.fillNull(list, (index + 1) - list.size());

								list.set(index, value);

								parentObject.put(attrName, list);

								return this;
							}

						}

					}

					else {

						// A plain last segment replaces any existing value under the name,
						// including a nested map.
						parentObject.put(attrName, value);

						return this;
					}

				}

				else {

					// Middle segments follow the first-segment rules but are resolved against
					// parentObject, and each branch leaves parentObject on the map for the next
					// segment.
					if (matcher.matches()) {

						attrName = matcher.group(1);

						index = java.lang.Integer.valueOf(matcher.group(2));

						currentObject = parentObject.get(attrName);

						if (currentObject == null) {

							list = new LinkedList<Object>();

							this.fillNull(list, index + 1);

							currentObject = new HashMap<String, Object>();

							list.set(index, currentObject);

							parentObject.put(attrName, list);

							parentObject = (Map<String, Object>) currentObject;

						}

						else if (currentObject instanceof List) {

							list = (List<Object>) currentObject;

							if (index > (list.size() - 1)) {

								this.fillNull(list, (index + 1) - list.size());

								currentObject = new HashMap<String, Object>();

								list.set(index, currentObject);

								parentObject = (Map<String, Object>) currentObject;

							}

							else {

								Object temp = list.get(index);

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									temp = new HashMap<String, Object>();

									list.set(index, temp);

									parentObject = (Map<String, Object>) temp;

								}

							}

						}

						else if (currentObject.getClass().isArray()) {

							Object[] array = (Object[]) currentObject;

							if (index > (array.length - 1)) {

								list = new LinkedList<Object>();

								list.addAll(Arrays.asList(array));

								this.fillNull(list, (index + 1) - list.size());

								currentObject = new HashMap<String, Object>();

								list.set(index, currentObject);

								parentObject.put(attrName, list);

								parentObject = (Map<String, Object>) currentObject;

							}

							else {

								Object temp = array[index];

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									temp = new HashMap<String, Object>();

									array[index] = temp;

									parentObject = (Map<String, Object>) temp;

								}

							}

						}

						else {

							list = new LinkedList<Object>();

							list.add(currentObject);

							this.fillNull(list, (index + 1) - list.size());

							currentObject = new HashMap<String, Object>();

							list.set(index, currentObject);

							parentObject.put(attrName, list);

							parentObject = (Map<String, Object>) currentObject;

						}

					}

					else {

						// A value that is not a map under a middle name is replaced, so writing
						// "a.b.c" where a.b holds 7 discards the 7.
						Object temp = parentObject.get(attrName);

						if (temp instanceof Map) {

							parentObject = (Map<String, Object>) temp;

						}

						else {

							temp = new HashMap<String, Object>();

							parentObject.put(attrName, temp);

							parentObject = (Map<String, Object>) temp;

						}

					}

				}

			}

		}

		return this;

	}

	/**
	 * Reads a value using the path syntax that setJSONAttribute writes, but creates nothing. Any
	 * missing segment, out-of-range index, or step that is not a map, or a list or array holding a
	 * map, returns null. After the setter's example, "a.b[1].c" returns 5 and "a.b[0].c" returns
	 * null because element 0 is null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getJOSNAttribute(String name) {

		// An empty name is read as a plain column under that name.
		if (StringUtils.isEmpty(name)) {
			return this.getColumn((K) name);
		}

		String[] keys = StringUtils.split(name, '.');

		Map<String, Object> parentObject = null;

		Object currentObject = null;

		Matcher matcher = null;

		List<Object> list = null;

		int index = 0;

		if (1 == keys.length) {

			String attrName = keys[0];

			matcher = ARRAY_ATTR_NAME_PATTERN.matcher(attrName);

			// Indexed reads accept only a List or an Object array; a scalar column gives null even
			// for index 0, whereas the setter wraps scalars into a list.
			if (matcher.matches()) {

				attrName = matcher.group(1);

				index = java.lang.Integer.valueOf(matcher.group(2));

				currentObject = this.getColumn((K) attrName);

				if (currentObject == null) {

					return null;
				}

				else {

					if (currentObject instanceof List) {

						list = (List<Object>) currentObject;

						// An index at or past the size gives null rather than an
						// IndexOutOfBoundsException.
						if (index > (list.size() - 1)) {

							return null;
						}

						else {

							return (T) list.get(index);
						}

					}

					else if (currentObject.getClass().isArray()) {

						Object[] array = (Object[]) currentObject;

						if (index > (array.length - 1)) {

							return null;
						}

						else {

							return (T) array[index];
						}

					}

					else {

						return null;
					}

				}

			}

			else {

				// A single plain segment reads the column under the full name.
				return this.getColumn((K) name);

			}

		}

		else {

			for (int i = 0; i < keys.length; i++) {

				String attrName = keys[i];

				matcher = ARRAY_ATTR_NAME_PATTERN.matcher(attrName);

				if (i == 0) {

					if (matcher.matches()) {

						attrName = matcher.group(1);

						index = java.lang.Integer.valueOf(matcher.group(2));

						currentObject = this.getColumn((K) attrName);

						if (currentObject == null) {

							return null;
						}

						else if (currentObject instanceof List) {

							list = (List<Object>) currentObject;

							if (index > (list.size() - 1)) {

								return null;
							}

							else {

								// The element must be a map for the walk to continue; a null or
								// other element ends the lookup with null.
								Object temp = list.get(index);

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									return null;
								}

							}

						}

						else if (currentObject.getClass().isArray()) {

							Object[] array = (Object[]) currentObject;

							if (index > (array.length - 1)) {

								return null;
							}

							else {

								Object temp = array[index];

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									return null;
								}

							}

						}

						else {

							return null;
						}

					}

					else {

						// A first segment that is absent or not a Map yields null, and the record is
						// left as it is.
						Object temp = this.getColumn((K) attrName);

						if (temp instanceof Map) {

							parentObject = (Map<String, Object>) temp;

						}

						else {

							return null;

						}

					}

				}

				else if (i == (keys.length - 1)) {

					if (matcher.matches()) {

						attrName = matcher.group(1);

						index = java.lang.Integer.valueOf(matcher.group(2));

						currentObject = parentObject.get(attrName);

						if (currentObject == null) {

							return null;
						}

						else {

							if (currentObject instanceof List) {

								list = (List<Object>) currentObject;

								if (index > (list.size() - 1)) {

									return null;
								}

								else {

									return (T) list.get(index);
								}

							}

							else if (currentObject.getClass().isArray()) {

								Object[] array = (Object[]) currentObject;

								if (index > (array.length - 1)) {

									return null;
								}

								else {

									return (T) array[index];
								}

							}

							else {

								return null;
							}

						}

					}

					else {

						// A plain last segment returns whatever the map holds, which may be a
						// nested map, a list or null.
						return (T) parentObject.get(attrName);
					}

				}

				else {

					if (matcher.matches()) {

						attrName = matcher.group(1);

						index = java.lang.Integer.valueOf(matcher.group(2));

						// Middle indexed segments use the same list and array checks as the first
						// segment, resolved against the current parent map.
						currentObject = parentObject.get(attrName);

						if (currentObject == null) {

							return null;
						}

						else if (currentObject instanceof List) {

							list = (List<Object>) currentObject;

							if (index > (list.size() - 1)) {

								return null;
							}

							else {

								Object temp = list.get(index);

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									return null;
								}

							}

						}

						else if (currentObject.getClass().isArray()) {

							Object[] array = (Object[]) currentObject;

							if (index > (array.length - 1)) {

								return null;
							}

							else {

								Object temp = array[index];

								if (temp instanceof Map) {

									parentObject = (Map<String, Object>) temp;

								}

								else {

									return null;
								}

							}

						}

						else {

							return null;
						}

					}

					else {

						// For a plain middle segment, only a Map value lets the walk continue.
						Object temp = parentObject.get(attrName);

						if (temp instanceof Map) {

							parentObject = (Map<String, Object>) temp;

						}

						else {

							return null;
						}

					}

				}

			}

		}

		// Reached only when keys is empty, since any path of two or more segments returns inside
		// its last iteration.
		return null;

	}

}
