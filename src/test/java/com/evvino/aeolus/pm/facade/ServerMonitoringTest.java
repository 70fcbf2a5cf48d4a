/*
 * Checks the log, OS service and process, and file-system endpoints over HTTP, with one
 * administrator login shared by the whole class. Paths sent to /pm/fs are absolute paths encoded
 * by b64. The file tests work inside a fresh TemporaryFolder for each test. The process test
 * starts a real sleep process so that its pid can be found in the process list and then killed
 * through the endpoint.
 */
package com.evvino.aeolus.pm.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * The server-monitoring facades /pm/logs, /pm/winos (through the wmic stand-in stubs/bin/wmic,
 * which must be on PATH) and /pm/fs, over HTTP as the seeded administrator. The multipart upload
 * /pm/fs/up is tested in UploadDownloadTest.
 */
public class ServerMonitoringTest {

	private static TestHttp http;

	/**
	 * JUnit gives each test a new directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		http = TestHttp.admin();
	}

	private static String b64(File f) {
		// URL-safe Base64 without padding, so the result can go into a query string unescaped. The
		// path bytes use the platform default charset.
		return Base64.encodeBase64URLSafeString(f.getAbsolutePath().getBytes());
	}

	private static TestHttp.Response ok(TestHttp.Response r) {
		assertEquals(r.toString(), 200, r.status);
		return r;
	}

	private static TestHttp.Response post(String path) throws Exception {
		// A form POST with an empty body.
		return http.post(path, TestHttp.FORM, "");
	}

	/**
	 * A set of the "name" fields, so listing order does not matter.
	 */
	private static Set<String> names(JSONArray files) {
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < files.size(); i++) {
			names.add(files.getJSONObject(i).getString("name"));
		}
		return names;
	}

	@Test
	public void logsAreListedDownloadedAndReadInBlocks() throws Exception {
		JSONArray logs = JSON.parseArray(ok(http.get("/authorize/pm/logs")).body);
		assertTrue(logs.toString(), names(logs).contains("aeolus.log"));

		// Reads 10 characters from offset 0. N_START comes back as 10, the offset where the next
		// block begins.
		JSONObject block = ok(http.get("/authorize/pm/logs/fbc/0/10?fn=aeolus.log")).json();
		assertEquals(10, block.getIntValue("N_READ_LENGTH"));
		assertEquals(10, block.getIntValue("N_START"));
		assertTrue(block.getLongValue("N_LENGTH") > 10);
		// The first ten characters of the whole download must equal the block just read.
		assertEquals(block.getString("V_CONTENT"), ok(http.get("/authorize/pm/logs/dl?fn=../logs/aeolus.log")).body.substring(0, 10));
		// past the end, and a name outside logs/ is cut to its last part
		assertEquals(500, http.get("/authorize/pm/logs/fbc/" + block.getLongValue("N_LENGTH") * 2 + "/10?fn=aeolus.log").status);
	}

	@Test
	public void servicesAndProcessesThroughWmic() throws Exception {
		JSONArray services = JSON.parseArray(ok(http.get("/authorize/pm/winos/service")).body);
		assertFalse(services.isEmpty());
		assertTrue(services.getJSONObject(0).keySet().toString(),
				services.getJSONObject(0).keySet().containsAll(java.util.Arrays.asList("Name", "State", "StartMode")));

		// The shell prints its own pid, and exec then replaces the shell with sleep in that same
		// process. The printed pid is therefore the pid of sleep, named "sleep".
		Process sleeper = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 60").start();
		String pid = new BufferedReader(new InputStreamReader(sleeper.getInputStream())).readLine().trim();
		try {
			JSONArray processes = JSON.parseArray(ok(http.get("/authorize/pm/winos/process")).body);
			JSONObject found = null;
			for (int i = 0; i < processes.size(); i++) {
				// Keeps the last match; if the pid is not listed, found stays null and the
				// assertion below fails with a NullPointerException.
				if (pid.equals(processes.getJSONObject(i).getString("ProcessId"))) {
					found = processes.getJSONObject(i);
				}
			}
			assertEquals(processes.toString(), "sleep", found.getString("Name"));

			JSONObject killed = ok(post("/authorize/pm/winos/kill/" + pid)).json();
			assertTrue(killed.toString(), killed.getBooleanValue("success"));
			// Confirms the process really ended within ten seconds.
			assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
			// Killing the same pid again, now gone, reports success false.
			assertFalse(ok(post("/authorize/pm/winos/kill/" + pid)).json().getBooleanValue("success"));
		} finally {
			// The sleeper is destroyed even when an assertion fails, so it cannot outlive the
			// test.
			sleeper.destroyForcibly();
		}

		// a restart whose stop fails answers at once, without starting; bad commands are refused
		JSONObject restart = ok(post("/authorize/pm/winos/service/2?sn=no-such-service")).json();
		assertFalse(restart.toString(), restart.getBooleanValue("success"));
		assertEquals(500, post("/authorize/pm/winos/service/9?sn=dbus").status);
		// The sn decodes to a" or name="b, a name containing double quotes, which is refused with
		// 500.
		assertEquals(500, post("/authorize/pm/winos/service/0?sn=a%22%20or%20name%3D%22b").status);
	}

	@Test
	public void fileSystemOperations() throws Exception {
		File root = tmp.getRoot();
		File a = new File(root, "a.txt");
		FileUtils.writeStringToFile(a, "hello file system", StandardCharsets.UTF_8);
		File old = new File(root, "old.log");
		FileUtils.writeStringToFile(old, "old", StandardCharsets.UTF_8);
		// 10 × 24 × 3600 × 1000 = 864,000,000 ms, so old.log is dated ten days back.
		old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);

		// Without pn the listing gives the roots, and it must include "/".
		assertTrue(names(JSON.parseArray(ok(post("/authorize/pm/fs/ls")).body)).contains("/"));
		JSONArray listed = JSON.parseArray(ok(post("/authorize/pm/fs/ls?pn=" + b64(root))).body);
		// Exactly a.txt and old.log.
		assertEquals(2, listed.size());
		// The name filter "a." matches only a.txt.
		assertEquals(names(listed).toString(), 1, names(JSON.parseArray(ok(http.post("/authorize/pm/fs/ls?pn=" + b64(root),
				TestHttp.FORM, "name=a.")).body)).size());
		// Filtering by today's date keeps a.txt, written just now, and drops old.log.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertEquals(names(listed).toString(), java.util.Collections.singleton("a.txt"), names(JSON.parseArray(ok(http.post(
				"/authorize/pm/fs/ls?pn=" + b64(root), TestHttp.FORM, "MIN_TIMESTMP=" + today)).body)));

		// download: inline (type 0) once, as an attachment otherwise
		TestHttp.Response inline = ok(http.get("/authorize/pm/fs/dl/0?fn=" + b64(a)));
		assertEquals("hello file system", inline.body);
		assertTrue(inline.header("Content-Disposition").startsWith("inline"));
		TestHttp.Response attachment = ok(http.get("/authorize/pm/fs/dl/1?fn=" + b64(a)));
		assertEquals("hello file system", attachment.body);
		assertTrue(attachment.header("Content-Disposition").startsWith("attachment"));

		// In "hello file system", offset 6 is 'f', so four characters give "file" and the next
		// start is 6 + 4 = 10.
		JSONObject block = ok(http.get("/authorize/pm/fs/showfbc/6/4?fn=" + b64(a) + "&charset=UTF-8")).json();
		assertEquals("file", block.getString("V_CONTENT"));
		assertEquals(10, block.getIntValue("N_START"));

		ok(post("/authorize/pm/fs/mkdir?pn=" + b64(root) + "&name=dir"));
		File dir = new File(root, "dir");
		assertTrue(dir.isDirectory());
		ok(post("/authorize/pm/fs/copy?fn=" + b64(a) + "&todir=" + b64(dir) + "&name=b.txt"));
		assertEquals("hello file system", FileUtils.readFileToString(new File(dir, "b.txt"), StandardCharsets.UTF_8));
		// Copying again onto the existing b.txt answers 500.
		assertEquals(500, post("/authorize/pm/fs/copy?fn=" + b64(a) + "&todir=" + b64(dir) + "&name=b.txt").status);
		ok(post("/authorize/pm/fs/move?fn=" + b64(old) + "&todir=" + b64(dir) + "&name=moved.log"));
		assertFalse(old.exists());
		assertTrue(new File(dir, "moved.log").isFile());
		// nfn is only the new name, so the file stays in root.
		ok(post("/authorize/pm/fs/rename?fn=" + b64(a) + "&nfn=c.txt"));
		assertTrue(new File(root, "c.txt").isFile());

		// dir still holds b.txt and moved.log, so this removes a non-empty directory.
		ok(post("/authorize/pm/fs/rm?fn=" + b64(dir)));
		assertFalse(dir.exists());
		// Listing a directory that no longer exists must not answer 200.
		assertNotEquals(200, post("/authorize/pm/fs/ls?pn=" + b64(dir)).status);
	}
}
