/*
 * Runs requests against one server, started once for the class, with a fresh admin session for
 * each test. Responses are checked through ok and fails, which compare the status and the JSON
 * errorCode. Dictionary rows are found again by their text under a parent, because the create
 * calls' responses are not read. The tests share one database across tests, so rows they add stay
 * for later tests. One test sets a flag in the database over JDBC, where no endpoint is used.
 */
package com.evvino.aeolus.authorize.facade;

import static com.evvino.aeolus.test.TestHttp.FORM;
import static com.evvino.aeolus.test.TestHttp.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Dictionary, system parameters, system log, machine information and the XSS JSON converter,
 * over HTTP against the running program, logged in as the seeded admin.
 */
public class SystemFacadesTest {

	/**
	 * Replaced by login before every test, so no session state carries from one test to the next.
	 */
	private TestHttp http;

	@BeforeClass
	public static void start() {
		// Runs once, before any test in the class; every request below goes to the application it
		// prepares.
		WebAppServer.base();
	}

	@Before
	public void login() throws Exception {
		http = TestHttp.admin();
	}

	/**
	 * The failure message is the whole response text; the response is returned so calls can go on
	 * to .json() or .body.
	 */
	static TestHttp.Response ok(TestHttp.Response r) {
		assertEquals(r.toString(), 200, r.status);
		return r;
	}

	/**
	 * An error needs a status of 400 or more and an errorCode field equal to code in the JSON
	 * body, for example "AUTH-1019".
	 */
	static void fails(TestHttp.Response r, String code) {
		assertTrue(r.toString(), r.status >= 400);
		assertEquals(r.toString(), code, r.json().getString("errorCode"));
	}

