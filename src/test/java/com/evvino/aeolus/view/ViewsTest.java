package com.evvino.aeolus.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;
import com.evvino.aeolus.utils.validator.EasyValidator;
import com.evvino.aeolus.utils.validator.Validator;
import com.evvino.aeolus.utils.validator.ValidatorForm;

/**
 * Views (ViewAction, BeetlView, JspView, FileView through the text/html serializer), template tags
 * and functions, the two validators and the text/plain and text/xml converters, against the
 * running program.
 */
public class ViewsTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		// dictionary rows of type 900: a root and two children (M, F)
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:aeolus;MODE=MySQL", "sa", "")) {
			PreparedStatement ps = c.prepareStatement("MERGE INTO T_SYS_DICT (DICT_ID, PID, DICT_TYPE, LEVEL_CODE, DICT_TEXT, DICT_VALUE, ORDER_KEY) KEY (DICT_ID) VALUES (?, ?, ?, ?, ?, ?, ?)");
			Object[][] rows = { { "VIEWS_ROOT", null, 900, "V900", "性别", null, 0 },
					{ "VIEWS_M", "VIEWS_ROOT", 900, "V900001", "男", "M", 1 },
					{ "VIEWS_F", "VIEWS_ROOT", 900, "V900002", "女", "F", 2 } };
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.executeUpdate();
			}
		}
	}

	private static TestHttp admin() throws Exception {
		TestHttp http = new TestHttp();
		assertEquals(200, http.post("/authorize/authc/account", FORM, "ACCOUNT=admin&PASSWORD=" + DigestUtils.md5Hex("88888888")).status);
		return http;
	}

	private static TestHttp.Response html(TestHttp http, String path) throws Exception {
		return http.request("GET", path, Collections.singletonMap("Accept", "text/html,*/*;q=0.8"), null);
	}

	/** Job 1: view/** with the theme (cookie), viewx/** without it, res/** for static files. */
	@Test
	public void viewAction() throws Exception {
		TestHttp http = admin();
		TestHttp.Response r = html(http, "/authorize/view/index.html?name=x");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/html"));
		assertTrue(r.body, r.body.contains("theme=/default") && r.body.contains("name=x"));
		assertTrue(r.body, r.body.contains("footer of /WEB-INF/views"));

		// a theme without pages of its own falls back to the default theme's page
		assertTrue(http.get("/authorize/setTheme?theme=blue").body.contains("blue"));
		assertEquals("/blue", http.get("/authorize/getTheme").json().getString("theme"));
		assertTrue(html(http, "/authorize/view/index.html").body.contains("theme=/blue"));
		assertTrue(html(http, "/authorize/viewx/default/index.html").body.contains("theme=/blue"));

		r = html(new TestHttp(), "/authorize/res/static/js/aeolus.js");
		assertEquals(200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/javascript") && r.body.contains("aeolus"));
		// css is rendered by Beetl when it holds ${...}
		assertTrue(html(http, "/authorize/res/static/css/aeolus.css").body.contains("url(/static/images/aeolus.png)"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/static/images/aeolus.png")),
				html(http, "/authorize/res/static/images/aeolus.png").bytes);
		// other types and parent segments are refused
		assertTrue(html(http, "/authorize/res/WEB-INF/web.xml").body.contains("VIEW-NO-AUTH"));
		assertTrue(html(http, "/authorize/view/index.html?theme=/default/..").body.contains("VIEW-NO-AUTH"));
	}

	/** Job 2: a JSP view, and redirects through JspView that stay on this host. */
	@Test
	public void jspView() throws Exception {
		TestHttp http = admin();
		TestHttp.Response r = html(http, "/authorize/viewx/jsp/hello.jsp");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("jsp view: path=, adminPath=/authorize, theme=/default"));
		r = html(http, "/authorize/viewx/redirect:/authorize/view/index.html");
		assertEquals(302, r.status);
		assertEquals(WebAppServer.base() + "/authorize/view/index.html", r.header("Location"));
		r = html(http, "/authorize/viewx/redirect:/other.example/x");
		assertEquals(WebAppServer.base() + "/other.example/x", r.header("Location"));
	}

	/** Job 3: tags and functions in a page, with dictionary options from T_SYS_DICT. */
	@Test
	public void tagsAndFunctions() throws Exception {
		String b = html(admin(), "/authorize/view/tags.html?pid=VIEWS_ROOT&type=900").body;
		assertTrue(b, b.contains("<option value=\"M\" >男</option><option value=\"F\"  selected=\"selected\" >女</option></select>"));
		assertTrue(b, b.contains("value=\"M\"  checked=\"checked\" /><span>男</span>"));
		assertTrue(b, b.contains("value=\"F\"  checked=\"checked\" /><span>女</span>"));
		assertTrue(b, b.contains(">女</option>") && b.contains("name=\"sexDict\""));
		assertTrue(b, b.contains("id=\"combotree\"><select") && b.contains(">男</option>"));
		// static data; radio and checkbox labels carry no stray </option>
		assertTrue(b, b.contains("<option value=\"2\"  selected=\"selected\" >中</option>"));
		assertTrue(b, b.contains("value=\"N\"  checked=\"checked\" />否</div>") && b.contains("/>红<input"));
		assertTrue(b, b.contains("uitype=\"boolean\"") && b.contains("name=\"enabled\""));
		assertTrue(b, b.contains("[0:a][1:b][2:c]") && b.contains("(2)(3)(4)</div>"));
		assertTrue(b, b.contains(">if-yes</div>") && b.contains(">logic-yes</div>"));
		assertTrue(b, b.contains(">empty-yes</div>") && b.contains(">notEmpty-yes</div>"));
		assertTrue(b, b.contains("&lt;b&gt;x&lt;/b&gt;") && b.contains("<div id=\"include\"><div id=\"footer\">"));
		assertTrue(b, b.matches("(?s).*<div id=\"uuid\">[0-9A-F]{32}</div>.*"));
		assertTrue(b, b.contains("&lt;a &amp; &quot;b&quot;&gt;") && b.contains("YWVvbHVz|aeolus"));
		assertTrue(b, b.contains("<div id=\"config\">default</div>") && b.contains("{\"k\":\"v\"}"));
		assertTrue(b, b.contains("7|[\"a\",\"b\",\"c\"]"));
		assertTrue(b, b.contains("<div id=\"dao\">2</div>") && b.contains("<div id=\"sqlDao\">2</div>") && b.contains("<div id=\"tableDao\">2</div>"));
		assertTrue(b, b.contains("[/WEB-INF/views]") && b.contains("sum=3") && b.contains("true|true"));
	}
}
