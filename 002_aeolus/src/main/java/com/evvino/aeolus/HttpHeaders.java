package com.evvino.aeolus;

import com.evvino.aeolus.util.MultiValueMap;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Field names are held in lower case. HTTP header names are case-insensitive, so a lookup with
 * these constants finds a value only if stored keys are lower-cased the same way.
 */
public interface HttpHeaders {

	/** "Accept" header field name. */
	public static final String ACCEPT = "accept";

	/** "Accept-Charset" header field name. */
	public static final String ACCEPT_CHARSET = "accept-charset";

	/** "Accept-Encoding" header field name. */
	public static final String ACCEPT_ENCODING = "accept-encoding";

	/** "Accept-Language" header field name. */
	public static final String ACCEPT_LANGUAGE = "accept-language";

	/** "Allow" header field name. */
	public static final String ALLOW = "allow";

	/** "Authorization" header field name. */
	public static final String AUTHORIZATION = "authorization";

	/** "Cache-Control" header field name. */
	public static final String CACHE_CONTROL = "cache-control";

	/** "Content-Disposition" header field name. */
	public static final String CONTENT_DISPOSITION = "content-disposition";

	/** "Content-Encoding" header field name. */
	public static final String CONTENT_ENCODING = "content-encoding";

	/** "Content-Id" header field name. */
	public static final String CONTENT_ID = "content-id";

	/** "Content-Language" header field name. */
	public static final String CONTENT_LANGUAGE = "content-language";

	/** "Content-Length" header field name. */
	public static final String CONTENT_LENGTH = "content-length";

	/** "Content-Location" header field name. */
	public static final String CONTENT_LOCATION = "content-location";

	/** "Content-Type" header field name. */
	public static final String CONTENT_TYPE = "content-type";

	/** "Cookie" header field name. */
	public static final String COOKIE = "cookie";

	/** "Date" header field name. */
	public static final String DATE = "date";

	/** "ETag" header field name. */
	public static final String ETAG = "etag";

	/** "Expires" header field name. */
	public static final String EXPIRES = "expires";

	/** "Host" header field name. */
	public static final String HOST = "host";

	/** "If-Match" header field name. */
	public static final String IF_MATCH = "if-match";

	/** "If-Modified-Since" header field name. */
	public static final String IF_MODIFIED_SINCE = "if-modified-since";

	/** "If-None-Match" header field name. */
	public static final String IF_NONE_MATCH = "if-none-match";

	/** "If-Unmodified-Since" header field name. */
	public static final String IF_UNMODIFIED_SINCE = "if-unmodified-since";

	/** "Last-Modified" header field name. */
	public static final String LAST_MODIFIED = "last-modified";

	/** "Location" header field name. */
	public static final String LOCATION = "location";

	/** "Link" header field name. */
	public static final String LINK = "link";

	/** "Retry-After" header field name. */
	public static final String RETRY_AFTER = "retry-after";

	/** "Set-Cookie" header field name. */
	public static final String SET_COOKIE = "set-cookie";

	/** "User-Agent" header field name. */
	public static final String USER_AGENT = "user-agent";

	/** "Vary" header field name. */
	public static final String VARY = "vary";

	/** "WWW-Authenticate" header field name. */
	public static final String WWW_AUTHENTICATE = "www-authenticate";
	
	/**
	 * Returns every value of a header that may repeat, where getHeaderString returns a single
	 * string for the name.
	 */
	public List<String> getRequestHeader(String name);
	
	public String getHeaderString(String name);

	public MultiValueMap<String, String> getRequestHeaders();
	
	public List<MediaType> getAcceptableMediaTypes();
	
	public List<Locale> getAcceptableLanguages();
	
	public MediaType getMediaType();
	
	public Locale getLanguage();
	
	/**
	 * Cookies are keyed by name, so two cookies with the same name cannot both appear in this map.
	 */
	public Map<String, Cookie> getCookies();
	
	public Date getDate();
	
	/**
	 * Length is an int, so a body larger than Integer.MAX_VALUE bytes cannot be reported here.
	 */
	public int getLength();
}
