/*
 * Serves a CAPTCHA image for both GET and POST. Query parameters pick the image type, the size and
 * the character count, with defaults and bounds applied. The image is streamed as an attachment,
 * and its text is stored in the session under "random".
 */
package com.evvino.aeolus.code;

import com.github.botaruibo.xvcode.generator.Generator;
import com.github.botaruibo.xvcode.generator.Gif2VCGenerator;
import com.github.botaruibo.xvcode.generator.Gif3VCGenerator;
import com.github.botaruibo.xvcode.generator.GifVCGenerator;
import com.github.botaruibo.xvcode.generator.PngVCGenerator;
import com.evvino.aeolus.authorize.utlis.Random;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class XVCodeServlet extends HttpServlet {

	private static final long serialVersionUID = -608126016700157382L;

	/**
	 * Upper limits for width, height and character count; bound clamps request values into the
	 * range from 1 to these limits.
	 */
	private static final int MAX_WIDTH = 2000;

	private static final int MAX_HEIGHT = 1000;

	private static final int MAX_COUNT = 20;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String t = request.getParameter("type");
		if (StringUtils.isEmpty(t)) {
			t = "0";
		}
		String w = request.getParameter("width");
		if (StringUtils.isEmpty(w)) {
			w = "200";
		}
		String h = request.getParameter("height");
		if (StringUtils.isEmpty(h)) {
			h = "40";
		}
		String c = request.getParameter("count");
		if (StringUtils.isEmpty(c)) {
			c = "5";
		}
		// Values are clamped, so width=5000 becomes 2000 and count=0 becomes 1. A non-numeric
		// parameter makes Integer.valueOf throw NumberFormatException before any output is
		// written.
		Integer count = bound(Integer.valueOf(c), 1, MAX_COUNT);
		Integer width = bound(Integer.valueOf(w), 1, MAX_WIDTH);
		Integer height = bound(Integer.valueOf(h), 1, MAX_HEIGHT);
		Integer type = Integer.valueOf(t);

		Generator generator = null;
		String fn = null;
		String mimeType = null;
		// Type is not bounded, so a value outside 0 to 3, such as 7, falls to default and gets the
		// same PNG generator as 0.
		switch (type) {
		case 0:
			generator = new PngVCGenerator(width, height, count);
			// The file name only labels the download, and its extension matches the chosen
			// generator.
			fn = new StringBuilder(String.valueOf(Random.generateUUID())).append(".png").toString();
			mimeType = "image/png";
			break;
		case 1:
			generator = new GifVCGenerator(width, height, count);
			fn = new StringBuilder(String.valueOf(Random.generateUUID())).append(".gif").toString();
			mimeType = "image/gif";
			break;
		case 2:
			generator = new Gif2VCGenerator(width, height, count);
			fn = new StringBuilder(String.valueOf(Random.generateUUID())).append(".gif").toString();
			mimeType = "image/gif";
			break;
		case 3:
			generator = new Gif3VCGenerator(width, height, count);
			fn = new StringBuilder(String.valueOf(Random.generateUUID())).append(".gif").toString();
			mimeType = "image/gif";
			break;
		default:
			generator = new PngVCGenerator(width, height, count);
			fn = new StringBuilder(String.valueOf(Random.generateUUID())).append(".png").toString();
			mimeType = "image/png";
			break;
		}
		

		// 写入随机验证码到session
		HttpSession session = request.getSession();
		// The session was obtained before the body is written, because a new session's cookie can
		// only be added while the response is still uncommitted.
		response.setContentType(mimeType);
		response.setHeader("Content-Disposition", new StringBuilder("attachment;filename=")
		.append(fn).toString());
		// Writes the image, then closes the stream that write2out returns.
		generator.write2out(response.getOutputStream()).close();
		// Each request overwrites this attribute, so the session keeps only the text of the most
		// recently served image.
		session.setAttribute("random", generator.text());
		
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly like GET and reads the same parameters.
		doGet(req, resp);
	}

	private static int bound(int value, int min, int max) {
		// Clamps value into the range from min to max, so bound(-3, 1, 20) gives 1 and bound(50,
		// 1, 20) gives 20.
		return Math.max(min, Math.min(max, value));
	}
}
