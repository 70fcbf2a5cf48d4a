package com.evvino.aeolus.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public static class Response {
		public int status;
		public byte[] bytes;
		public String body;
		public Map<String, List<String>> headers;

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public JSONObject json() {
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
		return post("/authorize/authc/account", "application/x-www-form-urlencoded",
				"ACCOUNT=" + account + "&PASSWORD=" + DigestUtils.md5Hex(password));
	}

	/**
	 * A client logged in as the seeded administrator (admin / 88888888).
	 */
	public static TestHttp admin() throws IOException {
		TestHttp http = new TestHttp();
		Response r = http.login("admin", "88888888");
		if (r.status != 200) {
			throw new IllegalStateException("admin login failed: " + r);
		}
		return http;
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
		return request(method, path, headers, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	public Response request(String method, String path, Map<String, String> headers, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(WebAppServer.base() + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
			}
			c.setRequestProperty("Cookie", sb.toString());
		}
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				c.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		List<String> setCookies = r.headers.get("Set-Cookie");
		if (setCookies != null) {
			for (String sc : setCookies) {
				String pair = sc.split(";", 2)[0];
				int i = pair.indexOf('=');
				cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
		}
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
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}
}
