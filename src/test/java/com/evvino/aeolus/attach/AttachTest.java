package com.evvino.aeolus.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * Attachment types, attachments, KindEditor and Uploadify uploads over HTTP against the running
 * program.
 */
public class AttachTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	private static File root;

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		root = Files.createTempDirectory("attach-test").toFile();
	}

	static TestHttp admin() throws Exception {
		TestHttp http = new TestHttp();
		TestHttp.Response r = http.post("/authorize/authc/account", FORM, "ACCOUNT=admin&PASSWORD=" + DigestUtils.md5Hex("88888888"));
		assertEquals(r.toString(), 200, r.status);
		return http;
	}

	static TestHttp.Response form(TestHttp http, String path, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return http.post(path, FORM, sb.toString());
	}

	/** A multipart/form-data POST with one file field "file". */
	static TestHttp.Response upload(TestHttp http, String path, String fileName, byte[] content) throws Exception {
		String boundary = "----attach" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
		return http.request("POST", path, headers, body.toByteArray());
	}

	static void ok(TestHttp.Response r) {
		assertEquals(r.toString(), 200, r.status);
	}

	/** Adds an attachment type and returns its id (found by name through gettypeid). */
	static String addType(TestHttp http, String name, String exts, String maxSizeKB) throws Exception {
		ok(form(http, "/authorize/attachType", "V_TYPENAME", name, "V_SAVEPATH", new File(root, name).getAbsolutePath(),
				"V_FILETYPE_EXTS", exts, "N_MAXSIZE", maxSizeKB, "N_MAXCOUNT", "-1"));
		TestHttp.Response r = http.get("/authorize/attachType/gettypeid?typename=" + name);
		ok(r);
		return JSON.parse(r.body).toString();
	}

	@Test
	public void attachTypes() throws Exception {
		TestHttp http = admin();
		String id = addType(http, "types1", "*", "100");
		assertEquals(32, id.length());
		JSONObject page = http.get("/authorize/attachType?page=1&size=10&V_TYPENAME=types1").json();
		System.out.println(page);
		ok(form(http, "/authorize/attachType/edit", "ATTACH_TYPE_ID", id, "V_TYPENAME", "types1b", "V_SAVEPATH", root.getAbsolutePath()));
		System.out.println(http.get("/authorize/attachType/gettypeid?typename=types1"));
		ok(form(http, "/authorize/attachType/grr2a", "attachtypeID", id, "grantIDs", "r1,r2"));
		System.out.println(http.get("/authorize/attachType/arids/" + id));
		ok(form(http, "/authorize/attachType/grr2a", "attachtypeID", id, "revokeIDs", "r1"));
		System.out.println(http.get("/authorize/attachType/arids/" + id));
		ok(http.post("/authorize/attachType/remove/" + id, FORM, ""));
		System.out.println(http.get("/authorize/attachType/gettypeid?typename=types1b"));
	}

	@Test
	public void attachments() throws Exception {
		TestHttp http = admin();
		String type = addType(http, "files1", "txt,pdf", "100");
		ok(form(http, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", type, "V_NAME", "docs"));
		TestHttp.Response r = http.get("/authorize/attach/getdirs/" + type + "/false");
		System.out.println(r);
		String dir = JSON.parseArray(r.body).getJSONObject(0).getString("ATTACH_ID");
		ok(form(http, "/authorize/attach/editdir", "ATTACH_ID", dir, "V_NAME", "docs2", "V_ATTACH_DESC", "d"));
		System.out.println(http.post("/authorize/attach/treegridfrist/" + type + "/false", FORM, ""));
		r = upload(http, "/authorize/attach/upfile?attachid=" + dir, "a.txt", "hello".getBytes());
		System.out.println(r);
		String aid = r.json().getString("attachid");
		String refid = r.json().getString("refid");
		System.out.println(upload(http, "/authorize/attach/upfile?attachid=" + dir, "a.exe", "MZ".getBytes()));
		System.out.println(http.post("/authorize/attach/treegrid/" + type + "/" + dir, FORM, "refid=" + refid));
		System.out.println(http.get("/authorize/attach/datalist?page=1&size=10&ATTACH_TYPE_ID=" + type));
		System.out.println(http.post("/authorize/attach/getfileinfo", FORM, "attachid=" + aid));
		System.out.println(http.post("/authorize/attach/getfilebyref", FORM, "refid=" + refid));
		r = http.get("/authorize/attach/downfile/" + aid + "/downfile");
		System.out.println(r + " " + r.headers);
		r = http.get("/authorize/attach/downfile/" + aid + "/view");
		System.out.println(r + " " + r.headers);
		r = http.get("/authorize/attach/downfile/" + refid + "/downfile");
		System.out.println(r.status + " " + r.headers + " " + r.bytes.length);
		System.out.println(http.get("/authorize/attach/tofileup?typeid=" + type + "&attachid=" + dir + "&refid=" + refid));
		System.out.println(http.get("/authorize/attach/tofilelist?typeid=" + type + "&attachid=" + dir));
		System.out.println(http.get("/authorize/attach/attachtypes"));
	}
}
