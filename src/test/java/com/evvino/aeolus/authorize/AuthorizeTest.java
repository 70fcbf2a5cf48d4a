/*
 * Checks login and authorization end to end over HTTP on the shared running web app. It covers
 * account login and logout, the permission check on each request, and user maintenance. It also
 * covers the function tree and its codes, resource registration, grants of functions, roles and
 * resources to users and roles, and the OAuth2 callback login. The helpers create users, roles and
 * functions and find rows through the same admin list endpoints the tests exercise. The tests
 * share one server and its data, so each uses its own names.
 */
package com.evvino.aeolus.authorize;

import static com.evvino.aeolus.test.TestHttp.FORM;
import static com.evvino.aeolus.test.TestHttp.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.ext.ExtConstant;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;
import com.evvino.aeolus.timer.AeolusJobExecutionContextImpl;

/**
 * Login and authorization over HTTP against the running program: Shiro from shiro.ini, the
 * permission interceptor, users, roles, functions, resources and grants.
 */
public class AuthorizeTest {

	@BeforeClass
	public static void start() {
		// Called only for its effect; the base URL it returns is not used here.
		WebAppServer.base();
	}

	private static void ok(TestHttp.Response r) {
		assertEquals(r.toString(), 200, r.status);
	}

	/**
	 * Error answers are checked on both the HTTP status and the errorCode field of their JSON
	 * body.
	 */
	private static void fails(TestHttp.Response r, int status, String code) {
		assertEquals(r.toString(), status, r.status);
		assertEquals(r.toString(), code, r.json().getString("errorCode"));
	}

	/** Adds a user through /userbase and returns its USER_ID. */
	private static String addUser(TestHttp admin, String account, String password) throws Exception {
		// The form takes the MD5 hex of the password, while the login helper is later given the
		// plain text.
		ok(form(admin, "/authorize/userbase", "USER_ACCOUNT", account, "USER_NAME", account, "PASSWORD",
				DigestUtils.md5Hex(password)));
		JSONObject page = admin.get("/authorize/userbase?page=1&size=10&USER_ACCOUNT=" + account).json();
		JSONArray rows = page.getJSONArray("content");
		for (int i = 0; i < rows.size(); i++) {
			if (account.equals(rows.getJSONObject(i).getString("USER_ACCOUNT"))) {
				return rows.getJSONObject(i).getString("USER_ID");
			}
		}
		// Fails with the whole page so a failed lookup shows what came back.
		throw new AssertionError(page);
	}

	/** Finds a stored resource by method and URI, or null. */
	private static String resourceID(TestHttp admin, String method, String uri) throws Exception {
		// A page of up to 500 rows; the exact URI check then picks the one wanted.
		JSONObject page = admin.get("/authorize/resource?page=1&size=500&HTTP_METHOD=" + method + "&RESOURCE_URI=" + uri).json();
		JSONArray rows = page.getJSONArray("content");
		for (int i = 0; i < rows.size(); i++) {
			if (uri.equals(rows.getJSONObject(i).getString("RESOURCE_URI"))) {
				return rows.getJSONObject(i).getString("RESOURCE_ID");
			}
		}
		return null;
	}

	/**
	 * Expects 200 and parses the body as a JSON array.
	 */
	private static JSONArray list(TestHttp.Response r) {
		ok(r);
		return JSON.parseArray(r.body);
	}

	@Test
	public void accountLoginAndLogout() throws Exception {
		TestHttp http = new TestHttp();
		// A wrong password gives AUTH-1011 and an unknown account gives AUTH-1010, both with
		// status 400.
		fails(http.login("admin", "wrong"), 400, "AUTH-1011");
		fails(http.login("nobody", "88888888"), 400, "AUTH-1010");
		ok(http.login("admin", "88888888"));
		assertEquals("admin", http.get("/authorize/userbase/current").json().getString("USER_ACCOUNT"));
		TestHttp.Response r = http.get("/authorize/authc/logout");
		assertEquals(r.toString(), 302, r.status);
		// Logout redirects with 302 to a location ending in "/".
		assertTrue(r.header("Location"), r.header("Location").endsWith("/"));
		// Once logged out, a protected request answers with a script that moves the top window,
		// not with an error status.
		assertTrue(http.get("/authorize/userbase/current").body.contains("top.location.href"));
	}

