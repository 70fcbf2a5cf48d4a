/*
 * Holds a media type as lower-cased type, subtype and parameters, and decides whether two types
 * match. valueOf splits the header text on semicolons, checks the type/subtype part and strips
 * quotes from parameter values. The private constructor then normalizes case and freezes the
 * parameters. isCompatible treats a * on either side as a match and ignores parameters, while
 * equals and hashCode also compare parameters. Fields are final and the parameter map is
 * unmodifiable, so instances do not change after construction.
 */
package com.evvino.aeolus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 媒体类型(type/subtype;参数),用于请求Content-Type与Accept的匹配
 */
public class MediaType {

	/** 通配符 **/
	private static final String MEDIA_TYPE_WILDCARD = "*";

	/** 通配类型(任意类型/任意子类型) **/
	public static final MediaType WILDCARD_TYPE = new MediaType(MEDIA_TYPE_WILDCARD, MEDIA_TYPE_WILDCARD);

	/** application/x-www-form-urlencoded **/
	public static final MediaType APPLICATION_FORM_URLENCODED_TYPE = new MediaType("application", "x-www-form-urlencoded");

	/** application/json **/
	public static final MediaType APPLICATION_JSON_TYPE = new MediaType("application", "json");

	/** application/xml **/
	public static final MediaType APPLICATION_XML_TYPE = new MediaType("application", "xml");

	/** multipart/form-data **/
	public static final MediaType MULTIPART_FORM_DATA_TYPE = new MediaType("multipart", "form-data");

	/** text/json **/
	public static final MediaType TEXT_JSON_TYPE = new MediaType("text", "json");

	/** text/xml **/
	public static final MediaType TEXT_XML_TYPE = new MediaType("text", "xml");

	private final String type;

	private final String subtype;

	/** 参数,键为小写 **/
	private final Map<String, String> parameters;

	private MediaType(String type, String subtype, Map<String, String> parameters) {
		// Null becomes *. Trimming and lower-casing with the English locale make "Text " and
		// "text" equal.
		this.type = type == null ? MEDIA_TYPE_WILDCARD : type.trim().toLowerCase(Locale.ENGLISH);
		this.subtype = subtype == null ? MEDIA_TYPE_WILDCARD : subtype.trim().toLowerCase(Locale.ENGLISH);
		// Insertion order is kept, and toString reproduces it.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (parameters != null) {
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				// Keys that differ only in case collapse into one entry, and the later one wins.
				map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
			}
		}
		this.parameters = Collections.unmodifiableMap(map);
	}

	public MediaType(String type, String subtype) {
		this(type, subtype, null);
	}

	/**
	 * 解析媒体类型字符串,如 "text/html; charset=UTF-8"、"*"、"multipart/form-data; boundary=xx"
	 * 
	 * @throws IllegalArgumentException 格式不正确时
	 */
	public static MediaType valueOf(String value) {
		if (value == null || value.trim().length() == 0) {
			throw new IllegalArgumentException("媒体类型为空");
		}
		// Splitting on ; gives the type part first and then one name=value piece per parameter.
		// For example, Text/HTML; Charset="UTF-8" ends up as text/html with charset=UTF-8.
		String[] parts = value.split(";");
		String full = parts[0].trim();
		String type;
		String subtype;
		if (MEDIA_TYPE_WILDCARD.equals(full)) {
			type = MEDIA_TYPE_WILDCARD;
			subtype = MEDIA_TYPE_WILDCARD;
		} else {
			int slash = full.indexOf('/');
			// Rejects a missing slash, an empty type (/html), an empty subtype (text/) and a
			// second slash (a/b/c).
			if (slash <= 0 || slash == full.length() - 1 || full.indexOf('/', slash + 1) >= 0) {
				throw new IllegalArgumentException("无效的媒体类型:" + value);
			}
			type = full.substring(0, slash);
			subtype = full.substring(slash + 1);
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			int eq = p.indexOf('=');
			// Pieces without = or with an empty name are skipped silently.
			if (eq <= 0) {
				continue;
			}
			String v = p.substring(eq + 1).trim();
			// Only a matching pair of surrounding double quotes is removed. A lone quote stays in
			// the value.
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = v.substring(1, v.length() - 1);
			}
			params.put(p.substring(0, eq).trim(), v);
		}
		return new MediaType(type, subtype, params);
	}

	private boolean isWildcardType() {
		return MEDIA_TYPE_WILDCARD.equals(type);
	}

	private boolean isWildcardSubtype() {
		return MEDIA_TYPE_WILDCARD.equals(subtype);
	}

	/**
	 * 是否兼容,双方任一方的通配符都参与匹配,参数不参与
	 */
	public boolean isCompatible(MediaType other) {
		if (other == null) {
			return false;
		}
		if (isWildcardType() || other.isWildcardType()) {
			return true;
		}
		if (!type.equals(other.type)) {
			return false;
		}
		return isWildcardSubtype() || other.isWildcardSubtype() || subtype.equals(other.subtype);
	}

	/**
	 * @return type/subtype(不含参数)
	 */
	public String getMediaType() {
		return type + "/" + subtype;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getMediaType());
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			sb.append(';').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MediaType)) {
			return false;
		}
		MediaType other = (MediaType) obj;
		// Unlike isCompatible, parameters count here, so text/html;charset=utf-8 is not equal to
		// text/html.
		return type.equals(other.type) && subtype.equals(other.subtype) && parameters.equals(other.parameters);
	}

	@Override
	public int hashCode() {
		return (type.hashCode() * 31 + subtype.hashCode()) * 31 + parameters.hashCode();
	}
}
