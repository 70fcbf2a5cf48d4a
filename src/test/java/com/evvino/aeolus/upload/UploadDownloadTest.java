/*
 * Uploads over HTTP to a directory named by the request and then downloads an attachment, checking
 * the bytes on disk and the response headers. The first test also checks that an oversize body is
 * refused before any file is written. The second registers an attachment type rooted in a
 * temporary directory, uploads into it and reads the file back twice with different browsers.
 */
package com.evvino.aeolus.upload;

import static com.evvino.aeolus.test.TestHttp.FORM;
import static com.evvino.aeolus.test.TestHttp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * 004 on its own over HTTP: MultipartFormDataParser through MultipartFormDataHandler (/pm/fs/up),
 * the upload listener's size limit (web.xml fileMaxSize 20 MB), and AeolusDownloadUtils' content
 * type and file-name header.
 */
public class UploadDownloadTest {

	@BeforeClass
	public static void start() {
		WebAppServer.base();
	}

	@Test
	public void multipartParserAndSizeLimit() throws Exception {
		TestHttp http = TestHttp.admin();
		File dir = Files.createTempDirectory("fs-up").toFile();
		// The target directory travels as URL-safe Base64 of its absolute path, so its slashes and
		// colons need no escaping when it is sent as a query parameter.
		String pd = Base64.encodeBase64URLSafeString(dir.getAbsolutePath().getBytes());
		TestHttp.Response r = upload(http, "/authorize/pm/fs/up", "a.txt", "abc".getBytes(), "pd", pd);
		assertEquals(r.toString(), 200, r.status);
		assertEquals("abc", FileUtils.readFileToString(new File(dir, "a.txt"), "UTF-8"));
		// the directory may also come from the query string
		r = upload(http, "/authorize/pm/fs/up?pd=" + pd, "b.txt", "b".getBytes());
		assertEquals(r.toString(), 200, r.status);
		assertTrue(new File(dir, "b.txt").isFile());
		// one byte over fileMaxSize is refused and nothing is written
		r = upload(http, "/authorize/pm/fs/up", "big.bin", new byte[20 * 1024 * 1024 + 1], "pd", pd);
		// The body is 20 * 1024 * 1024 + 1 = 20971521 bytes, one past the limit; the refusal is
		// checked through the JSON error code rather than the HTTP status.
		assertEquals("AU-0005", r.json().getString("errorCode"));
		assertFalse(new File(dir, "big.bin").exists());
	}

	@Test
	public void downloadHeaders() throws Exception {
		TestHttp http = TestHttp.admin();
		File root = Files.createTempDirectory("dl").toFile();
		// The type accepts every extension (*), and its id is then fetched back by its name, dl1.
		assertEquals(200, http.post("/authorize/attachType", FORM, "V_TYPENAME=dl1&V_FILETYPE_EXTS=*&V_SAVEPATH=" + root.getAbsolutePath()).status);
		String type = JSON.parse(http.get("/authorize/attachType/gettypeid?typename=dl1").body).toString();
		// A space and a Chinese character in the name exercise how the file-name header is
		// encoded.
		String aid = upload(http, "/authorize/attach/upfile?attachid=" + type, "a b中.pdf", "%PDF".getBytes()).json().getString("attachid");

		TestHttp.Response r = http.get("/authorize/attach/downfile/" + aid + "/downfile");
		assertEquals("%PDF", r.body);
		assertEquals("application/pdf", r.header("Content-Type"));
		// The header holds the name as raw UTF-8 bytes, which the client reads as ISO-8859-1, so
		// re-encoding and decoding as UTF-8 restores 中.
		String disposition = new String(r.header("Content-Disposition").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		assertEquals("attachment;filename=\"a b中.pdf\"", disposition);
		Map<String, String> headers = new HashMap<String, String>();
		// With this Edge user agent the name is percent-encoded and unquoted instead: the space
		// becomes %20 and 中 its UTF-8 bytes %E4%B8%AD.
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0) like Gecko Edge/18");
		r = http.request("GET", "/authorize/attach/downfile/" + aid + "/downfile", headers, null);
		assertEquals("attachment;filename=a%20b%E4%B8%AD.pdf", r.header("Content-Disposition"));
	}
}
