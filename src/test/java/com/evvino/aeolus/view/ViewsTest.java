package com.evvino.aeolus.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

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

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		// dictionary rows of type 900: a root and two children (M, F)
		try (Connection c = TestHttp.db()) {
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

	private static TestHttp.Response html(TestHttp http, String path) throws Exception {
		return accept(http, path, "text/html,*/*;q=0.8");
	}

	private static TestHttp.Response accept(TestHttp http, String path, String accept) throws Exception {
		return http.request("GET", path, Collections.singletonMap("Accept", accept), null);
	}

	/** view/** with the theme (cookie), viewx/** without it, res/** for static files. */
	@Test
	public void viewAction() throws Exception {
		TestHttp http = TestHttp.admin();
		TestHttp.Response r = html(http, "/authorize/view/index.html?name=x");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/html"));
		assertTrue(r.body, r.body.contains("theme=/default") && r.body.contains("name=x"));
		assertTrue(r.body, r.body.contains("footer of /WEB-INF/views"));
		// a mobile browser without a theme cookie gets the mobile theme
		Map<String, String> mobile = new HashMap<String, String>();
		mobile.put("Accept", "text/html");
		mobile.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148");
		assertTrue(http.request("GET", "/authorize/view/index.html", mobile, null).body.contains("theme=/mobile<"));

		// a theme without pages of its own falls back to the default theme's page
		assertTrue(http.get("/authorize/setTheme?theme=blue").body.contains("blue"));
		assertEquals("/blue", http.get("/authorize/getTheme").json().getString("theme"));
		assertTrue(html(http, "/authorize/view/index.html").body.contains("theme=/blue"));
		assertTrue(html(http, "/authorize/viewx/default/index.html").body.contains("theme=/blue"));

		// with the Accept headers a browser sends for a script, a stylesheet and an image
		r = accept(new TestHttp(), "/authorize/res/static/js/aeolus.js", "*/*");
		assertEquals(200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/javascript") && r.body.contains("aeolus"));
		// css is rendered by Beetl when it holds ${...}
		assertTrue(accept(http, "/authorize/res/static/css/aeolus.css", "text/css,*/*;q=0.1").body.contains("url(/static/images/aeolus.png)"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/webapp/static/images/aeolus.png")),
				accept(http, "/authorize/res/static/images/aeolus.png", "image/avif,image/webp,image/*,*/*;q=0.8").bytes);
		// a missing image or stylesheet: an empty body, not an error
		r = accept(http, "/authorize/res/static/images/missing.png", "image/avif,image/webp,image/*,*/*;q=0.8");
		assertEquals(r.toString(), 200, r.status);
		assertEquals(0, r.bytes.length);
		r = accept(http, "/authorize/res/static/css/missing.css", "text/css,*/*;q=0.1");
		assertEquals(r.toString(), 200, r.status);
		assertEquals("", r.body);
		// other types and parent segments are refused
		assertTrue(html(http, "/authorize/res/WEB-INF/web.xml").body.contains("VIEW-NO-AUTH"));
		assertTrue(html(http, "/authorize/view/index.html?theme=/default/..").body.contains("VIEW-NO-AUTH"));
	}

	/** A JSP view, and redirects through JspView that stay on this host. */
	@Test
	public void jspView() throws Exception {
		TestHttp http = TestHttp.admin();
		TestHttp.Response r = html(http, "/authorize/viewx/jsp/hello.jsp");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("jsp view: path=, adminPath=/authorize, theme=/default"));
		r = html(http, "/authorize/viewx/redirect:/authorize/view/index.html");
		assertEquals(302, r.status);
		assertEquals(WebAppServer.base() + "/authorize/view/index.html", r.header("Location"));
	}

	/** Tags and functions in a page, with dictionary options from T_SYS_DICT. */
	@Test
	public void tagsAndFunctions() throws Exception {
		String b = html(TestHttp.admin(), "/authorize/view/tags.html?pid=VIEWS_ROOT&type=900").body;
		assertTrue(b, b.contains("<option value=\"M\" >男</option><option value=\"F\"  selected=\"selected\" >女</option></select>"));
		assertTrue(b, b.contains("value=\"M\"  checked=\"checked\" /><span>男</span>"));
		assertTrue(b, b.contains("value=\"F\"  checked=\"checked\" /><span>女</span>"));
		assertTrue(b, b.contains("name=\"sexDict\"><option value=\"M\"") && b.contains("&#22899;</option>"));
		assertTrue(b, b.contains("id=\"combotree\"><select") && b.contains(">男</option>"));
		// static data; radio and checkbox labels carry no stray </option>
		assertTrue(b, b.contains("<option value=\"2\"  selected=\"selected\" >中</option>"));
		assertTrue(b, b.contains("value=\"N\"  checked=\"checked\" />否</div>") && b.contains("/>红<input"));
		assertTrue(b, b.contains("uitype=\"boolean\"") && b.contains("name=\"enabled\""));
		assertTrue(b, b.contains("[0:a][1:b][2:c]") && b.contains("(2)(3)(4)</div>"));
		// with a step, the last round is the last value reached (3), not end - 1
		assertTrue(b, b.contains("<div id=\"foreachStep\">(0:false)(3:true)</div>"));
		assertTrue(b, b.contains(">if-yes</div>") && b.contains(">logic-yes</div>"));
		assertTrue(b, b.contains(">empty-yes</div>") && b.contains(">notEmpty-yes</div>"));
		assertTrue(b, b.contains("&lt;b&gt;x&lt;/b&gt;") && b.contains("<div id=\"include\"><div id=\"footer\">"));
		// an include taken from the classpath leaves the page's own loader to the includes after it
		assertTrue(b, b.matches("(?s).*<div id=\"includeBack\">random=\\s*<div id=\"footer\">.*random=.*id=\"message\">.*"));
		assertTrue(b, b.matches("(?s).*<div id=\"uuid\">[0-9A-F]{32}</div>.*"));
		assertTrue(b, b.contains("&lt;a &amp; &quot;b&quot;&gt;") && b.contains("YWVvbHVz|aeolus"));
		assertTrue(b, b.contains("<div id=\"config\">default</div>") && b.contains("{\"k\":\"v\"}"));
		assertTrue(b, b.contains("7|[\"a\",\"b\",\"c\"]"));
		assertTrue(b, b.contains("<div id=\"dao\">2</div>") && b.contains("<div id=\"sqlDao\">2</div>") && b.contains("<div id=\"tableDao\">2</div>"));
		assertTrue(b, b.contains("[/WEB-INF/views]") && b.contains("sum=3") && b.contains("true|true"));
	}

	private static Record<String, Object> record(Object... kv) {
		Record<String, Object> r = new RecordImpl();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	/**
	 * Validator with the rules of validator/config/sysdict.xml (a global of that file and a
	 * QueryRepeat against T_SYS_DICT), and EasyValidator with an .xls model.
	 */
	@Test
	public void validators() throws Exception {
		Validator v = new Validator();
		v.validateRule("sysDict", record("DICT_TEXT", "新", "DICT_TYPE", 900, "DICT_VALUE", "U"));
		assertTrue(v.show(), v.isvalid());
		v = new Validator();
		v.validateRule("sysDict", record("DICT_TEXT", "", "DICT_TYPE", 900, "DICT_VALUE", "M"));
		assertEquals("字典名称不能为空<br>字典值【M】已经存在<br>", v.show());
		v = new Validator();
		v.validateRule("sysDict", record("DICT_TEXT", "x", "DICT_TYPE", 900, "DICT_VALUE", "$123456789012345678901"));
		assertEquals("字典值长度必须在1到20个字符之间<br>", v.show());

		// the model: title, name, related name, component type, data type, ext, required, ext2, ext3, dictionary
		File xls = File.createTempFile("views", ".xls");
		xls.deleteOnExit();
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet sheet = wb.createSheet("PERSON", 0);
		String[][] rows = { { "标题", "名称", "关联", "组件类型", "数据类型", "扩展", "必填", "扩展2", "扩展3", "字典" },
				{ "姓名", "name", "", "字符型", "C..4", "", "是", "", "", "" },
				{ "年龄", "age", "", "数值型", "N..3", "", "", "", "", "" },
				{ "身高", "height", "", "数值型", "N5,2", "", "", "", "", "" },
				{ "生日", "birth", "", "日期型", "yyyy-MM-dd", "", "", "", "", "" },
				{ "性别", "sex", "", "字符型", "C1", "参考性别", "", "", "", "900" } };
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length; col++) {
				sheet.addCell(new Label(col, row, rows[row][col]));
			}
		}
		wb.write();
		wb.close();
		Validator ok = EasyValidator.checkByExcel(xls.getPath(), record("NAME", "张三", "AGE", "30", "HEIGHT", "175.5", "BIRTH", "2000-02-29", "SEX", "F"));
		assertTrue(ok.show(), ok.isvalid());
		Validator bad = EasyValidator.checkByExcel(xls.getPath(), record("NAME", "", "AGE", "1234", "HEIGHT", "1.234", "BIRTH", "2001-02-29", "SEX", "X"));
		assertEquals("【姓名】【NAME】必须填写;【年龄】【AGE】只能输入整数且最大长度为3;【身高】【HEIGHT】只能输入数字且长度最长5,最多2位小数;"
				+ "【生日】【BIRTH】时间格式不对[yyyy-MM-dd];【性别】【SEX】系统查找不到字典值;", bad.show("", ";"));
	}

	/** ValidatorForm builds OGNL rules from a form's field types. */
	@Test
	public void validatorForm() throws Exception {
		DyForm form = new DyForm();
		form.setId("/views/person.html");
		form.addField(field("F1", "NAME", "姓名", java.sql.Types.VARCHAR, "4"));
		form.addField(field("F2", "AGE", "年龄", java.sql.Types.INTEGER, null));
		form.addField(field("F3", "BIRTH", "生日", java.sql.Types.DATE, null));
		ValidatorForm ok = new ValidatorForm(form, record("F1", "张三", "F2", "-12.5", "F3", "2024-02-10 08:30"));
		assertTrue(ok.show(), ok.isvalid());
		ValidatorForm bad = new ValidatorForm(form, record("F1", "abcde", "F2", "1e3", "F3", "2024/02/10"));
		assertEquals("【姓名】输入内容长度必须在4个以内;【年龄】请输入合法的数字;【生日】请输入合法的日期;", bad.show("", ";"));
	}

	private static DyFormField field(String id, String name, String title, int sqltype, String length) {
		DyFormField f = new DyFormField();
		f.setId(id);
		f.setName(name);
		f.setTitle(title);
		f.setSqltype(sqltype);
		f.setDatalength(length);
		return f;
	}

	/** TextViewConverter renders a view as text/plain; XmlConverter reads an XML body into parameters. */
	@Test
	public void textAndXmlConverters() throws Exception {
		TestHttp http = TestHttp.admin();
		TestHttp.Response r = http.request("GET", "/authorize/view/index.html?name=t", Collections.singletonMap("Accept", "text/plain"), null);
		assertEquals(200, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/plain"));
		assertTrue(r.body, r.body.contains("<p id=\"name\">name=t</p>"));
		r = http.post("/authorize/setTheme", "text/xml", "<root><theme>green</theme></root>");
		assertTrue(r.body, r.body.contains("green成功"));
		assertEquals("/green", http.get("/authorize/getTheme").json().getString("theme"));
		// element text is taken as sent, words such as PUBLIC included
		r = http.post("/authorize/setTheme", "text/xml", "<root><theme>PUBLIC</theme></root>");
		assertTrue(r.body, r.body.contains("PUBLIC成功"));
	}
}
