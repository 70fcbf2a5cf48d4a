/*
 * Drives the attachment module end to end over HTTP against the shared running web app. It covers
 * attachment types and role grants, folders, uploads with type and size checks, tree and list
 * queries, inline and zip downloads, reference groups, pages, moves and removal. It also covers
 * the KindEditor and Uploadify upload endpoints and what a role-limited user may reach. Each type
 * saves under its own directory in one temporary root, so files written by the server can be read
 * back from disk. The tests share that server and its data, so each one uses its own type names.
 */
package com.evvino.aeolus.attach;

import static com.evvino.aeolus.test.TestHttp.FORM;
import static com.evvino.aeolus.test.TestHttp.form;
import static com.evvino.aeolus.test.TestHttp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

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

	/**
	 * Temporary directory holding one save directory per attachment type; set once before any test
	 * runs.
	 */
	private static File root;

	@BeforeClass
	public static void start() throws Exception {
		// Called only for its effect; the base URL it returns is not needed here.
		WebAppServer.base();
		root = Files.createTempDirectory("attach-test").toFile();
	}

	/**
	 * Expects status 200, with the whole response as the failure message.
	 */
	static void ok(TestHttp.Response r) {
		assertEquals(r.toString(), 200, r.status);
	}

	/** Adds an attachment type and returns its id (found by name through gettypeid). */
	/** One multipart body with two files, one.txt and two.txt, holding "one" and "two". */
	private static final String TWO_FILES = "--b2\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"one.txt\"\r\n\r\none\r\n"
			+ "--b2\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"two.txt\"\r\n\r\ntwo\r\n--b2--\r\n";

	/**
	 * The new type allows any number of files (N_MAXCOUNT -1) and saves under root/<name>. Its id
	 * is then looked up by name. The lookup answers with a JSON value, which is parsed back into a
	 * plain string.
	 */
	static String addType(TestHttp http, String name, String exts, String maxSizeKB) throws Exception {
		ok(form(http, "/authorize/attachType", "V_TYPENAME", name, "V_SAVEPATH", new File(root, name).getAbsolutePath(),
				"V_FILETYPE_EXTS", exts, "N_MAXSIZE", maxSizeKB, "N_MAXCOUNT", "-1"));
		TestHttp.Response r = http.get("/authorize/attachType/gettypeid?typename=" + name);
		ok(r);
		return JSON.parse(r.body).toString();
	}

	@Test
	public void attachTypes() throws Exception {
		TestHttp http = TestHttp.admin();
		String id = addType(http, "types1", "*", "100");
		// Type ids come back 32 characters long.
		assertEquals(32, id.length());
		JSONObject page = http.get("/authorize/attachType?page=1&size=10&V_TYPENAME=types1").json();
		assertEquals(1, page.getIntValue("totalElements"));
		assertEquals("*", page.getJSONArray("content").getJSONObject(0).getString("V_FILETYPE_EXTS"));
		ok(form(http, "/authorize/attachType/edit", "ATTACH_TYPE_ID", id, "V_TYPENAME", "types1b", "V_SAVEPATH", root.getAbsolutePath()));
		assertEquals(id, JSON.parse(http.get("/authorize/attachType/gettypeid?typename=types1b").body));
		ok(form(http, "/authorize/attachType/grr2a", "attachtypeID", id, "grantIDs", "r1,r2"));
		// One call can revoke and grant together: r1 goes and r3 comes, leaving r2 and r3.
		ok(form(http, "/authorize/attachType/grr2a", "attachtypeID", id, "revokeIDs", "r1", "grantIDs", "r3"));
		JSONArray roles = JSON.parseArray(http.get("/authorize/attachType/arids/" + id).body);
		assertEquals(2, roles.size());
		assertTrue(roles.contains("r2") && roles.contains("r3"));
		ok(http.post("/authorize/attachType/remove/" + id, FORM, ""));
		TestHttp.Response r = http.get("/authorize/attachType/gettypeid?typename=types1b");
		assertEquals(400, r.status);
		assertEquals("找不到该附件类型", r.json().getString("errorDesc"));
	}

	@Test
	public void attachments() throws Exception {
		// Takes one "txt,pdf" type with a 1 KB limit through its folders, uploads, queries,
		// downloads, references, pages, move and removal. The steps build on each other, so their
		// order matters.
		TestHttp http = TestHttp.admin();
		String type = addType(http, "files1", "txt,pdf", "1");
		ok(form(http, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", type, "V_NAME", "docs"));
		// Passing the type id itself as V_PARENT_ID is refused with error code mkdir-01.
		assertEquals("mkdir-01", form(http, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", type, "V_NAME", "sub", "V_PARENT_ID", type).json().getString("errorCode"));
		// The type is new, so its first folder is the one just made.
		String dir = JSON.parseArray(http.get("/authorize/attach/getdirs/" + type + "/false").body).getJSONObject(0).getString("ATTACH_ID");
		ok(form(http, "/authorize/attach/editdir", "ATTACH_ID", dir, "V_NAME", "docs2", "V_ATTACH_DESC", "d"));

		// upload into the folder: rows, file on disk, size and MD5
		TestHttp.Response r = upload(http, "/authorize/attach/upfile?attachid=" + dir, "a.txt", "hello".getBytes());
		assertEquals(Boolean.TRUE, r.json().getBoolean("flag"));
		String aid = r.json().getString("attachid");
		String refid = r.json().getString("refid");
		JSONObject info = http.post("/authorize/attach/getfileinfo", FORM, "attachid=" + aid).json();
		assertEquals(dir, info.getString("V_PARENT_ID"));
		assertEquals(DigestUtils.md5Hex("hello"), info.getString("V_MD5"));
		assertEquals(0, info.getIntValue("N_SIZE"));
		// V_REAL_PATH is relative to the type's save path, which addType set to root/files1, so
		// the stored bytes can be read straight from disk.
		File saved = new File(new File(root, "files1"), info.getString("V_REAL_PATH"));
		assertEquals("hello", FileUtils.readFileToString(saved, "UTF-8"));
		// refused: an extension the type does not allow, and a file over the type's size (1 KB)
		r = upload(http, "/authorize/attach/upfile?attachid=" + dir, "a.exe", "MZ".getBytes());
		assertEquals(Boolean.FALSE, r.json().getBoolean("flag"));
		assertEquals("上传文件失败,文件类型不符合设定类型!", r.json().getString("message"));
		// 3000 bytes is over the type's 1 KB limit.
		r = upload(http, "/authorize/attach/upfile?attachid=" + dir, "big.txt", new byte[3000]);
		assertEquals(Boolean.FALSE, r.json().getBoolean("flag"));
		// Only a.txt reached disk; neither refused upload left a file in its directory.
		assertEquals(1, saved.getParentFile().list().length);

		// Lists the folder's rows for the reference group; a row is marked checked when it belongs
		// to that group.
		JSONObject tree = http.post("/authorize/attach/treegrid/" + type + "/" + dir, FORM, "refid=" + refid).json();
		assertEquals(1, tree.getIntValue("total"));
		assertEquals(Boolean.TRUE, tree.getJSONArray("rows").getJSONObject(0).getBoolean("checked"));
		// the list page posts with no body, so with no Content-Type
		JSONObject top = http.request("POST", "/authorize/attach/treegridfrist/" + type + "/false", null, null).json();
		// The top-level row for the new folder comes back collapsed.
		assertEquals("closed", top.getJSONArray("rows").getJSONObject(0).getString("state"));
		JSONObject page = http.get("/authorize/attach/datalist?page=1&size=10&ATTACH_TYPE_ID=" + type + "&N_IS_DIR=0").json();
		assertEquals(1, page.getIntValue("totalElements"));
		// V_PARENT_NAMES carries the folder's name after the rename to docs2.
		assertEquals("docs2", page.getJSONArray("content").getJSONObject(0).getString("V_PARENT_NAMES"));

		// downloads: inline, and a reference id as a zip of its files
		r = http.get("/authorize/attach/downfile/" + aid + "/view");
		assertTrue(r.header("Content-Disposition").startsWith("inline"));
		// Downloading by reference id returns one zip of every file in that group, built by the
		// Zip utility.
		r = http.get("/authorize/attach/downfile/" + refid + "/downfile");
		assertEquals("application/zip", r.header("Content-Type"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes));
		assertEquals("a.txt", zip.getNextEntry().getName());
		// Exactly one entry, since the group holds only a.txt so far.
		assertNull(zip.getNextEntry());
		// two files of the same name in one group: the second entry gets its own name
		String ref2 = upload(http, "/authorize/attach/upfile?attachid=" + dir, "n.txt", "1".getBytes()).json().getString("refid");
		// Passing refid puts the second n.txt into the same group as the first.
		upload(http, "/authorize/attach/upfile?attachid=" + dir + "&refid=" + ref2, "n.txt", "2".getBytes());
		zip = new ZipInputStream(new ByteArrayInputStream(http.get("/authorize/attach/downfile/" + ref2 + "/downfile").bytes));
		assertEquals("n.txt", zip.getNextEntry().getName());
		// The second entry gets the counter suffix: n.txt then n(2).txt.
		assertEquals("n(2).txt", zip.getNextEntry().getName());
		// two files in one request: each is an attachment of its own
		r = http.post("/authorize/attach/upfile?attachid=" + dir, "multipart/form-data; boundary=b2", TWO_FILES);
		zip = new ZipInputStream(new ByteArrayInputStream(http.get("/authorize/attach/downfile/" + r.json().getString("refid") + "/downfile").bytes));
		assertEquals("one.txt", zip.getNextEntry().getName());
		assertEquals("two.txt", zip.getNextEntry().getName());

		// preview of a PDF: the preview page, whose frame loads the PDF inline
		r = upload(http, "/authorize/attach/upfile?attachid=" + dir + "&refid=" + refid, "p.pdf", "%PDF-1.4 x".getBytes());
		String pdf = r.json().getString("attachid");
		// lookfile answers with an HTML page that points at the view URL, not with the file
		// itself.
		r = http.get("/authorize/attach/downfile/" + pdf + "/lookfile");
		assertTrue(r.body, r.body.contains("/authorize/attach/downfile/" + pdf + "/view"));
		r = http.get("/authorize/attach/downfile/" + pdf + "/view");
		assertEquals("application/pdf", r.header("Content-Type"));
		assertEquals("%PDF-1.4 x", r.body);

		// references: addref/delref and getfilebyref
		ok(http.request("POST", "/authorize/attach/delref/" + pdf + "/" + refid, null, null));
		// The body is a JSON string that holds JSON, hence the parse, toString and second parse.
		JSONObject byRef = JSON.parseObject(JSON.parse(http.post("/authorize/attach/getfilebyref", FORM, "refid=" + refid).body).toString());
		assertEquals(1, byRef.getJSONArray("result").size());
		ok(http.post("/authorize/attach/addref/" + pdf + "/" + refid, FORM, ""));
		byRef = JSON.parseObject(JSON.parse(http.post("/authorize/attach/getfilebyref", FORM, "refid=" + refid).body).toString());
		assertEquals(2, byRef.getJSONArray("result").size());

		// pages: upload page, list page, error page
		assertTrue(http.get("/authorize/attach/tofileup?typeid=" + type + "&attachid=" + dir + "&refid=" + refid).body.contains("p.pdf"));
		assertTrue(http.get("/authorize/attach/tofilelist?typeid=" + type + "&attachid=" + dir).body.contains("treegridfrist/" + type));
		// An unknown type id gives a notice page rather than an error status.
		assertTrue(http.get("/authorize/attach/tofilelist?typeid=none").body.contains("提示：附件类型不存在"));

		// move the PDF to the top, then remove the folder: its rows and files go
		ok(http.post("/authorize/attach/movefile/" + pdf + "/" + type, FORM, ""));
		assertEquals(type, http.post("/authorize/attach/getfileinfo", FORM, "attachid=" + pdf).json().getString("V_PARENT_ID"));
		ok(http.post("/authorize/attach/remove/" + dir, FORM, ""));
		// Removing the folder deletes a.txt's row, so getfileinfo answers with an empty body, and
		// its file goes from disk too.
		assertEquals("", http.post("/authorize/attach/getfileinfo", FORM, "attachid=" + aid).body);
		assertFalse(saved.exists());
	}

	@Test
	public void kindEditor() throws Exception {
		TestHttp http = TestHttp.admin();
		String type = addType(http, "ke1", "txt", "100");
		TestHttp.Response r = upload(http, "/authorize/attach/up1/" + type, "k.txt", "kind".getBytes());
		assertEquals(0, r.json().getIntValue("error"));
		String url = r.json().getString("url");
		// The returned url is absolute; cutting it at /authorize gives a path the client can
		// fetch.
		assertEquals("kind", http.get(url.substring(url.indexOf("/authorize"))).body);
		r = upload(http, "/authorize/attach/up1/" + type, "k.exe", "MZ".getBytes());
		assertEquals(1, r.json().getIntValue("error"));
		assertNull(r.json().getString("url"));

		ok(form(http, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", type, "V_NAME", "kd"));
		String dir = JSON.parseArray(http.get("/authorize/attach/getdirs/" + type + "/false").body).getJSONObject(0).getString("ATTACH_ID");
		assertEquals(0, upload(http, "/authorize/attach/up2/" + type + "?pid=" + dir, "k2.txt", "kind2".getBytes()).json().getIntValue("error"));
		// Listing with path set to the folder shows only that folder's file, and the folder's name
		// is reported as the current directory.
		JSONObject list = http.get("/authorize/attach/list/" + type + "?dir=file&path=" + dir).json();
		assertEquals("kd", list.getString("currentDirName"));
		assertEquals("k2.txt", list.getJSONArray("fileList").getJSONObject(0).getString("fileName"));
		// With no path the listing is the type's top level: folder kd and file k.txt, 2 in total,
		// with the folder first when ordered by name.
		list = http.get("/authorize/attach/list/" + type + "?dir=file&order=name").json();
		assertEquals(2, list.getIntValue("totalCount"));
		assertEquals(Boolean.TRUE, list.getJSONArray("fileList").getJSONObject(0).getBoolean("directory"));
	}

	@Test
	public void uploadify() throws Exception {
		TestHttp http = TestHttp.admin();
		String type = addType(http, "upl1", "txt", "100");
		ok(form(http, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", type, "V_NAME", "ud"));
		String dir = JSON.parseArray(http.get("/authorize/attach/getdirs/" + type + "/false").body).getJSONObject(0).getString("ATTACH_ID");
		// Here the caller chooses the 32-character reference id instead of getting one back.
		String refid = "0123456789abcdef0123456789abcdef";
		TestHttp.Response r = upload(new TestHttp(), "/uploadify?attachid=" + dir + "&refid=" + refid + "&userid=u1", "u.txt", "upl".getBytes());
		assertEquals(Boolean.TRUE, r.json().getBoolean("flag"));
		JSONObject byRef = JSON.parseObject(JSON.parse(http.post("/authorize/attach/getfilebyref", FORM, "refid=" + refid).body).toString());
		JSONObject file = byRef.getJSONArray("result").getJSONObject(0);
		assertEquals(dir, file.getString("V_PARENT_ID"));
		assertEquals("upl", http.get("/authorize/attach/downfile/" + file.getString("ATTACH_ID") + "/downfile").body);
		// A refused extension reports flag false, even with no userid given.
		r = upload(new TestHttp(), "/uploadify?attachid=" + dir + "&refid=" + refid, "u.exe", "MZ".getBytes());
		assertEquals(Boolean.FALSE, r.json().getBoolean("flag"));
		// two files in one request: two attachments, each with its own id and file
		String ref2 = "fedcba9876543210fedcba9876543210";
		r = new TestHttp().post("/uploadify?attachid=" + dir + "&refid=" + ref2, "multipart/form-data; boundary=b2", TWO_FILES);
		assertEquals(r.body, Boolean.TRUE, r.json().getBoolean("flag"));
		JSONArray files = JSON.parseObject(JSON.parse(http.post("/authorize/attach/getfilebyref", FORM, "refid=" + ref2).body).toString()).getJSONArray("result");
		assertEquals(files.toString(), 2, files.size());
		// Two attachments with different ids show that each part became its own attachment.
		assertNotEquals(files.getJSONObject(0).getString("ATTACH_ID"), files.getJSONObject(1).getString("ATTACH_ID"));
		for (int i = 0; i < 2; i++) {
			JSONObject f = files.getJSONObject(i);
			// Each part's content is its file name without ".txt" (one, two), so each download
			// must match its own row's name.
			assertEquals(f.getString("V_NAME").replace(".txt", ""), http.get("/authorize/attach/downfile/" + f.getString("ATTACH_ID") + "/downfile").body);
		}
	}

	/**
	 * Scans the first page of a list answer for the row whose key equals value, and returns that
	 * row's idKey field. The exact comparison picks one row among any others the query returns. If
	 * none matches, the test fails with the path.
	 */
	private static String rowID(TestHttp admin, String path, String key, String value, String idKey) throws Exception {
		JSONArray rows = admin.get(path).json().getJSONArray("content");
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(rows.getJSONObject(i).getString(key))) {
				return rows.getJSONObject(i).getString(idKey);
			}
		}
		throw new AssertionError(path);
	}

	@Test
	public void userRightsByRole() throws Exception {
		TestHttp admin = TestHttp.admin();
		String granted = addType(admin, "role_t1", "*", "100");
		String other = addType(admin, "role_t2", "*", "100");
		// The form takes the MD5 hex of the password, while login below is given the plain text.
		ok(form(admin, "/authorize/userbase", "USER_ACCOUNT", "attach_user", "USER_NAME", "u", "PASSWORD", DigestUtils.md5Hex("pw1"), "IS_LOCK", "0"));
		String uid = rowID(admin, "/authorize/userbase?page=1&size=10&USER_ACCOUNT=attach_user", "USER_ACCOUNT", "attach_user", "USER_ID");
		ok(form(admin, "/authorize/role", "ROLE_NAME", "attach_role"));
		String rid = rowID(admin, "/authorize/role?page=1&size=10&ROLE_NAME=attach_role", "ROLE_NAME", "attach_role", "ROLE_ID");
		ok(form(admin, "/authorize/auth/grrs2u", "userID", uid, "grantIDs", rid));
		ok(form(admin, "/authorize/attachType/grr2a", "attachtypeID", granted, "grantIDs", rid));
		// init registers the program's resources, so rows for POST /attach/mkdir and GET
		// /attach/attachtypes exist to be granted.
		ok(admin.post("/authorize/resource/init", FORM, ""));
		String res = rowID(admin, "/authorize/resource?page=1&size=500&HTTP_METHOD=POST&RESOURCE_URI=/attach/mkdir", "RESOURCE_URI", "/attach/mkdir", "RESOURCE_ID")
				+ "," + rowID(admin, "/authorize/resource?page=1&size=500&HTTP_METHOD=GET&RESOURCE_URI=/attach/attachtypes", "RESOURCE_URI", "/attach/attachtypes", "RESOURCE_ID");
		ok(form(admin, "/authorize/auth/grres2r", "roleID", rid, "grantIDs", res));

		TestHttp user = new TestHttp();
		// The new session picks up the role's grants made above.
		ok(user.login("attach_user", "pw1"));
		JSONArray types = JSON.parseArray(user.get("/authorize/attach/attachtypes").body);
		assertEquals(1, types.size());
		assertEquals(granted, types.getJSONObject(0).getString("ATTACH_TYPE_ID"));
		ok(form(user, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", granted, "V_NAME", "mine"));
		assertEquals("mkdir-04", form(user, "/authorize/attach/mkdir", "ATTACH_TYPE_ID", other, "V_NAME", "theirs").json().getString("errorCode"));
	}
}