	/**
	 * Returns the first child of pid whose DICT_TEXT equals text exactly, or null; "_" is the pid
	 * for top-level entries. If two siblings share a text, the one listed first wins.
	 */
	private JSONObject child(String pid, String text) throws Exception {
		JSONArray list = JSON.parseArray(ok(http.get("/authorize/dict/children/" + pid)).body);
		for (int i = 0; i < list.size(); i++) {
			if (text.equals(list.getJSONObject(i).getString("DICT_TEXT"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject addDict(String pid, String text) throws Exception {
		// For a root, PID is left out of the form entirely. DICT_VALUE is "v_" plus the text,
		// which the tree check later reads as "v_colors". The text is not URL-encoded, so callers
		// pass form-safe words.
		ok(http.post("/authorize/dict", FORM, (pid == null ? "" : "PID=" + pid + "&") + "DICT_TEXT=" + text + "&DICT_VALUE=v_" + text));
		return child(pid == null ? "_" : pid, text);
	}

	@Test
	public void dictionaryTreeAddMoveRemove() throws Exception {
		// Four rows of one type: colors, with red and blue under it, and darkred under red.
		JSONObject root = addDict(null, "colors");
		JSONObject red = addDict(root.getString("DICT_ID"), "red");
		JSONObject blue = addDict(root.getString("DICT_ID"), "blue");
		JSONObject dark = addDict(red.getString("DICT_ID"), "darkred");
		// a root starts a new type, children inherit it; codes take 8 characters per level
		String type = root.getString("DICT_TYPE");
		String rc = root.getString("LEVEL_CODE");
		assertEquals(8, rc.length());
		assertEquals(type, dark.getString("DICT_TYPE"));
		// The children are numbered in the order they were added: red is 1, blue is 2.
		assertEquals(rc + "00000001", red.getString("LEVEL_CODE"));
		assertEquals(rc + "00000002", blue.getString("LEVEL_CODE"));
		assertEquals(rc + "0000000100000001", dark.getString("LEVEL_CODE"));
		assertEquals("blue", ok(http.get("/authorize/dict/" + blue.getString("DICT_ID"))).json().getString("DICT_TEXT"));
		assertTrue(ok(http.get("/authorize/dict?page=1&size=10&DICT_TEXT=darkred")).json().getIntValue("totalElements") >= 1);
		// The list holds colors, red, blue and darkred; the list under the root below holds only
		// the direct children red and blue.
		assertEquals(4, JSON.parseArray(ok(http.get("/authorize/dict/list/" + type)).body).size());
		assertEquals(2, JSON.parseArray(ok(http.get("/authorize/dict/list/" + type + "/" + root.getString("DICT_ID"))).body).size());
		// tree/{type}: the type's root with its subtree; tree/{type}/{pid}: the nodes below pid
		JSONArray tree = JSON.parseArray(ok(http.get("/authorize/dict/tree/" + type)).body);
		assertEquals(1, tree.size());
		// Tree nodes carry DICT_VALUE as id and DICT_TEXT as text.
		assertEquals("v_colors", tree.getJSONObject(0).getString("id"));
		JSONArray below = JSON.parseArray(ok(http.get("/authorize/dict/tree/" + type + "/" + root.getString("DICT_ID"))).body);
		assertEquals(2, below.size());
		// The first node is red, added before blue, and its children hold darkred.
		assertEquals("darkred", below.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("text"));

		// moving red under blue rewrites the codes of red's subtree; its own descendant is refused as parent
		fails(http.post("/authorize/dict/modify", FORM, "DICT_ID=" + red.getString("DICT_ID") + "&PID=" + dark.getString("DICT_ID") + "&DICT_TEXT=red"), "AUTH-1019");
		// Moves red under blue; red is then re-read because its LEVEL_CODE has changed.
		ok(http.post("/authorize/dict/modify", FORM, "DICT_ID=" + red.getString("DICT_ID") + "&PID=" + blue.getString("DICT_ID") + "&DICT_TEXT=red"));
		red = child(blue.getString("DICT_ID"), "red");
		assertEquals(blue.getString("LEVEL_CODE") + "00000001", red.getString("LEVEL_CODE"));
		assertEquals(red.getString("LEVEL_CODE") + "00000001", child(red.getString("DICT_ID"), "darkred").getString("LEVEL_CODE"));
		// moving an item to the top level gives it the code after the last top-level one
		JSONObject shapes = addDict(null, "shapes");
		// A modify with no PID moves circle to the top level. If shapes holds 00000004, circle
		// gets 00000005; this holds only while shapes is the newest top-level entry.
		ok(http.post("/authorize/dict/modify", FORM, "DICT_ID=" + addDict(shapes.getString("DICT_ID"), "circle").getString("DICT_ID") + "&DICT_TEXT=circle"));
		assertEquals(String.format("%08d", Integer.parseInt(shapes.getString("LEVEL_CODE")) + 1), child("_", "circle").getString("LEVEL_CODE"));

		// removing blue removes its whole subtree
		ok(http.post("/authorize/dict/remove/" + blue.getString("DICT_ID"), FORM, ""));
		// Only colors is left, because red and darkred had moved under blue.
		assertEquals(1, JSON.parseArray(ok(http.get("/authorize/dict/list/" + type)).body).size());

		// a read-only entry is refused
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("UPDATE T_SYS_DICT SET IS_READ_ONLY = 1 WHERE DICT_ID = ?")) {
			ps.setString(1, root.getString("DICT_ID"));
			ps.executeUpdate();
		}
		fails(http.post("/authorize/dict/remove/" + root.getString("DICT_ID"), FORM, ""), "AUTH-1020");
		assertNotNull(child("_", "colors"));
	}

	@Test
	public void jsonBodyReachesTheActionEscaped() throws Exception {
		// The body is sent as JSON: <, >, ' and & come back as entities, so the lookup uses the
		// escaped text.
		ok(http.post("/authorize/dict", "application/json", "{\"DICT_TEXT\":\"<script>alert('x')</script>\",\"DICT_VALUE\":\"a&b\"}"));
		JSONObject d = child("_", "&lt;script&gt;alert(&apos;x&apos;)&lt;/script&gt;");
		assertNotNull(d);
		assertEquals("a&amp;b", d.getString("DICT_VALUE"));
		// a JSON escape of the same markup is escaped too
		ok(http.post("/authorize/dict", "application/json", "{\"DICT_TEXT\":\"\\u003cb\\u003eu\",\"DICT_VALUE\":\"u\"}"));
		assertNotNull(child("_", "&lt;b&gt;u"));
		// a JSON number in exponent form is a number
		ok(http.post("/authorize/dict", "application/json", "{\"DICT_TEXT\":\"exp\",\"DICT_VALUE\":\"e\",\"ORDER_KEY\":1.5E3}"));
		// 1.5E3 is stored as the whole number 1500.
		assertEquals(1500, child("_", "exp").getIntValue("ORDER_KEY"));
	}

	private String listedValue(String key) throws Exception {
		// Reads the published key/value listing, not the paged table, and returns null when the
		// key is absent.
		JSONArray list = JSON.parseArray(ok(http.get("/authorize/param/list")).body);
		for (int i = 0; i < list.size(); i++) {
			if (key.equals(list.getJSONObject(i).getString("key"))) {
				return list.getJSONObject(i).getString("value");
			}
		}
		return null;
	}

	@Test
	public void parametersAreCheckedPublishedAndLoadedAtStart() throws Exception {
		// The rule \d+ matches "8080" but not "80a"; it is URL-encoded because + and \ are not
		// form-safe.
		String rule = "&PARAM_RULE=" + URLEncoder.encode("\\d+", "UTF-8");
		TestHttp.Response r = http.post("/authorize/param", FORM, "PARAM_KEY=sys.test.port&PARAM_VALUE=80a" + rule + "&PARAM_TIP=digits");
		fails(r, "SPV-0001");
		// The error description carries the parameter's PARAM_TIP.
		assertEquals("digits", r.json().getString("errorDesc"));
		// "(" is not a valid regular expression.
		fails(http.post("/authorize/param", FORM, "PARAM_KEY=sys.test.bad&PARAM_VALUE=1&PARAM_RULE=" + URLEncoder.encode("(", "UTF-8")), "AUTH-1021");
		ok(http.post("/authorize/param", FORM, "PARAM_KEY=sys.test.port&PARAM_VALUE=8080" + rule));
		assertEquals("8080", listedValue("sys.test.port"));
		// A second parameter with the same key is refused.
		fails(http.post("/authorize/param", FORM, "PARAM_KEY=sys.test.port&PARAM_VALUE=1"), "AUTH-1015");
		String id = ok(http.get("/authorize/param?page=1&size=10&PARAM_KEY=sys.test.port")).json().getJSONArray("content").getJSONObject(0).getString("PARAM_ID");
		// The stored rule \d+ still applies on modify, so "x" is refused.
		fails(http.post("/authorize/param/modify", FORM, "PARAM_ID=" + id + "&PARAM_VALUE=x"), "SPV-0001");
		ok(http.post("/authorize/param/modify", FORM, "PARAM_ID=" + id + "&PARAM_VALUE=9090&PARAM_KEY=sys.test.other&PARAM_RULE=.*"));
		assertEquals("9090", listedValue("sys.test.port"));
		// the stored key and rule stay
		assertEquals("\\d+", ok(http.get("/authorize/param?page=1&size=10&PARAM_KEY=sys.test.port")).json().getJSONArray("content").getJSONObject(0).getString("PARAM_RULE"));

		// a row that the schema seeds in T_SYS_PARAM is published by SystemParamPlugIn when the program starts
		assertEquals("/", listedValue("aeolus.oauth2.login.success.url"));
	}

	@Test
	public void systemLogShowsLoggedEventsAndTraces() throws Exception {
		// a refused login is logged as an error; a failing query is logged with its exception
		new TestHttp().post("/authorize/authc/account", FORM, "ACCOUNT=nobody_syslog&PASSWORD=x");
		// Creates a parameter whose update can then be made to fail.
		ok(http.post("/authorize/param", FORM, "PARAM_KEY=sys.test.log&PARAM_VALUE=1"));
		String id = ok(http.get("/authorize/param?page=1&size=10&PARAM_KEY=sys.test.log")).json().getJSONArray("content").getJSONObject(0).getString("PARAM_ID");
		// 2001 NUL characters are replaced by '1', giving a value 2001 characters long.
		fails(http.post("/authorize/param/modify", FORM, "PARAM_ID=" + id + "&PARAM_VALUE=" + new String(new char[2001]).replace('\0', '1')), "0012");
		// An unparsable date bound is refused with its own error code.
		fails(http.get("/authorize/syslog?page=1&size=5&MIN_TIMESTMP=not-a-date"), "0026");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONObject page = ok(http.get("/authorize/syslog?page=1&size=200&MIN_TIMESTMP=" + today + "&MAX_TIMESTMP=" + today)).json();
		assertTrue(page.toString(), page.getIntValue("totalElements") > 0);
		// With yesterday as the upper bound, no event may match.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals(0, ok(http.get("/authorize/syslog?page=1&size=5&MAX_TIMESTMP=" + yesterday)).json().getIntValue("totalElements"));
		String loginEvent = null;
		String traced = null;
		JSONArray events = page.getJSONArray("content");
		for (int i = 0; i < events.size(); i++) {
			JSONObject e = events.getJSONObject(i);
			// The refused login's message contains the account name that was tried.
			if (e.getString("FORMATTED_MESSAGE").contains("nobody_syslog")) {
				loginEvent = e.getString("EVENT_ID");
			}
			// The first event with bit value 2 set in REFERENCE_FLAG is the one whose stack trace
			// est is expected to return.
			if (traced == null && (e.getIntValue("REFERENCE_FLAG") & 2) != 0) {
				traced = e.getString("EVENT_ID");
			}
		}
		assertNotNull(events.toString(), loginEvent);
		assertNotNull(events.toString(), traced);
		// %7C is "|", so lines join with "|" and each tab becomes "_", which gives "|_at " and no
		// tab.
		String trace = ok(http.get("/authorize/syslog/est?EVENT_ID=" + traced + "&LINE_SEPARATOR=%7C&TAB_SEPARATOR=_")).json().getString("result");
		assertTrue(trace, trace.contains("Exception") && trace.contains("|_at ") && !trace.contains("\t"));

		ok(http.post("/authorize/syslog/clear", FORM, ""));
		// After clear, est gives an empty result for the old event, and no ERROR rows remain.
		assertEquals("", ok(http.get("/authorize/syslog/est?EVENT_ID=" + traced)).json().getString("result"));
		assertEquals(0, ok(http.get("/authorize/syslog?page=1&size=5&LEVEL_STRING=ERROR")).json().getIntValue("totalElements"));
	}

	@Test
	public void machineInformationAndItsQRCode() throws Exception {
		JSONObject base = ok(http.get("/authorize/machine/base")).json();
		String sn = base.getString("CURRENT_MACHINE_SN_QRCODE");
		// The serial must be exactly 64 uppercase hex characters.
		assertTrue(sn, sn.matches("[0-9A-F]{64}"));
		assertEquals(System.getProperty("java.vm.name"), base.getString("JVM_NAME"));
		assertEquals(System.getProperty("os.name"), base.getString("OS_NAME"));
		assertTrue(base.getString("CURRENT_MACHINE_SN_QRCODE_IMG").startsWith("data:image/jpeg;base64,/9j/"));

		// The path segments set the image's width and height, here 300 by 300.
		TestHttp.Response r = ok(http.get("/authorize/machine/qrcode/300/300"));
		assertEquals("image/jpeg", r.header("Content-Type"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.bytes));
		assertEquals(300, img.getWidth());
		// ZXing decodes the QR code, and its text must equal the serial from the base info.
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText();
		assertEquals(sn, decoded);
	}
}
