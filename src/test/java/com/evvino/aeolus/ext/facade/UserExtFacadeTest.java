/*
 * Drives the user-extension endpoints over HTTP as the administrator in one ordered scenario. It
 * adds a user, refuses a duplicate, modifies the user, and seeds certificate and user rows
 * straight into the database. It then binds, rebinds and unbinds a certificate and removes both
 * users. The helpers users and certUser read state back through the list and certificate-owner
 * endpoints, and both need the shared http field that the test sets first. The uid returned by the
 * first add is used by the modify, binding and remove steps that follow.
 */
package com.evvino.aeolus.ext.facade;

import static com.evvino.aeolus.test.TestHttp.FORM;
import static com.evvino.aeolus.test.TestHttp.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * User extension (/userext): users with their extension row, and certificate binding.
 */
public class UserExtFacadeTest {

	private TestHttp http;

	@BeforeClass
	public static void start() {
		WebAppServer.base();
	}

	private static TestHttp.Response ok(TestHttp.Response r) {
		assertEquals(r.toString(), 200, r.status);
		return r;
	}

	private JSONArray users(String account) throws Exception {
		// Reads only the first page of ten rows and returns its "content" array.
		return ok(http.get("/authorize/userext?page=1&size=10&USER_ACCOUNT=" + account)).json().getJSONArray("content");
	}

	private String certUser(String certID) throws Exception {
		// Gives null when the certificate is bound to no user, which the unbind step relies on.
		return ok(http.get("/authorize/userext/causer/" + certID)).json().getString("USER_ID");
	}

	@Test
	public void usersWithExtensionAndCertificateBinding() throws Exception {
		http = TestHttp.admin();
		String add = "USER_ACCOUNT=ext_one&USER_NAME=One&PASSWORD=pw1&N_ALLOW_AP_AUTH=1";
		ok(http.post("/authorize/userext", FORM, add));
		// The identical form is posted again, and the answer must carry error code AUTH-1007; its
		// status is not checked.
		TestHttp.Response dup = http.post("/authorize/userext", FORM, add);
		assertEquals(dup.toString(), "AUTH-1007", dup.json().getString("errorCode"));
		JSONObject one = users("ext_one").getJSONObject(0);
		String uid = one.getString("USER_ID");
		// The extension row's ID holds the same value as USER_ID.
		assertEquals(uid, one.getString("ID"));
		assertEquals(0, one.getIntValue("IS_ADMIN"));
		assertEquals(1, one.getIntValue("N_ALLOW_AP_AUTH"));
		// The stored password is the md5 hex of the plain password sent in the form.
		assertEquals(DigestUtils.md5Hex("pw1"), one.getString("PASSWORD"));
		assertEquals("ADMIN", one.getString("V_CREATE_USER"));

		// No USER_ACCOUNT is sent, and the account must stay ext_one, as asserted below.
		ok(http.post("/authorize/userext/modify", FORM, "USER_ID=" + uid + "&USER_NAME=Uno&N_ALLOW_AP_AUTH=0"));
		one = users("ext_one").getJSONObject(0);
		assertEquals("Uno", one.getString("USER_NAME"));
		assertEquals("ext_one", one.getString("USER_ACCOUNT"));
		assertEquals(0, one.getIntValue("N_ALLOW_AP_AUTH"));

		// two certificates of a CA user, and a user with no extension row yet
		try (Connection c = db()) {
			c.createStatement().executeUpdate("INSERT INTO T_CA_USER_INFO (V_CA_USER_ID, V_LOGIN_NAME, V_USER_NAME) VALUES ('CAU_T', 'ca_login', 'CA')");
			// CERT_B is inserted first and has the larger N_CERT_UT, so the CERT_A-first order in
			// the listing is not insertion order.
			c.createStatement().executeUpdate("INSERT INTO T_CERT_INFO (V_CERT_ID, V_CA_USER_ID, V_CERT_SN, N_CERT_UT) VALUES ('CERT_B', 'CAU_T', 'SN2', 200), ('CERT_A', 'CAU_T', 'SN1', 100)");
			// EXT_TWO gets only a base row and no T_USER_EXT_INFO row.
			c.createStatement().executeUpdate("INSERT INTO T_SYS_USER_BASE (USER_ID, USER_ACCOUNT, USER_NAME, IS_ADMIN, IS_LOCK) VALUES ('EXT_TWO', 'ext_two', 'Two', 0, 0)");
		}
		JSONArray certs = ok(http.get("/authorize/userext/causer?page=1&size=10&V_CA_USER_ID=CAU_T")).json().getJSONArray("content");
		assertEquals("CERT_A", certs.getJSONObject(0).getString("V_CERT_ID"));
		assertEquals("CERT_B", certs.getJSONObject(1).getString("V_CERT_ID"));

		ok(http.post("/authorize/userext/binding/" + uid + "/CERT_A", FORM, ""));
		assertEquals(uid, certUser("CERT_A"));
		// binding the certificate to another user takes it from the first; that user's extension row is created
		ok(http.post("/authorize/userext/binding/EXT_TWO/CERT_A", FORM, ""));
		assertEquals("EXT_TWO", certUser("CERT_A"));
		assertNull(users("ext_one").getJSONObject(0).getString("V_CERT_ID"));
		JSONObject two = users("ext_two").getJSONObject(0);
		// The extension row created by the binding defaults N_ALLOW_AP_AUTH to 0 and records ADMIN
		// as its creator.
		assertEquals(0, two.getIntValue("N_ALLOW_AP_AUTH"));
		assertEquals("ADMIN", two.getString("V_CREATE_USER"));
		ok(http.post("/authorize/userext/unbind/EXT_TWO", FORM, ""));
		assertNull(certUser("CERT_A"));
		assertNull(users("ext_two").getJSONObject(0).getString("V_CERT_ID"));

		// Both IDs go comma-separated in a single path segment.
		ok(http.post("/authorize/userext/remove/" + uid + ",EXT_TWO", FORM, ""));
		assertTrue(users("ext_").isEmpty());
		// The list no longer shows the users, so the removal of both extension rows is checked
		// directly in the table.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM T_USER_EXT_INFO WHERE ID IN (?, 'EXT_TWO')")) {
			ps.setString(1, uid);
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