	@Test
	public void permissionCheckOnEveryRequest() throws Exception {
		TestHttp admin = TestHttp.admin();
		// anonymous: a protected URI gets the login redirect page, a Guest URI answers
		TestHttp anonymous = new TestHttp();
		TestHttp.Response r = anonymous.get("/authorize/userbase?page=1&size=10");
		assertEquals(200, r.status);
		// Anonymous access to a protected list still gets 200, with a page sending the top window
		// to the base URL.
		assertTrue(r.body, r.body.contains("top.location.href=\"" + WebAppServer.base() + "/"));
		// funcs is open to guests and returns no menus for them.
		assertEquals(0, list(anonymous.get("/authorize/auth/funcs")).size());

		String uid = addUser(admin, "perm_user", "pw1");
		TestHttp user = new TestHttp();
		ok(user.login("perm_user", "pw1"));
		// A logged-in user with no grants is refused with 401 AUTH-0002.
		fails(user.get("/authorize/userbase?page=1&size=10"), 401, "AUTH-0002");
		fails(user.get("/authorize/role?page=1&size=10"), 401, "AUTH-0002");
		// Guest and Authenticated URIs are open to a logged-in user
		ok(user.get("/authorize/auth/allfuncs"));
		ok(user.put("/authorize/userbase/mpwd", "application/json", "{\"oldPwd\":\"" + DigestUtils.md5Hex("pw1")
				+ "\",\"newPwd\":\"" + DigestUtils.md5Hex("pw1") + "\"}"));

		// a user grant and a role grant open their URIs at the next login
		ok(admin.post("/authorize/resource/init", FORM, ""));
		String userPage = resourceID(admin, "GET", "/userbase");
		String rolePage = resourceID(admin, "GET", "/role");
		ok(form(admin, "/authorize/auth/grres2u", "userID", uid, "grantIDs", userPage));
		String rid = addRole(admin, "perm_role");
		ok(form(admin, "/authorize/auth/grres2r", "roleID", rid, "grantIDs", rolePage));
		ok(form(admin, "/authorize/auth/grrs2u", "userID", uid, "grantIDs", rid));
		// Logging in again picks up the user grant, the role grant and the role link made above.
		ok(user.login("perm_user", "pw1"));
		ok(user.get("/authorize/userbase?page=1&size=10"));
		JSONObject roles = user.get("/authorize/role?page=1&size=10").json();
		assertEquals(1, roles.getIntValue("totalElements"));
		// GET /func was never granted, so it is still refused.
		fails(user.get("/authorize/func?page=1&size=10"), 401, "AUTH-0002");

		// a Guest-type resource in the table opens its URI to anonymous callers
		String[] guest = { "RESOURCE_ID", rolePage, "RESOURCE_NAME", "r", "RESOURCE_URI", "/role", "HTTP_METHOD", "GET",
				"RESOURCE_TYPE", "0", "IS_AVAILABLE", "1" };
		ok(form(admin, "/authorize/resource/modify", guest));
		// With the row at RESOURCE_TYPE 0, the anonymous caller gets 400 AUTH-0001 instead of the
		// login page.
		fails(anonymous.get("/authorize/role?page=1&size=10"), 400, "AUTH-0001");
		// Index 9 holds RESOURCE_TYPE's value. Setting it back to 2, the type these tests use for
		// ordinary resources, restores the row for tests that share the server.
		guest[9] = "2";
		ok(form(admin, "/authorize/resource/modify", guest));
	}

