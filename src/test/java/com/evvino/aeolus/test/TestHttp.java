/*
 * Provides an HTTP client for the tests over HttpURLConnection, aimed at the address from
 * WebAppServer.base, which starts the server on first use. get, delete, post, put, form and upload
 * all go through request. request sends the stored cookies and any body, records the status and
 * headers, and keeps each Set-Cookie for later calls. For status 400 and above it reads the error
 * stream, so error JSON can be checked. login and admin leave a session cookie in the instance,
 * and db opens the program's H2 database directly.
 */
package com.evvino.aeolus.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A small HTTP client against {@link WebAppServer}: one instance is one browser, keeping its
 * cookies (and so its session). Redirects are not followed.
 */
public class TestHttp {

	/**
	 * post sends the body exactly as given, so callers must encode form values themselves or use
	 * form.
	 */
	public static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * Maps cookie name to value in insertion order; a later Set-Cookie with the same name replaces
	 * the value.
	 */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public static class Response {
		public int status;
		public byte[] bytes;
		public String body;
		public Map<String, List<String>> headers;

		/**
		 * Matches the name ignoring case and skips the null key that HttpURLConnection uses for
		 * the status line; only the first value is returned.
		 */
		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public JSONObject json() {
			// Only for bodies that are a JSON object; callers parse array bodies with
			// JSON.parseArray.
			return JSON.parseObject(body);
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	/**
	 * Logs this client in through /authorize/authc/account; the client sends md5 of the password.
	 */
	public Response login(String account, String password) throws IOException {
		// The account and hash are sent unencoded; the md5 hex contains only 0-9 and a-f.
		return post("/authorize/authc/account", FORM,
				"ACCOUNT=" + account + "&PASSWORD=" + DigestUtils.md5Hex(password));
	}

	/**
	 * A client logged in as the seeded administrator (admin / 88888888).
	 */
	public static TestHttp admin() throws IOException {
		TestHttp http = new TestHttp();
		Response r = http.login("admin", "88888888");
		// Any status other than 200 throws, so no test runs without a session.
		if (r.status != 200) {
			throw new IllegalStateException("admin login failed: " + r);
		}
		return http;
	}

	/**
	 * The program's own database (the same in-memory H2 the web application opened).
	 */
	public static Connection db() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections. Within
		// the same JVM, this connection therefore sees the webapp's data.
		return DriverManager.getConnection("jdbc:h2:mem:aeolus;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
	}

	/**
	 * A form POST (application/x-www-form-urlencoded) of the names and values kv.
	 */
	public static Response form(TestHttp http, String path, String... kv) throws IOException {
		StringBuilder sb = new StringBuilder();
		// kv alternates name and value, and an odd length throws ArrayIndexOutOfBoundsException.
		// Only values are URL-encoded, so form(http, "/p", "a", "x y") posts "a=x+y".
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return http.post(path, FORM, sb.toString());
	}

	/**
	 * A multipart/form-data POST: the text fields of the names and values kv, then one file field "file".
	 */
	public static Response upload(TestHttp http, String path, String fileName, byte[] content, String... kv) throws IOException {
		// The boundary comes from nanoTime, so it is unlikely to occur in the content.
		String boundary = "----test" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < kv.length; i += 2) {
			// Each text field becomes its own part; the values are written as is.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The closing delimiter ends with "--" after the boundary.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
		return http.request("POST", path, headers, body.toByteArray());
	}

	public Response get(String path) throws IOException {
		return request("GET", path, null, null);
	}

	public Response delete(String path) throws IOException {
		return request("DELETE", path, null, null);
	}

	public Response post(String path, String contentType, String body) throws IOException {
		return send("POST", path, contentType, body);
	}

	public Response put(String path, String contentType, String body) throws IOException {
		return send("PUT", path, contentType, body);
	}

	private Response send(String method, String path, String contentType, String body) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		// A null body is sent as an empty one, so POST and PUT always write output.
		return request(method, path, headers, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	public Response request(String method, String path, Map<String, String> headers, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(WebAppServer.base() + path).openConnection();
		// Redirects are not followed, so tests see a 3xx answer and any cookies it sets.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				// Joins the cookies as "a=1; b=2".
				sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
			}
			c.setRequestProperty("Cookie", sb.toString());
		}
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				c.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		// Only requests with a body open the output stream; get and delete send none.
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		Response r = new Response();
		// getResponseCode sends the request and waits for the answer.
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		List<String> setCookies = r.headers.get("Set-Cookie");
		if (setCookies != null) {
			for (String sc : setCookies) {
				// Only the name=value part before the first ';' is kept, so "JSESSIONID=abc;
				// Path=/" stores JSESSIONID → abc. A cookie with no '=' makes i equal to -1, and
				// substring throws.
				String pair = sc.split(";", 2)[0];
				int i = pair.indexOf('=');
				cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
		}
		// getInputStream throws for statuses of 400 and above, so those are read from the error
		// stream, which may be null.
		InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
		}
		r.bytes = buf.toByteArray();
		// The body is always decoded as UTF-8, whatever charset the response declares.
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}
}
