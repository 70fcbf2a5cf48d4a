/*
 * Request wrapper that adds two log renderings, with and without a request ID. Each rendering
 * shows the address, encoding, method, content type, headers and parameters. Header and parameter
 * values whose names look sensitive are replaced by a fixed mask before they are rendered.
 */
package com.evvino.aeolus.servlet;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * 描述: 请求
 */
public class AeolusHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String MASK = "******";

    /**
     * A case-insensitive substring match, so "X-Auth-Token", "Set-Cookie" and "password" are all
     * masked, and so is a name like "passport". Locale.ROOT keeps lowercasing independent of the
     * default locale.
     */
    private static boolean isSensitive(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("authorization") || lower.contains("cookie") || lower.contains("pass")
                || lower.contains("pwd") || lower.contains("token") || lower.contains("secret");
    }

    /**
     * Builds a copy, so the request's own parameter map is never modified; all values of a
     * sensitive parameter collapse into one masked element.
     */
    private static Map<String, String[]> maskParams(Map<String, String[]> params) {
        Map<String, String[]> masked = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            masked.put(e.getKey(), isSensitive(e.getKey()) ? new String[] {MASK} : e.getValue());
        }
        return masked;
    }

    public AeolusHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String toString() {
        // Starts with a line break so the block begins on its own line after the log prefix.
        StringBuilder sb = new StringBuilder(LINE_SEPARATOR);
        sb.append("-----------------------------------------------").append(LINE_SEPARATOR);
        sb.append("Address: ").append(getScheme()).append("://").append(getServerName()).append(":")
                .append(getServerPort()).append(getRequestURI());
        String queryString = getQueryString();
        // The "?" is added only when a query string is present and non-empty.
        if (StringUtils.isNotEmpty(queryString)) {
            sb.append('?').append(getQueryString());
        }
        sb.append(LINE_SEPARATOR);
        sb.append("Encoding: ").append(getCharacterEncoding()).append(LINE_SEPARATOR);
        sb.append("Http-Method: ").append(getMethod()).append(LINE_SEPARATOR);
        sb.append("Content-Type: ").append(getContentType()).append(LINE_SEPARATOR);
        Enumeration<String> headerNames = getHeaderNames();
        Record<String, String> headers = new RecordImpl<String, String>();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // getHeader gives only the first value, so additional values of a repeated header are
            // not shown.
            headers.setColumn(headerName, isSensitive(headerName) ? MASK : getHeader(headerName));
        }
        sb.append("Headers: ").append(headers.toString()).append(LINE_SEPARATOR);
        // For form-encoded bodies the container parses the body here, before invoke runs.
        Map<String, String[]> params = maskParams(getParameterMap());
        sb.append("Parameters: ").append(JSON.toJSONString(params)).append(LINE_SEPARATOR);
        sb.append("-----------------------------------------------");
        return sb.toString();
    }

    /**
     * Same rendering as toString() with an ID line; handleRequest passes the counter value so the
     * request can be matched to its response.
     */
    public String toString(long busID) {
        StringBuilder sb = new StringBuilder(LINE_SEPARATOR);
        sb.append("-----------------------------------------------").append(LINE_SEPARATOR);
        sb.append("ID: ").append(busID).append(LINE_SEPARATOR);
        sb.append("Address: ").append(getScheme()).append("://").append(getServerName()).append(":")
                .append(getServerPort()).append(getRequestURI());
        String queryString = getQueryString();
        if (StringUtils.isNotEmpty(queryString)) {
            sb.append('?').append(getQueryString());
        }
        sb.append(LINE_SEPARATOR);
        sb.append("Encoding: ").append(getCharacterEncoding()).append(LINE_SEPARATOR);
        sb.append("Http-Method: ").append(getMethod()).append(LINE_SEPARATOR);
        sb.append("Content-Type: ").append(getContentType()).append(LINE_SEPARATOR);
        Enumeration<String> headerNames = getHeaderNames();
        Record<String, String> headers = new RecordImpl<String, String>();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            headers.setColumn(headerName, isSensitive(headerName) ? MASK : getHeader(headerName));
        }
        sb.append("Headers: ").append(headers.toString()).append(LINE_SEPARATOR);
        Map<String, String[]> params = maskParams(getParameterMap());
        sb.append("Parameters: ").append(JSON.toJSONString(params)).append(LINE_SEPARATOR);
        sb.append("-----------------------------------------------");
        return sb.toString();
    }
}