	@Test
	public void userBaseMaintenance() throws Exception {
		TestHttp admin = TestHttp.admin();
		String uid = addUser(admin, "life_user", "pw1");
		// Adding an existing account again fails with AUTH-1007.
		fails(form(admin, "/authorize/userbase", "USER_ACCOUNT", "life_user", "USER_NAME", "x", "IS_LOCK", "0"), 400, "AUTH-1007");
		// modify keeps the account and the admin flag
		ok(form(admin, "/authorize/userbase/modify", "USER_ID", uid, "USER_NAME", "改名", "USER_ACCOUNT", "other",
				"IS_ADMIN", "1"));
		// Reads the row back by id to check what modify changed and what it kept.
		JSONObject row = admin.get("/authorize/userbase?page=1&size=10&USER_ID=" + uid).json().getJSONArray("content").getJSONObject(0);
		assertEquals("改名", row.getString("USER_NAME"));
		assertEquals("life_user", row.getString("USER_ACCOUNT"));
		assertEquals(0, row.getIntValue("IS_ADMIN"));

		ok(admin.post("/authorize/userbase/lock/" + uid, FORM, ""));
		TestHttp user = new TestHttp();
		// A locked user cannot log in (AUTH-1012) until unlocked.
		fails(user.login("life_user", "pw1"), 400, "AUTH-1012");
		ok(admin.post("/authorize/userbase/unlock/" + uid, FORM, ""));
		ok(user.login("life_user", "pw1"));

		// A wrong old password gives AUTH-1014.
		fails(user.put("/authorize/userbase/mpwd", "application/json", "{\"oldPwd\":\"" + DigestUtils.md5Hex("bad")
				+ "\",\"newPwd\":\"" + DigestUtils.md5Hex("pw2") + "\"}"), 400, "AUTH-1014");
		ok(user.put("/authorize/userbase/mpwd", "application/json", "{\"oldPwd\":\"" + DigestUtils.md5Hex("pw1")
				+ "\",\"newPwd\":\"" + DigestUtils.md5Hex("pw2") + "\"}"));
		ok(new TestHttp().login("life_user", "pw2"));
		ok(admin.post("/authorize/userbase/resetpwd/" + uid, FORM, ""));
		// After resetpwd the password is 88888888.
		ok(new TestHttp().login("life_user", "88888888"));

		ok(admin.post("/authorize/userbase/remove/" + uid, FORM, ""));
		// After removal the account is unknown, so login gives AUTH-1010.
		fails(new TestHttp().login("life_user", "88888888"), 400, "AUTH-1010");
	}

