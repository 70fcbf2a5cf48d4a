package com.evvino.aeolus.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * The captcha servlet: an image of the asked type, size and count, its text kept in the session.
 */
public class XVCodeServletTest {

	@BeforeClass
	public static void start() {
		WebAppServer.base();
	}

	/** The session attribute "random" of the session that the response's cookie names. */
	private static Object sessionRandom(TestHttp.Response r) throws Exception {
		String id = null;
		for (String c : r.headers.get("Set-Cookie")) {
			if (c.startsWith("JSESSIONID=")) {
				id = c.substring("JSESSIONID=".length()).split(";")[0];
			}
		}
		Field f = WebAppServer.class.getDeclaredField("server");
		f.setAccessible(true);
		SessionHandler sh = ((WebAppContext) ((Server) f.get(null)).getHandler()).getSessionHandler();
		return sh.getSession(sh.getSessionIdManager().getId(id)).getAttribute("random");
	}

	private static BufferedImage image(TestHttp.Response r, String type) throws Exception {
		assertEquals(r.toString(), 200, r.status);
		assertEquals("image/" + type, r.header("Content-Type"));
		assertTrue(r.header("Content-Disposition").matches("attachment;filename=\\w+\\." + type));
		return ImageIO.read(new ByteArrayInputStream(r.bytes));
	}

	@Test
	public void pngAndGifOfTheAskedSizeWithTheTextInTheSession() throws Exception {
		TestHttp.Response r = new TestHttp().get("/xvcode?type=0&width=120&height=30&count=4");
		BufferedImage png = image(r, "png");
		assertEquals(120, png.getWidth());
		assertEquals(30, png.getHeight());
		String text = (String) sessionRandom(r);
		assertTrue(text, text.matches("[0-9A-Za-z]{4}"));

		for (String type : new String[] { "1", "2", "3" }) {
			r = new TestHttp().get("/xvcode?type=" + type + "&width=90&height=25&count=6");
			BufferedImage gif = image(r, "gif");
			assertEquals(90, gif.getWidth());
			assertEquals(25, gif.getHeight());
			assertEquals(6, ((String) sessionRandom(r)).length());
		}
		// defaults 200x40 with 5 characters; sizes are clamped to their limits; a new image draws a new text
		r = new TestHttp().get("/xvcode?type=9");
		png = image(r, "png");
		assertEquals(200, png.getWidth());
		assertEquals(40, png.getHeight());
		assertEquals(5, ((String) sessionRandom(r)).length());
		r = new TestHttp().get("/xvcode?width=5000&height=0&count=50");
		png = image(r, "png");
		assertEquals(2000, png.getWidth());
		assertEquals(1, png.getHeight());
		assertEquals(20, ((String) sessionRandom(r)).length());
		assertNotEquals(text, sessionRandom(new TestHttp().get("/xvcode?count=4")));
	}
}
