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
		System.out.println("=== " + label + " -> " + r.status + " " + r.header("Content-Type") + "\n" + (b.length() > 1500 ? b.substring(0, 1500) : b));
	}

	@Test
	public void scratch() throws Exception {
		WebAppServer.base();
		TestHttp http = new TestHttp();
		p("login", http.post("/authorize/authc/account", FORM, "ACCOUNT=admin&PASSWORD=" + DigestUtils.md5Hex("88888888")));
		java.util.Map<String, String> h = Collections.singletonMap("Accept", "text/html,*/*;q=0.8");
		p("index", http.request("GET", "/authorize/dyform/design/index", h, null));
		p("treeData", http.get("/authorize/dyform/design/treeData"));
		String views = new File("src/main/webapp/WEB-INF/views").getAbsolutePath();
		p("list", http.request("GET", "/authorize/dyform/design/list?id=" + java.net.URLEncoder.encode(views + "/default", "UTF-8"), h, null));
		p("dytest listInit", http.request("GET", "/authorize/dytest/listInit", h, null));
		p("dytest add", http.post("/authorize/dytest/add", FORM, "NAME=abc&CODE=c1&AGE=3"));
		p("dytest loadPage", http.post("/authorize/dytest/loadPage", FORM, "page=1&size=10"));
		p("static", http.request("GET", "/authorize/dyform/resource/static?file=/default/dytest/dytest.add.html&MODEL_TITLE=x", h, null));
		p("static ..", http.request("GET", "/authorize/dyform/resource/static?file=/default/../x.html", h, null));
	}
}
