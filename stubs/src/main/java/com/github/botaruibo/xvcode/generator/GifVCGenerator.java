/*
 * Stand-in for com.github.botaruibo.xvcode.generator.GifVCGenerator of the captcha library
 * (no registry serves it): a single-frame GIF captcha drawn with java.awt, see Generator.
 */
package com.github.botaruibo.xvcode.generator;

import java.awt.Graphics2D;

/**
 * GIF格式验证码(干扰线)
 */
public class GifVCGenerator extends Generator {

	public GifVCGenerator(int width, int height, int count) {
		super(width, height, count);
	}

	@Override
	protected String format() {
		return "gif";
	}

	@Override
	protected void noise(Graphics2D g) {
		lines(g, 6);
	}
}
