/*
 * Checks that the started web application scanned its actions and routes requests correctly. The
 * cases cover HTTP method, body content type, unknown paths, validation failures, and the choice
 * of serializer from Accept and callback. The logger endpoints serve as a probe: loggerEntry reads
 * the logger list to see the effect of each modify. routesByMethodAndBindsBodies sets com.evvino
 * to DEBUG and then back to INFO, which programStartsAndScansActions expects whichever order the
 * two run in.
 */
package com.evvino.aeolus.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.test.WebAppServer;

/**
 * The program started from web.xml: listener, config, database, actions, servlet routing.
 */
public class WebAppStartTest {

	private static TestHttp http;

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		http = TestHttp.admin();
	}

	/**
	 * Returns null when no logger has that name, so callers then fail with a NullPointerException.
	 */
	private JSONObject loggerEntry(String name) throws Exception {
		TestHttp.Response r = http.get("/authorize/logger");
		assertEquals(r.toString(), 200, r.status);
		JSONArray list = JSON.parseArray(r.body);
		for (int i = 0; i < list.size(); i++) {
			if (name.equals(list.getJSONObject(i).getString("LOGGER_NAME"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void programStartsAndScansActions() throws Exception {
		// Reads the program's static context directly, which works because the webapp and the
		// tests run in the same JVM.
		assertFalse(AeolusContextImpl.getDefaultAeolusContext().getActions().isEmpty());
		assertEquals("INFO", loggerEntry("com.evvino").getString("LEVEL"));
	}

	@Test
	public void routesByMethodAndBindsBodies() throws Exception {
		// @Service answers POST with a form body and PUT with a JSON body
		TestHttp.Response r = http.post("/authorize/logger/modify", TestHttp.FORM,
				"LOGGER_NAME=com.evvino&LEVEL=DEBUG");
		assertEquals(r.toString(), 200, r.status);
		assertEquals("DEBUG", loggerEntry("com.evvino").getString("LEVEL"));
		// The same action, reached with PUT and a JSON body.
		r = http.put("/authorize/logger/modify", "application/json", "{\"LOGGER_NAME\":\"com.evvino\",\"LEVEL\":\"INFO\"}");
		assertEquals(r.toString(), 200, r.status);
		assertEquals("INFO", loggerEntry("com.evvino").getString("LEVEL"));
		// GET is @HttpMethod("GET") only: DELETE on the list address finds no action
		r = http.delete("/authorize/logger");
		assertEquals(404, r.status);
	}

	@Test
	public void unknownPathAndUnreadableBodyGiveTheirCodes() throws Exception {
		TestHttp.Response r = http.get("/authorize/no/such/action");
		assertEquals(404, r.status);
		// An unknown path answers 404 with code 0002 and success false.
		assertEquals("0002", r.json().getString("errorCode"));
		assertFalse(r.json().getBooleanValue("success"));
		// An octet-stream body cannot be bound to the action, which gives 500 with code 0004.
		r = http.post("/authorize/logger/modify", "application/octet-stream", "x");
		assertEquals(500, r.status);
		assertEquals("0004", r.json().getString("errorCode"));
	}

	@Test
	public void validateExceptionGives400WithItsDescription() throws Exception {
		// a page request without its page parameters
		TestHttp.Response r = http.get("/authorize/userbase");
		assertEquals(400, r.status);
		assertEquals("0007", r.json().getString("errorCode"));
		// The description must equal the one this JVM looks up for 0007.
		assertEquals(ErrorCodeUtils.getErrorDesc("0007"), r.json().getString("errorDesc"));
		assertTrue(r.json().getString("errorDesc").length() > 0);
	}

	@Test
	public void acceptAndCallbackPickTheSerializer() throws Exception {
		// Accept text/javascript together with callback=cb wraps the JSON in cb(...).
		TestHttp.Response r = http.request("GET", "/authorize/logger?callback=cb",
				Collections.singletonMap("Accept", "text/javascript"), null);
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.startsWith("cb("));
		r = http.request("GET", "/authorize/logger", Collections.singletonMap("Accept", "application/json"), null);
		// With application/json the logger list comes back as a bare JSON array.
		assertTrue(r.body, r.body.startsWith("["));
	}
}
