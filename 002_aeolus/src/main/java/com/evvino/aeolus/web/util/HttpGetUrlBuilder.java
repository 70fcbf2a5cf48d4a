/*
 * Builds a GET URL by adding URL-encoded query parameters in front of any #fragment. The fragment
 * is split off at construction and put back by getUrl.
 */
package com.evvino.aeolus.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * GET请求地址构造:在地址后追加经过URL编码(UTF-8)的查询参数
 */
public class HttpGetUrlBuilder {

	/** 地址(不含#片段) **/
	private final StringBuilder url;

	/** #片段,无则为空串 **/
	private final String fragment;

	public HttpGetUrlBuilder(String url) {
		int hash = url.indexOf('#');
		this.url = new StringBuilder(hash < 0 ? url : url.substring(0, hash));
		this.fragment = hash < 0 ? "" : url.substring(hash);
	}

	/**
	 * 追加查询参数,名称和值均做URL编码,值为null时只追加名称
	 */
	public void addParameter(String name, String value) throws UnsupportedEncodingException {
		url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(name, "UTF-8"));
		if (value != null) {
			url.append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
	}

	public String getUrl() {
		return url.toString() + fragment;
	}
}