	/**
	 * Finds a function by exact name among up to 500 rows, or returns null. The name is
	 * URL-encoded because it holds Chinese characters.
	 */
	private static JSONObject func(TestHttp admin, String name) throws Exception {
		JSONArray rows = admin.get("/authorize/func?page=1&size=500&FUNC_NAME=" + URLEncoder.encode(name, "UTF-8")).json()
				.getJSONArray("content");
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(rows.getJSONObject(i).getString("FUNC_NAME"))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Adds a top-level function when parentID is null, else a child of it, and returns the new id
	 * through func.
	 */
	private static String addFunc(TestHttp admin, String name, String parentID) throws Exception {
		TestHttp.Response r = parentID == null ? form(admin, "/authorize/func", "FUNC_NAME", name)
				: form(admin, "/authorize/func", "FUNC_NAME", name, "PARENT_ID", parentID);
		ok(r);
		return func(admin, name).getString("FUNC_ID");
	}

	/**
	 * Takes the first row of the name query as the new role, so role names here must be unique.
	 */
	private static String addRole(TestHttp admin, String name) throws Exception {
		ok(form(admin, "/authorize/role", "ROLE_NAME", name));
		return admin.get("/authorize/role?page=1&size=10&ROLE_NAME=" + name).json().getJSONArray("content")
				.getJSONObject(0).getString("ROLE_ID");
	}

	@Test
	public void rolesAndFunctionTree() throws Exception {
		TestHttp admin = TestHttp.admin();
		String rid = addRole(admin, "tree_role");
		ok(form(admin, "/authorize/role/modify", "ROLE_ID", rid, "ROLE_NAME", "tree_role2"));
		assertEquals(1, admin.get("/authorize/role?page=1&size=10&ROLE_NAME=tree_role2").json().getIntValue("totalElements"));

		String a = addFunc(admin, "树A", null);
		String b = addFunc(admin, "树B", a);
		String c = addFunc(admin, "树C", b);
		// A missing parent on create gives AUTH-1001.
		fails(form(admin, "/authorize/func", "FUNC_NAME", "树X", "IS_AVAILABLE", "1", "PARENT_ID", "nope"), 400, "AUTH-1001");
		String codeA = func(admin, "树A").getString("FUNC_CODE");
		assertEquals(0, func(admin, "树A").getIntValue("IS_LEAF"));
		JSONArray children = list(admin.get("/authorize/func/tree/" + a));
		assertEquals(1, children.size());
		// The first child of A gets A's code plus 0001.
		assertEquals(codeA + "0001", children.getJSONObject(0).getString("FUNC_CODE"));
		assertTrue(admin.get("/authorize/func/tree?page=1&size=500").body.contains(a));

		// modify errors, in order: unknown function AUTH-1002, unknown parent AUTH-1003, itself as
		// parent AUTH-1004, its own descendant C as parent AUTH-1005.
		fails(form(admin, "/authorize/func/modify", "FUNC_ID", "nope", "FUNC_NAME", "x"), 400, "AUTH-1002");
		fails(form(admin, "/authorize/func/modify", "FUNC_ID", a, "FUNC_NAME", "树A", "PARENT_ID", "nope"), 400, "AUTH-1003");
		fails(form(admin, "/authorize/func/modify", "FUNC_ID", a, "FUNC_NAME", "树A", "PARENT_ID", a), 400, "AUTH-1004");
		fails(form(admin, "/authorize/func/modify", "FUNC_ID", a, "FUNC_NAME", "树A", "PARENT_ID", c), 400, "AUTH-1005");
		// B moves to the top with its child: it takes the next free top-level code after A, the last one,
		// codes follow, A is a leaf again, availability goes down the subtree
		ok(form(admin, "/authorize/func/modify", "FUNC_ID", b, "FUNC_NAME", "树B", "IS_AVAILABLE", "0"));
		String codeB = func(admin, "树B").getString("FUNC_CODE");
		// Example: if A's code is 0007, B becomes 0008 and C becomes 00080001.
		assertEquals(String.format("%04d", Integer.parseInt(codeA) + 1), codeB);
		assertEquals(codeB + "0001", func(admin, "树C").getString("FUNC_CODE"));
		assertEquals(0, func(admin, "树C").getIntValue("IS_AVAILABLE"));
		assertEquals(1, func(admin, "树A").getIntValue("IS_LEAF"));

		// removing a function takes its subtree and its grants; removing a role takes its links
		ok(form(admin, "/authorize/auth/grfs2r", "roleID", rid, "grantIDs", c));
		ok(form(admin, "/authorize/auth/grrs2u", "userID", "ADMIN", "grantIDs", rid));
		// remove takes a comma-separated id list; removing B takes C with it.
		ok(admin.post("/authorize/func/remove/" + b + "," + a, FORM, ""));
		assertNull(func(admin, "树A"));
		assertNull(func(admin, "树C"));
		assertEquals(0, list(admin.get("/authorize/auth/rfids/" + rid)).size());
		ok(admin.post("/authorize/role/remove/" + rid, FORM, ""));
		assertEquals(0, list(admin.get("/authorize/auth/urids/ADMIN")).size());
		// Once the role is gone, asking for its functions fails with AUTH-1009.
		fails(admin.get("/authorize/auth/rfids/" + rid), 400, "AUTH-1009");
	}

	@Test
	public void resourcesInitAndMaintenance() throws Exception {
		TestHttp admin = TestHttp.admin();
		ok(admin.post("/authorize/resource/init", FORM, ""));
		long total = admin.get("/authorize/resource?page=1&size=1").json().getLongValue("totalElements");
		assertNotNull(resourceID(admin, "GET", "/userbase"));
		assertNotNull(resourceID(admin, "SERVICE", "/userbase/modify"));
		// Neither PUT /userbase/mpwd nor SERVICE /authc/account is registered; mpwd is called by
		// an ungranted user in an earlier test.
		assertNull(resourceID(admin, "PUT", "/userbase/mpwd"));
		assertNull(resourceID(admin, "SERVICE", "/authc/account"));
		ok(admin.post("/authorize/resource/init", FORM, ""));
		// A second init adds no rows, so the total is unchanged.
		assertEquals(total, admin.get("/authorize/resource?page=1&size=1").json().getLongValue("totalElements"));

		// Index 3 holds the URI's value, changed below to add a second row.
		String[] res = { "RESOURCE_NAME", "资源", "RESOURCE_URI", "/res/one", "HTTP_METHOD", "GET", "RESOURCE_TYPE", "2", "IS_AVAILABLE", "1" };
		ok(form(admin, "/authorize/resource", res));
		// The same method and URI again gives AUTH-1008.
		fails(form(admin, "/authorize/resource", res), 400, "AUTH-1008");
		res[3] = "/res/two";
		ok(form(admin, "/authorize/resource", res));
		String one = resourceID(admin, "GET", "/res/one");
		String two = resourceID(admin, "GET", "/res/two");
		// modify is refused with the same code when it would take another row's method and URI.
		fails(form(admin, "/authorize/resource/modify", "RESOURCE_ID", two, "RESOURCE_NAME", "资源", "RESOURCE_URI", "/res/one",
				"HTTP_METHOD", "GET", "RESOURCE_TYPE", "2", "IS_AVAILABLE", "1"), 400, "AUTH-1008");
		ok(form(admin, "/authorize/resource/modify", "RESOURCE_ID", two, "RESOURCE_NAME", "资源2", "RESOURCE_URI", "/res/two",
				"HTTP_METHOD", "POST", "RESOURCE_TYPE", "2", "IS_AVAILABLE", "1"));
		assertNotNull(resourceID(admin, "POST", "/res/two"));
		ok(admin.post("/authorize/resource/remove/" + one + "," + two, FORM, ""));
		assertNull(resourceID(admin, "GET", "/res/one"));
		assertNull(resourceID(admin, "POST", "/res/two"));
	}

	@Test
	public void grantsAndMenus() throws Exception {
		TestHttp admin = TestHttp.admin();
		String uid = addUser(admin, "grant_user", "pw");
		String rid = addRole(admin, "grant_role");
		String top = addFunc(admin, "授权顶层", null);
		String child = addFunc(admin, "授权子项", top);
		ok(admin.post("/authorize/resource/init", FORM, ""));
		String res = resourceID(admin, "GET", "/func");

		ok(form(admin, "/authorize/auth/grfs2u", "userID", uid, "grantIDs", top));
		ok(form(admin, "/authorize/auth/grfs2r", "roleID", rid, "grantIDs", child));
		ok(form(admin, "/authorize/auth/grrs2u", "userID", uid, "grantIDs", rid));
		ok(form(admin, "/authorize/auth/grres2u", "userID", uid, "grantIDs", res));
		ok(form(admin, "/authorize/auth/grres2r", "roleID", rid, "grantIDs", res));
		// granting twice keeps one link
		ok(form(admin, "/authorize/auth/grfs2u", "userID", uid, "grantIDs", top));
		// The id lists are JSON arrays, so a single link reads as ["id"].
		assertEquals("[\"" + top + "\"]", list(admin.get("/authorize/auth/ufids/" + uid)).toJSONString());
		assertEquals("[\"" + child + "\"]", list(admin.get("/authorize/auth/rfids/" + rid)).toJSONString());
		assertEquals("[\"" + rid + "\"]", list(admin.get("/authorize/auth/urids/" + uid)).toJSONString());
		assertEquals("[\"" + res + "\"]", list(admin.get("/authorize/auth/ursids/" + uid)).toJSONString());
		assertEquals("[\"" + res + "\"]", list(admin.get("/authorize/auth/rrids/" + rid)).toJSONString());
		// An unknown user id gives AUTH-1009.
		fails(admin.get("/authorize/auth/ufids/nouser"), 400, "AUTH-1009");

		// the user's menus: its own function and the role's
		TestHttp user = new TestHttp();
		ok(user.login("grant_user", "pw"));
		// Only top, the user's own function, is at the top level; child comes through the role and
		// is listed under top.
		JSONArray tops = list(user.get("/authorize/auth/funcs"));
		assertEquals(1, tops.size());
		assertEquals(top, tops.getJSONObject(0).getString("FUNC_ID"));
		assertEquals(child, list(user.get("/authorize/auth/funcs/" + top)).getJSONObject(0).getString("FUNC_ID"));
		// allfuncs counts both functions: 2.
		assertEquals(2, list(user.get("/authorize/auth/allfuncs")).size());
		assertEquals(child, user.get("/authorize/auth/func/" + child).json().getString("FUNC_ID"));
		assertEquals(2, user.get("/authorize/func?page=1&size=10").json().getIntValue("totalElements"));

		// revoking
		ok(form(admin, "/authorize/auth/grfs2u", "userID", uid, "revokeIDs", top));
		ok(form(admin, "/authorize/auth/grrs2u", "userID", uid, "revokeIDs", rid));
		// Only the role's resource grant is revoked; the user's own grant of the same resource
		// stays.
		ok(form(admin, "/authorize/auth/grres2r", "roleID", rid, "revokeIDs", res));
		assertEquals(0, list(admin.get("/authorize/auth/ufids/" + uid)).size());
		assertEquals(0, list(admin.get("/authorize/auth/urids/" + uid)).size());
		assertEquals(0, list(admin.get("/authorize/auth/rrids/" + rid)).size());
		// With its own function and the role link gone, the user's session lists no functions,
		// with no new login in between.
		assertEquals(0, list(user.get("/authorize/auth/allfuncs")).size());
	}

	@Test
	public void oauth2CallbackLogsInWithTheUserInfoOfTheAuthorizationServer() throws Exception {
		TestHttp admin = TestHttp.admin();
		String uid = addUser(admin, "oauth_user", "pw");
		// the extension row forbids password login for this user
		ok(form(admin, "/authorize/userext/modify", "USER_ID", uid, "USER_NAME", "oauth_user", "N_ALLOW_AP_AUTH", "0"));
		// AUTH-1013 here is the same code the callback uses when the user-info request fails.
		fails(new TestHttp().login("oauth_user", "pw"), 400, "AUTH-1013");
		ok(admin.post("/authorize/resource/init", FORM, ""));
		ok(form(admin, "/authorize/auth/grres2u", "userID", uid, "grantIDs", resourceID(admin, "GET", "/role")));
		Process as = new ProcessBuilder("python3", "stubs/bin/oauth2-as", "0", "t1=oauth_user", "t2=nobody").start();
		try {
			// The server process prints its port as the first line of its output.
			String port = new BufferedReader(new InputStreamReader(as.getInputStream())).readLine();
			JSONObject param = admin.get("/authorize/param?page=1&size=10&PARAM_KEY=" + ExtConstant.SysParamKey.AS_CURRENT_USER_INFO_URL_KEY)
					.json().getJSONArray("content").getJSONObject(0);
			// Points the user-info URL system parameter at the process's /user path.
			ok(form(admin, "/authorize/param/modify", "PARAM_ID", param.getString("PARAM_ID"), "PARAM_KEY", param.getString("PARAM_KEY"),
					"PARAM_VALUE", "http://127.0.0.1:" + port + "/user"));
			TestHttp user = new TestHttp();
			TestHttp.Response r = user.get("/authorize/oauth2/callback?access_token=t1");
			// The callback answers 302 to the success URL.
			assertEquals(r.toString(), 302, r.status);
			ok(user.get("/authorize/role?page=1&size=10"));
			// The session carries oauth_user's own grant: /role is open and /func is refused.
			fails(user.get("/authorize/func?page=1&size=10"), 401, "AUTH-0002");
			// the principal kept in the session holds the access token
			SessionHandler sessions = ((ServletContextHandler) ContextHandler.getContextHandler(
					AeolusJobExecutionContextImpl.getAeolusJobExecutionContext().getServletContext())).getSessionHandler();
			String sid = null;
			for (String c : r.headers.get("Set-Cookie")) {
				// Takes the session id from the JSESSIONID cookie; substring(11) skips the 11
				// characters of "JSESSIONID=".
				sid = c.startsWith("JSESSIONID=") ? c.substring(11, c.indexOf(';')) : sid;
			}
			// Reads Shiro's principals straight from the Jetty session to check the stored access
			// token.
			PrincipalCollection principals = (PrincipalCollection) sessions.getSession(sessions.getSessionIdManager().getId(sid))
					.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
			assertEquals("t1", ((Record<?, ?>) principals.getPrimaryPrincipal()).get("ACCESS_TOKEN"));
			// Token t2 maps to the unknown account nobody, so login fails with AUTH-1010.
			fails(new TestHttp().get("/authorize/oauth2/callback?access_token=t2"), 400, "AUTH-1010");
		} finally {
			// Stops the server process even when an assertion fails.
			as.destroy();
		}
	}
}
