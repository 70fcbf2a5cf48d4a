/*
 * Drives the dynamic form feature through the running program's HTTP endpoints as an admin user.
 * The test methods run in name order, and each builds on the files and rows of the one before.
 * First the designer writes pages, saves a two-table form as XML and generated HTML, and copies it
 * to add and edit forms. The generated forms are then used through /dyform, /dy and /dytest to
 * insert, search, edit, build a tree and delete. Last comes a page that calls the DAOs from its
 * template, plus direct calls to TableDaoImpl, DySelectBuilder and the query metadata. Files
 * written under the web root are deleted once all tests finish.
 */
package com.evvino.aeolus.dyform;

import static com.evvino.aeolus.test.TestHttp.FORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.dao.data.PageRequest;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.database.IntrospectedColumn;
import com.evvino.aeolus.dyform.dao.TableCacheUtils;
import com.evvino.aeolus.dyform.dao.TableDaoImpl;
import com.evvino.aeolus.dyform.sqlBuilder.DyCondition;
import com.evvino.aeolus.dyform.sqlBuilder.DySelectBuilder;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * Dynamic forms against the running program: the designer builds a form over T_DYFORM_TEST and its
 * one-to-one table T_DYFORM_TEST_EXT (files under the web root, removed afterwards), then the form
 * runtimes /dyform and /dy, /dytest, the resource view and the DAOs as template functions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DyFormTest {

	/**
	 * The Accept header that page() sends with each GET for an HTML view.
	 */
	private static final Map<String, String> HTML = Collections.singletonMap("Accept", "text/html,*/*;q=0.8");

	/**
	 * The form id is the view path of the list page; its add and edit siblings sit in the same
	 * folder.
	 */
	private static final String FORMID = "/default/dyformtest/list.html";

	private static final File VIEW_DIR = new File(WebAppServer.WEBAPP, "WEB-INF/views/default/dyformtest");

	private static final File XML_DIR = new File(WebAppServer.WEBAPP, "WEB-INF/xml/default/dyformtest");

	/**
	 * One admin client, created once in start() and shared by every test.
	 */
	private static TestHttp http;

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		http = TestHttp.admin();
	}

	@AfterClass
	public static void clean() throws Exception {
		// Both folders hold only what these tests generate, so each is deleted whole.
		FileUtils.deleteDirectory(VIEW_DIR);
		FileUtils.deleteDirectory(XML_DIR);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static TestHttp.Response page(String path) throws Exception {
		TestHttp.Response r = http.request("GET", path, HTML, null);
		// The response body is the assertion message, so a failed request shows what the server
		// answered.
		assertEquals(r.body, 200, r.status);
		return r;
	}

	private static TestHttp.Response post(String path, String body) throws Exception {
		TestHttp.Response r = http.post(path, FORM, body);
		assertEquals(r.body, 200, r.status);
		return r;
	}

	/**
	 * Counts rows on a separate JDBC connection. The SQL must have exactly one parameter, the id,
	 * and return one row.
	 */
	private static int count(String sql, String id) throws Exception {
		try (Connection c = TestHttp.db(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Two child forms: the main table keyed on ID, and the ext table joined one-to-one on
	 * T_DYFORM_TEST.ID with field prefix E_. The ext table is given in lower case and parsed back
	 * in upper case. Its title "R&D" checks that an ampersand survives the XML round trip.
	 */
	private static final String SUBFORM = "[{\"id\":\"main\",\"table\":\"T_DYFORM_TEST\",\"fieldprefix\":\"\",\"type\":\"mode2\",\"title\":\"主表\",\"join\":false,\"formshow\":true,\"pkcolumn\":\"ID\",\"joincolumn\":\"\",\"relationship\":\"one-to-one\",\"columns\":[]},"
			+ "{\"id\":\"ext\",\"table\":\"t_dyform_test_ext\",\"fieldprefix\":\"E_\",\"type\":\"mode2\",\"title\":\"R&D\",\"join\":true,\"formshow\":true,\"pkcolumn\":\"ID\",\"joincolumn\":\"T_DYFORM_TEST.ID\",\"relationship\":\"one-to-one\",\"columns\":[]}]";

	/** The designer writes a page, designs a form over two tables, generates and copies it. */
	@Test
	public void a_designer() throws Exception {
		String views = new File(WebAppServer.WEBAPP, "WEB-INF/views").getAbsolutePath();
		assertTrue(page("/authorize/dyform/design/index").body.contains("treeData"));
		JSONArray tree = JSONArray.parseArray(http.get("/authorize/dyform/design/treeData").body);
		// The first tree node's id is the absolute path of the views/default folder.
		assertEquals(views + File.separator + "default", tree.getJSONObject(0).getString("id"));
		assertTrue(page("/authorize/dyform/design/add?path=" + enc(VIEW_DIR.getAbsolutePath())).body.contains(VIEW_DIR.getAbsolutePath()));
		// the right frame first opens list with no id, and its link add with no path
		assertTrue(page("/authorize/dyform/design/list").body.contains("/dyform/design/add?path=\">") && page("/authorize/dyform/design/add").body.contains("size=\"80\" value=\"\">"));
		// a new page file (HTML-unescaped), then an edit of a non-form file and an update
		assertEquals("操作成功!", post("/authorize/dyform/design/save", "path=" + enc(VIEW_DIR.getAbsolutePath()) + "&name=list.html&data="
				+ enc("&lt;html&gt;&lt;body&gt;&lt;h1&gt;T&lt;/h1&gt;&lt;table class=\"sztable\"&gt;&lt;/table&gt;&lt;/body&gt;&lt;/html&gt;")).json().getString("tip"));
		assertEquals("<html><body><h1>T</h1><table class=\"sztable\"></table></body></html>", FileUtils.readFileToString(new File(VIEW_DIR, "list.html"), "UTF-8"));
		// note.txt is a plain file: it is saved, shown in the edit textarea, updated, listed and
		// deleted, and after that it no longer exists.
		assertEquals("操作成功!", post("/authorize/dyform/design/save", "path=" + enc(VIEW_DIR.getAbsolutePath()) + "&name=note.txt&data=a").json().getString("tip"));
		String note = new File(VIEW_DIR, "note.txt").getAbsolutePath();
		assertTrue(page("/authorize/dyform/design/edit?id=" + enc(note)).body.contains(">a</textarea>"));
		assertEquals("操作成功!", post("/authorize/dyform/design/update", "id=" + enc(note) + "&data=b").json().getString("tip"));
		assertEquals("b", FileUtils.readFileToString(new File(note), "UTF-8"));
		assertTrue(page("/authorize/dyform/design/list?id=" + enc(VIEW_DIR.getAbsolutePath())).body.contains("note.txt"));
		assertEquals("操作成功!", post("/authorize/dyform/design/deleteSingle", "id=" + enc(note)).json().getString("tip"));
		assertFalse(new File(note).exists());

		// first save (a JSON body): the form, its two tables and fields; there is no XML yet, so no page is generated
		String[] props = { "id", "name", "table", "fieldprefix", "pk", "title", "uitype", "querytype", "listshow", "show", "row", "col", "datatype" };
		String[][] fields = { { "ID", "ID", "T_DYFORM_TEST", "", "true", "主键", "hidden", "noquery", "false", "false", "0", "0", "character varying(32)" },
				{ "NAME", "NAME", "T_DYFORM_TEST", "", "false", "名称", "text", "fuzzyQuery", "true", "true", "1", "1", "character varying(50)" },
				{ "CODE", "CODE", "T_DYFORM_TEST", "", "false", "编码", "text", "equal", "true", "true", "1", "2", "character varying(20)" },
				{ "PARENT_ID", "PARENT_ID", "T_DYFORM_TEST", "", "false", "上级", "text", "noquery", "false", "true", "2", "1", "character varying(32)" },
				{ "AGE", "AGE", "T_DYFORM_TEST", "", "false", "年龄", "text", "noquery", "false", "true", "3", "1", "integer" },
				{ "CREATE_DATE", "CREATE_DATE", "T_DYFORM_TEST", "", "false", "创建时间", "hidden", "noquery", "false", "false", "0", "0", "timestamp" },
				{ "E_ID", "ID", "T_DYFORM_TEST_EXT", "E_", "true", "扩展主键", "hidden", "noquery", "false", "false", "0", "0", "character varying(32)" },
				{ "E_DETAIL", "DETAIL", "T_DYFORM_TEST_EXT", "E_", "false", "说明", "textarea", "noquery", "true", "true", "2", "2", "character varying(100)" } };
		JSONObject json = JSONObject.parseObject("{\"name\":\"测试表单\",\"code\":\"T1\",\"default_id\":\"ID\",\"type\":\"list.html\",\"content\":\"\",\"designmode\":\"0\"}");
		json.put("id", FORMID);
		json.put("subform", SUBFORM);
		// The content holds an old formGrid table and a script. The second save must replace the
		// grid and keep the heading and the script.
		StringBuilder form = new StringBuilder("id=" + enc(FORMID) + "&name=" + enc("测试表单") + "&code=T1&default_id=ID&type=list.html&designmode=0&subform=" + enc(SUBFORM)
				+ "&content=" + enc("<html><body><h1>T</h1><table id=\"formGrid\"><tr><th>old</th></tr></table><script>load();</script></body></html>"));
		for (int i = 0; i < props.length; i++) {
			JSONArray values = new JSONArray();
			for (String[] f : fields) {
				values.add(f[i]);
				form.append('&').append(enc(props[i] + "[]")).append('=').append(enc(f[i]));
			}
			json.put(props[i] + "[]", values);
		}
		// This first save must write list.xml.
		TestHttp.Response r = http.post("/authorize/dyform/design/saveform", "application/json", json.toJSONString());
		assertEquals("操作成功!", r.json().getString("tip"));
		assertTrue(new File(XML_DIR, "list.xml").exists());
		// the form is edited with the columns of both tables (those not laid out listed apart)
		String edit = page("/authorize/dyform/design/edit?id=" + enc(new File(VIEW_DIR, "list.html").getAbsolutePath())).body;
		// The edit page must list fields from both tables, and also name the ext table's ID as a
		// field with no layout.
		assertTrue(edit, edit.contains("name=\"id[]\" value=\"E_DETAIL\"") && edit.contains("name=\"id[]\" value=\"AGE\"") && edit.contains("T_DYFORM_TEST_EXT 未布局字段：ID <"));

		// second save (a form body): the XML exists, so the page is generated and its grid merged into the given page
		assertEquals("操作成功!", post("/authorize/dyform/design/saveform", form.toString()).json().getString("tip"));
		String html = FileUtils.readFileToString(new File(VIEW_DIR, "list.html"), "UTF-8");
		// After the merge, the old header is gone, the ext column E_DETAIL appears, and the
		// surrounding heading and load() call remain.
		assertTrue(html, html.contains("<h1>T</h1>") && html.contains("<th data-field=\"E_DETAIL\">说明</th>") && !html.contains("old") && html.contains("load();"));
		// the search inputs are inside #formGrid, which the merge regenerates
		assertTrue(html, html.contains("<input type=\"text\" name=\"NAME\">"));
		DyForm dyform = DyFormHelper.parseForm(FileUtils.readFileToString(new File(XML_DIR, "list.xml"), "UTF-8"));
		assertEquals("测试表单", dyform.getName());
		// All eight fields from both tables are stored. E_DETAIL keeps FORMID as its form id and
		// row 2 from its layout.
		assertEquals(8, dyform.getFields().size());
		assertEquals(FORMID, dyform.getField("E_DETAIL").getFormid());
		assertEquals(2, dyform.getField("E_DETAIL").getRow());
		assertEquals("T_DYFORM_TEST_EXT", dyform.getChildForms().get(1).getTable());
		assertEquals("R&D", dyform.getChildForms().get(1).getTitle());
		// The main key ID gets the "uuid" operation, which matches the 32-character IDs that
		// b_runtime checks.
		assertEquals("uuid", dyform.getChildForms().get(0).getField("ID").getOpe());

		// copies to the add and edit siblings, generating their pages from dy/add.html and dy/edit.html
		assertEquals("操作成功!", post("/authorize/dyform/design/copyForm", "sourceformid=" + enc(FORMID) + "&designmode=1&isbuild=1").json().getString("tip"));
		assertTrue(new File(XML_DIR, "add.xml").exists() && new File(XML_DIR, "edit.xml").exists());
		String add = FileUtils.readFileToString(new File(VIEW_DIR, "add.html"), "UTF-8");
		assertTrue(add, add.contains("<textarea name=\"E_DETAIL\" xy=\"2,2\"></textarea>") && add.contains("/dyform/save/default/dyformtest/add.html"));
		assertTrue(FileUtils.readFileToString(new File(VIEW_DIR, "edit.html"), "UTF-8").contains("${df.E_DETAIL!}"));
		// copied back with designmode 1, the list page is the whole template: its script reads H2's upper-case alias
		assertEquals("操作成功!", post("/authorize/dyform/design/copyForm", "sourceformid=" + enc("/default/dyformtest/edit.html") + "&designmode=1&isbuild=1").json().getString("tip"));
		assertTrue(FileUtils.readFileToString(new File(VIEW_DIR, "list.html"), "UTF-8").contains("row[f.toUpperCase()]"));

		// a uitype without its own page falls back to ui/component.html
		String ui = page("/authorize/dyform/design/loadUiDesignPage?uitype=email&title=abc").body;
		assertTrue(ui, ui.contains("<option value=\"email\" selected>") && ui.contains("name=\"title\" value=\"abc\""));
	}

	/** The form runtime /dyform over the two tables. */
	@Test
	public void b_runtime() throws Exception {
		assertTrue(page("/authorize/dyform/list" + FORMID).body.contains("<th data-field=\"NAME\">名称</th>"));
		assertTrue(page("/authorize/dyform/add/default/dyformtest/add.html").body.contains("<input type=\"text\" name=\"CODE\" value=\"\""));
		// Empty PARENT_ID, AGE and CREATE_DATE values are accepted by the save.
		JSONObject saved = post("/authorize/dyform/save/default/dyformtest/add.html", "NAME=" + enc("张三") + "&CODE=Z1&PARENT_ID=&AGE=&CREATE_DATE=&E_DETAIL=" + enc("详细")).json();
		assertTrue(saved.getBooleanValue("success"));
		post("/authorize/dyform/save/default/dyformtest/add.html", "NAME=" + enc("李四") + "&CODE=L1&PARENT_ID=&E_DETAIL=x");
		// fuzzy search on NAME (a <bind> LIKE pattern), equal search on CODE
		JSONObject data = post("/authorize/dyform/data" + FORMID, "page=1&size=10&NAME=" + enc("三")).json();
		assertEquals(1, data.getIntValue("totalElements"));
		JSONObject row = data.getJSONArray("content").getJSONObject(0);
		String id = row.getString("ID");
		assertEquals(32, id.length());
		// The joined row is stored under the same key as the main row.
		assertEquals(id, row.getString("E_ID"));
		assertEquals("详细", row.getString("E_DETAIL"));
		// CODE uses an equal query, so "Z" does not match "Z1".
		assertEquals(0, post("/authorize/dyform/data" + FORMID, "page=1&size=10&CODE=Z").json().getIntValue("totalElements"));
		// edit shows the row and its joined row; update writes both ("" for its NULL date)
		String edit = page("/authorize/dyform/edit/default/dyformtest/edit.html?id=" + id).body;
		assertTrue(edit, edit.contains("value=\"张三\"") && edit.contains(">详细</textarea>"));
		assertTrue(post("/authorize/dyform/update/default/dyformtest/edit.html", "ID=" + id + "&NAME=" + enc("张三丰") + "&CODE=Z1&CREATE_DATE=&E_DETAIL=" + enc("改")).json().getBooleanValue("success"));
		row = post("/authorize/dyform/data" + FORMID, "page=1&size=10&CODE=Z1").json().getJSONArray("content").getJSONObject(0);
		assertEquals("张三丰", row.getString("NAME"));
		assertEquals("改", row.getString("E_DETAIL"));
		// tree: the roots (PARENT_ID ''), one with a child
		post("/authorize/dyform/save/default/dyformtest/add.html", "NAME=child&CODE=C1&PARENT_ID=" + id + "&E_DETAIL=c");
		JSONArray tree = JSONArray.parseArray(post("/authorize/dyform/tree" + FORMID, "").body);
		// Only rows whose PARENT_ID is empty are roots: the edited row and the second row. The
		// child lies under the first, so only that node is a parent.
		assertEquals(tree.toJSONString(), 2, tree.size());
		for (int i = 0; i < tree.size(); i++) {
			JSONObject node = tree.getJSONObject(i);
			assertEquals(id.equals(node.getString("id")), node.getBooleanValue("isParent"));
		}
		// delete removes the row and its joined row
		assertTrue(post("/authorize/dyform/delete" + FORMID, "ids=" + id).json().getBooleanValue("success"));
		assertEquals(0, count("SELECT COUNT(*) FROM T_DYFORM_TEST_EXT WHERE ID = ?", id));
		// Deleting the same id again reports failure, since the row is already gone.
		assertFalse(post("/authorize/dyform/delete" + FORMID, "ids=" + id).json().getBooleanValue("success"));
	}

	/** /dy on the designed form and /dytest on T_DYFORM_TEST. */
	@Test
	public void c_dynamicFormAndDytest() throws Exception {
		String dy = "/authorize/dy/default/dyformtest/list.html";
		assertTrue(page(dy + "/listInit").body.contains("<th data-field=\"CODE\">编码</th>"));
		assertTrue(page(dy + "/addInit").body.contains("name=\"E_DETAIL\""));
		post(dy + "/add", "NAME=dy&CODE=DY1&PARENT_ID=&E_DETAIL=d");
		JSONObject row = post(dy + "/loadPage", "page=1&size=10&CODE=DY1").json().getJSONArray("content").getJSONObject(0);
		String id = row.getString("ID");
		assertEquals("d", row.getString("E_DETAIL"));
		post(dy + "/modify", "ID=" + id + "&NAME=dy2&CODE=DY1&E_DETAIL=d2");
		assertEquals("d2", post(dy + "/loadPage", "page=1&size=10&CODE=DY1").json().getJSONArray("content").getJSONObject(0).getString("E_DETAIL"));
		// a value longer than the column is refused, and nothing of the form is saved
		assertNotEquals(200, http.post(dy + "/add", FORM, "NAME=" + enc(new String(new char[60]).replace('\0', 'x')) + "&CODE=DY2&E_DETAIL=e").status);
		assertEquals(0, post(dy + "/loadPage", "page=1&size=10&CODE=DY2").json().getIntValue("totalElements"));
		post(dy + "/remove", "ids=" + id);
		// Removing through /dy also deletes the joined ext row.
		assertEquals(0, count("SELECT COUNT(*) FROM T_DYFORM_TEST_EXT WHERE ID = ?", id));

		assertTrue(page("/authorize/dytest/listInit").body.contains("<h3>动态表单测试</h3>"));
		assertTrue(page("/authorize/dytest/addInit").body.contains("data-action=\"add\""));
		post("/authorize/dytest/add", "NAME=t1&CODE=DT1&AGE=3");
		JSONObject test = post("/authorize/dytest/loadPage", "page=1&size=10&CODE=DT1").json().getJSONArray("content").getJSONObject(0);
		assertEquals(32, test.getString("ID").length());
		assertTrue(page("/authorize/dytest/editInit?ID=" + test.getString("ID")).body.contains("value=\"" + test.getString("ID") + "\""));
		post("/authorize/dytest/modify", "ID=" + test.getString("ID") + "&NAME=t2&CODE=DT1&AGE=4");
		assertEquals(4, post("/authorize/dytest/loadPage", "page=1&size=10&CODE=DT1").json().getJSONArray("content").getJSONObject(0).getIntValue("AGE"));
		// A 21-character CODE is longer than its 20-character column.
		assertNotEquals(200, http.post("/authorize/dytest/add", FORM, "NAME=t3&CODE=" + new String(new char[21]).replace('\0', 'c')).status);
		// The trailing comma in ids still removes the row.
		post("/authorize/dytest/remove", "ids=" + test.getString("ID") + ",");
		assertEquals(0, post("/authorize/dytest/loadPage", "page=1&size=10&CODE=DT1").json().getIntValue("totalElements"));
	}

	/** A view rendered by /dyform/resource/static, here a page using the DAOs as template functions. */
	@Test
	public void d_resourceAndDaos() throws Exception {
		String b = page("/authorize/dyform/resource/static?file=/dyformtest/daos.html").body;
		// Each expected "name=value" line must appear in the rendered page; the values come from
		// the template's DAO calls.
		for (String line : new String[] { "insert=1,1,1", "update=1", "get=dao1", "count=2", "list=DAOTEST2", "sqlUpdate=1", "sqlGet=6", "jdbc=dao1", "proc=0", "delete=2", "left=1" }) {
			assertTrue(b, b.contains(line));
		}
		// A path that steps up with ".." is refused with status 500.
		assertEquals(500, http.request("GET", "/authorize/dyform/resource/static?file=/default/../dyformtest/daos.html", HTML, null).status);

		// TableDaoImpl.page and the JDBC metadata of a query, on the running program's database
		try {
			// The page lists T_DYFORM_TEST and expects exactly one row with ID DAOTEST2, the ID
			// the rendered page printed on its list line.
			assertEquals(1, TableDaoImpl.getInstance().page("T_DYFORM_TEST", new PageRequest(0, 10), new RecordImpl<String, Object>()).getContent().stream()
					.filter(rec -> "DAOTEST2".equals(rec.get("ID"))).count());
			// a query type set through setWhere
			DySelectBuilder byPrefix = new DySelectBuilder(TableCacheUtils.getInstance().getDyForm("T_DYFORM_TEST"), new RecordImpl<String, Object>().setColumn("NAME", "da"));
			// setWhere overrides the query type of NAME so that "da" matches as a prefix.
			byPrefix.setWhere("NAME", DyCondition.prefixQuery);
			assertEquals("DAOTEST2", byPrefix.list().get(0).getString("ID"));
			List<IntrospectedColumn> columns = DyFormUtils.getInstance().getMetaData("SELECT ID, NAME FROM T_DYFORM_TEST");
			// ID is the key and not nullable. NAME is nullable and reports the same datatype as
			// the one given in the designer.
			assertFalse(columns.get(0).isNullable());
			assertTrue(columns.get(1).isNullable());
			assertEquals("character varying(50)", columns.get(1).getDatatype());
		} finally {
			// These direct calls run on this thread's MyBatis session, which is closed whether or
			// not the assertions pass.
			MybatisSqlSessionContext.closeSession();
		}
	}
}
