/*
 * Renders objects as JSON text through the commons-lang ToStringStyle hooks. The private
 * constructor replaces the default brackets and separators with JSON ones. appendFieldStart writes
 * each field name quoted. The appendDetail overrides pass plain objects, collections, maps and
 * chars to appendValue, which walks maps, collections and arrays recursively. Strings are quoted
 * and escaped through fastjson in one place, appendQuoted. The one shared instance is JSON_STYLE.
 */
package com.evvino.aeolus;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang.builder.ToStringStyle;

/**
 * JSON格式的ToStringStyle:字段名及字符串值加引号,集合输出为数组,Map输出为对象
 */
public class JsonToStringStyle extends ToStringStyle {

	/** 串行号 **/
	private static final long serialVersionUID = 2592373958929475487L;

	/** JSON格式 **/
	public static final ToStringStyle JSON_STYLE = new JsonToStringStyle();

	/**
	 * Private, so JSON_STYLE is the only instance. Class name and identity hash are turned off
	 * because they would break the JSON syntax.
	 */
	private JsonToStringStyle() {
		super();
		this.setUseClassName(false);
		this.setUseIdentityHashCode(false);
		this.setContentStart("{");
		this.setContentEnd("}");
		this.setArrayStart("[");
		this.setArrayEnd("]");
		this.setArraySeparator(",");
		this.setFieldSeparator(",");
		this.setFieldNameValueSeparator(":");
		this.setNullText("null");
		// Summary and size markers are wrapped in quotes, so a summarized field such as a
		// collection shown as <size=3> still reads as a JSON string.
		this.setSummaryObjectStartText("\"<");
		this.setSummaryObjectEndText(">\"");
		this.setSizeStartText("\"<size=");
		this.setSizeEndText(">\"");
	}

	@Override
	protected void appendFieldStart(StringBuffer buffer, String fieldName) {
		// With field names turned off or no name given, only the value is written, so no separator
		// is left hanging.
		if (isUseFieldNames() && fieldName != null) {
			appendQuoted(buffer, fieldName);
			buffer.append(getFieldNameValueSeparator());
		}
	}

	@Override
	protected void appendDetail(StringBuffer buffer, String fieldName, Object value) {
		// The base class would append these values raw. Routing them through appendValue adds
		// quoting and nesting.
		appendValue(buffer, value);
	}

	@Override
	protected void appendDetail(StringBuffer buffer, String fieldName, Collection coll) {
		appendValue(buffer, coll);
	}

	@Override
	protected void appendDetail(StringBuffer buffer, String fieldName, Map map) {
		appendValue(buffer, map);
	}

	@Override
	protected void appendDetail(StringBuffer buffer, String fieldName, char value) {
		// Quoted so a char field becomes a one-character JSON string, e.g. a becomes "a".
		appendQuoted(buffer, String.valueOf(value));
	}

	// 输出一个JSON值
	private void appendValue(StringBuffer buffer, Object value) {
		// Each branch emits exactly one JSON value and recurses for nested entries. Null becomes
		// the null text, so a null map value prints as null.
		if (value == null) {
			buffer.append(getNullText());
		} else if (value instanceof Boolean || value instanceof Number) {
			buffer.append(value.toString());
		} else if (value instanceof Map) {
			buffer.append(getContentStart());
			Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				// Keys are turned into strings and then quoted, so a numeric key 1 becomes "1" and
				// a null key becomes "null".
				appendQuoted(buffer, String.valueOf(e.getKey()));
				buffer.append(getFieldNameValueSeparator());
				appendValue(buffer, e.getValue());
				// The separator goes only between entries, so an empty map prints {}.
				if (it.hasNext()) {
					buffer.append(getFieldSeparator());
				}
			}
			buffer.append(getContentEnd());
		} else if (value instanceof Collection) {
			appendItems(buffer, ((Collection<?>) value).toArray());
		} else if (value.getClass().isArray()) {
			// Copying through reflection boxes the elements of primitive arrays, so int[]{1,2} is
			// handled like an object array and prints [1,2].
			Object[] items = new Object[Array.getLength(value)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Array.get(value, i);
			}
			appendItems(buffer, items);
		} else if (value instanceof CharSequence || value instanceof Character) {
			appendQuoted(buffer, value.toString());
		} else {
			// 其它对象:自身已输出JSON对象或数组(如使用本格式的toString)时原样输出,否则作为字符串
			String text = value.toString();
			String trimmed = text == null ? "" : text.trim();
			// A text like {"a":1} or [1,2] is embedded unquoted, so a nested bean whose toString
			// already uses this style stays an object, while plain text such as abc becomes "abc".
			if (trimmed.startsWith("{") && trimmed.endsWith("}") || trimmed.startsWith("[") && trimmed.endsWith("]")) {
				buffer.append(text);
			} else {
				appendQuoted(buffer, text);
			}
		}
	}

	private void appendItems(StringBuffer buffer, Object[] items) {
		buffer.append(getArrayStart());
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				buffer.append(getArraySeparator());
			}
			appendValue(buffer, items[i]);
		}
		buffer.append(getArrayEnd());
	}

	// 输出加引号并转义的字符串
	private static void appendQuoted(StringBuffer buffer, String text) {
		// fastjson serializes a String as a quoted, escaped literal. A null text is written as the
		// empty string "" rather than as null.
		buffer.append(JSON.toJSONString(text == null ? "" : text));
	}
}
