package com.evvino.aeolus.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * The captcha servlet: an image, its text kept in the session.
 */
public class XVCodeServletTest {

	@BeforeClass
	public static void start() {
		WebAppServer.base();
	}

	@Test
	public void imageWithItsTextInTheSession() throws Exception {
		TestHttp http = TestHttp.admin();
		TestHttp.Response r = http.get("/xvcode");
		assertEquals(r.toString(), 200, r.status);
		assertEquals("image/png", r.header("Content-Type"));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(r.bytes)));
		// a second request in the same session renders a page that shows the session's "random"
		r = http.request("GET", "/authorize/dyform/resource/static?file=/xvcodetest/random.html",
				Collections.singletonMap("Accept", "text/html"), null);
		assertTrue(r.body, r.body.matches("(?s)random=\\w+\\s*"));
	}
}
