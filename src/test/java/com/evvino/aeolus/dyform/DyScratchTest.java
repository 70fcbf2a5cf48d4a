package com.evvino.aeolus.dyform;

import java.io.File;
import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

public class DyScratchTest {
	private static final String FORM = "application/x-www-form-urlencoded";

	static void p(String label, TestHttp.Response r) {
		String b = r.body == null ? "" : r.body;
		System.out.println("=== " + label + " -> " + r.status + " " + r.header("Content-Type") + "\n" + (b.length() > 6000 ? b.substring(0, 6000) : b));
	}

	static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void scratch() throws Exception {
		WebAppServer.base();
		TestHttp http = new TestHttp();
		p("login", http.post("/authorize/authc/account", FORM, "ACCOUNT=admin&PASSWORD=" + DigestUtils.md5Hex("88888888")));
		java.util.Map<String, String> h = Collections.singletonMap("Accept", "text/html,*/*;q=0.8");
		String dir = new File("src/main/webapp/WEB-INF/views/default/dytmp").getAbsolutePath();
		p("save", http.post("/authorize/dyform/design/save", FORM, "path=" + enc(dir) + "&name=list.html&data=" + enc("<html><body><h1>T</h1><table class=\"sztable\"></table></body></html>")));
		p("edit1", http.request("GET", "/authorize/dyform/design/edit?id=" + enc(dir + "/list.html"), h, null));
		String sub = "[{\"id\":\"main\",\"table\":\"T_DYFORM_TEST\",\"fieldprefix\":\"\",\"type\":\"mode2\",\"title\":\"主表\",\"join\":false,\"formshow\":true,\"pkcolumn\":\"ID\",\"joincolumn\":\"\",\"relationship\":\"one-to-one\",\"columns\":[]},"
				+ "{\"id\":\"ext\",\"table\":\"T_DYFORM_TEST_EXT\",\"fieldprefix\":\"E_\",\"type\":\"mode2\",\"title\":\"扩展\",\"join\":true,\"formshow\":true,\"pkcolumn\":\"ID\",\"joincolumn\":\"T_DYFORM_TEST.ID\",\"relationship\":\"one-to-one\",\"columns\":[]}]";
		p("saveform1", http.post("/authorize/dyform/design/saveform", FORM, "id=" + enc("/default/dytmp/list.html") + "&name=" + enc("测试表单") + "&code=T1&default_id=ID&type=list.html&table=T_DYFORM_TEST&designmode=0&content=&subform=" + enc(sub)));
		TestHttp.Response e2 = http.request("GET", "/authorize/dyform/design/edit?id=" + enc(dir + "/list.html"), h, null);
		p("edit2", e2);
		String[][] f = { { "ID", "ID", "T_DYFORM_TEST", "", "true", "主键", "hidden", "noquery", "false", "false", "0", "0" },
				{ "NAME", "NAME", "T_DYFORM_TEST", "", "false", "名称", "text", "fuzzyQuery", "true", "true", "1", "1" },
				{ "CODE", "CODE", "T_DYFORM_TEST", "", "false", "编码", "text", "equal", "true", "true", "1", "2" },
				{ "PARENT_ID", "PARENT_ID", "T_DYFORM_TEST", "", "false", "上级", "text", "noquery", "false", "true", "2", "1" },
				{ "E_ID", "ID", "T_DYFORM_TEST_EXT", "E_", "true", "扩展主键", "hidden", "noquery", "false", "false", "0", "0" },
				{ "E_DETAIL", "DETAIL", "T_DYFORM_TEST_EXT", "E_", "false", "说明", "textarea", "noquery", "true", "true", "2", "2" } };
		String[] props = { "id", "name", "table", "fieldprefix", "pk", "title", "uitype", "querytype", "listshow", "show", "row", "col" };
		StringBuilder b = new StringBuilder("id=" + enc("/default/dytmp/list.html") + "&name=" + enc("测试表单") + "&code=T1&default_id=ID&type=list.html&table=T_DYFORM_TEST&designmode=0&content=&subform=" + enc(sub));
		for (String[] row : f) {
			for (int i = 0; i < props.length; i++) {
				b.append("&").append(enc(props[i] + "[]")).append("=").append(enc(row[i]));
			}
		}
		p("saveform2", http.post("/authorize/dyform/design/saveform", FORM, b.toString()));
		p("saveform3", http.post("/authorize/dyform/design/saveform", FORM, b.toString()));
		p("copyForm", http.post("/authorize/dyform/design/copyForm", FORM, "sourceformid=" + enc("/default/dytmp/list.html") + "&designmode=1&isbuild=1"));
		p("xml", http.get("/authorize/dyform/design/treeData?id=" + enc(new File("src/main/webapp/WEB-INF/xml/default/dytmp").getAbsolutePath())));
		p("tree", http.get("/authorize/dyform/design/treeData?id=" + enc(dir)));
		p("rt list", http.request("GET", "/authorize/dyform/list/default/dytmp/list.html", h, null));
		p("rt add", http.request("GET", "/authorize/dyform/add/default/dytmp/add.html", h, null));
		p("rt save", http.post("/authorize/dyform/save/default/dytmp/add.html", FORM, "NAME=" + enc("张三") + "&CODE=Z1&PARENT_ID=&E_DETAIL=" + enc("详细")));
		TestHttp.Response d = http.post("/authorize/dyform/data/default/dytmp/list.html", FORM, "page=1&size=10&NAME=" + enc("张"));
		p("rt data", d);
		String id = d.json().getJSONArray("content").getJSONObject(0).getString("ID");
		p("rt edit", http.request("GET", "/authorize/dyform/edit/default/dytmp/edit.html?id=" + id, h, null));
		p("rt update", http.post("/authorize/dyform/update/default/dytmp/edit.html", FORM, "ID=" + id + "&NAME=" + enc("李四") + "&CODE=Z1&E_ID=" + id + "&E_DETAIL=" + enc("改")));
		p("rt data2", http.post("/authorize/dyform/data/default/dytmp/list.html", FORM, "page=1&size=10"));
		p("rt tree", http.post("/authorize/dyform/tree/default/dytmp/list.html", FORM, ""));
		p("dy listInit", http.request("GET", "/authorize/dy/default/dytmp/list.html/listInit", h, null));
		p("dy loadPage", http.post("/authorize/dy/default/dytmp/list.html/loadPage", FORM, "page=1&size=10"));
		p("rt delete", http.post("/authorize/dyform/delete/default/dytmp/list.html", FORM, "ids=" + id));
		p("rt data3", http.post("/authorize/dyform/data/default/dytmp/list.html", FORM, "page=1&size=10"));
		p("ui", http.request("GET", "/authorize/dyform/design/loadUiDesignPage?uitype=text&title=abc", h, null));
	}
}
