/*
 * Copies a servlet request's headers at construction into a multi-value map keyed by lowercase
 * name, so later lookups ignore case. Accept and Accept-Language are split on commas, each item's
 * q parameter is parsed, and the items are ordered by falling quality. Cookies, the date and the
 * content length are read straight from the request on every call.
 */
package com.evvino.aeolus;

import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.MultiValueMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求头实现,请求头名称统一按小写保存,查找时不区分大小写
 */
public class HttpHeadersImpl implements HttpHeaders {

	private static final Logger logger = LoggerFactory.getLogger(HttpHeadersImpl.class);

	/** 质量参数q **/
	private static final Pattern QUALITY_PATTERN = Pattern.compile(";\\s*q\\s*=\\s*([0-9.]+)", Pattern.CASE_INSENSITIVE);

	private final HttpServletRequest request;

	/** 请求头,键为小写 **/
	private final MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();

	public HttpHeadersImpl(HttpServletRequest request) {
		this.request = request;
		Enumeration<String> names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			Enumeration<String> values = request.getHeaders(name);
			while (values != null && values.hasMoreElements()) {
				// Locale.ENGLISH keeps lowercasing stable under locales such as Turkish, where the
				// default would turn "I" into a dotless i.
				headers.add(name.toLowerCase(Locale.ENGLISH), values.nextElement());
			}
		}
	}

	@Override
	public List<String> getRequestHeader(String name) {
		// A null name returns null instead of failing inside toLowerCase.
		return name == null ? null : headers.get(name.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public String getHeaderString(String name) {
		List<String> values = getRequestHeader(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			// Several values for one header are joined with commas in arrival order, so two Accept
			// lines "a" and "b" read as "a,b".
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(v);
		}
		return sb.toString();
	}

	@Override
	public MultiValueMap<String, String> getRequestHeaders() {
		return headers;
	}

	/**
	 * 按q值从高到低排列的Accept类型,无Accept请求头时为通配类型
	 */
	@Override
	public List<MediaType> getAcceptableMediaTypes() {
		Map<MediaType, Float> types = new LinkedHashMap<MediaType, Float>();
		for (String item : splitHeader(ACCEPT)) {
			try {
				// If two items parse to equal types, the later q value replaces the earlier one,
				// but the LinkedHashMap keeps the first position.
				types.put(MediaType.valueOf(item), getQuality(item));
			} catch (IllegalArgumentException e) {
				logger.debug(LogFormatUtils.formatFrameMessage("忽略无效的Accept类型.", item));
			}
		}
		if (types.isEmpty()) {
			return Collections.singletonList(MediaType.WILDCARD_TYPE);
		}
		return sortByQuality(types);
	}

	/**
	 * 按q值从高到低排列的Accept-Language语言,无该请求头时为通配语言"*"
	 */
	@Override
	public List<Locale> getAcceptableLanguages() {
		Map<Locale, Float> langs = new LinkedHashMap<Locale, Float>();
		for (String item : splitHeader(ACCEPT_LANGUAGE)) {
			// Only the tag before any semicolon is parsed. "*" is built directly because
			// forLanguageTag does not produce a "*" language.
			String tag = item.split(";")[0].trim();
			if (tag.length() > 0) {
				langs.put("*".equals(tag) ? new Locale("*") : Locale.forLanguageTag(tag), getQuality(item));
			}
		}
		if (langs.isEmpty()) {
			return Collections.singletonList(new Locale("*"));
		}
		return sortByQuality(langs);
	}

	/**
	 * 请求的Content-Type,无该请求头时为通配类型(按表单读取),格式无效时为null
	 */
	@Override
	public MediaType getMediaType() {
		String contentType = getHeaderString(CONTENT_TYPE);
		if (contentType == null || contentType.trim().length() == 0) {
			// A missing or blank Content-Type gives the wildcard, while a present but unparseable
			// one gives null, so callers must handle both.
			return MediaType.WILDCARD_TYPE;
		}
		try {
			return MediaType.valueOf(contentType);
		} catch (IllegalArgumentException e) {
			logger.debug(LogFormatUtils.formatFrameMessage("无效的Content-Type.", contentType));
			return null;
		}
	}

	@Override
	public Locale getLanguage() {
		String lang = getHeaderString(CONTENT_LANGUAGE);
		return lang == null || lang.trim().length() == 0 ? null : Locale.forLanguageTag(lang.trim());
	}

	@Override
	public Map<String, Cookie> getCookies() {
		Map<String, Cookie> map = new LinkedHashMap<String, Cookie>();
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie c : cookies) {
				map.put(c.getName(), c);
			}
		}
		return map;
	}

	@Override
	public Date getDate() {
		try {
			long date = request.getDateHeader(DATE);
			// getDateHeader returns -1 when the header is absent and throws
			// IllegalArgumentException when the value is not a date; both cases become null.
			return date == -1 ? null : new Date(date);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public int getLength() {
		return request.getContentLength();
	}

	// 拆分逗号分隔的请求头值
	private List<String> splitHeader(String name) {
		List<String> items = new ArrayList<String>();
		List<String> values = getRequestHeader(name);
		if (values != null) {
			for (String value : values) {
				for (String item : value.split(",")) {
					// Blank pieces left by doubled or trailing commas are dropped.
					if (item.trim().length() > 0) {
						items.add(item.trim());
					}
				}
			}
		}
		return items;
	}

	// 按q值从高到低排列
	private static <T> List<T> sortByQuality(final Map<T, Float> qualities) {
		List<T> list = new ArrayList<T>(qualities.keySet());
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				// The arguments are swapped to sort in falling order. The sort is stable, so equal
				// q values keep their header order: "a;q=0.5, b, c" becomes b, c, a.
				return Float.compare(qualities.get(o2), qualities.get(o1));
			}
		});
		return list;
	}

	// 取q值,缺省为1
	private static float getQuality(String item) {
		Matcher m = QUALITY_PATTERN.matcher(item);
		if (m.find()) {
			try {
				return Float.parseFloat(m.group(1));
			} catch (NumberFormatException e) {
				// A matched q that does not parse as a number, such as "q=1.2.3", falls back to 1,
				// the same as no q at all.
				return 1f;
			}
		}
		return 1f;
	}
}
