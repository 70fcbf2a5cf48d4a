/*
 * Stand-in for com.github.botaruibo.xvcode.generator.PngVCGenerator of the captcha library
 * (no registry serves it): a PNG captcha drawn with java.awt, see Generator.
 */
package com.github.botaruibo.xvcode.generator;

import java.awt.Graphics2D;

/**
 * PNG格式验证码(干扰线)
 */
public class PngVCGenerator extends Generator {

	public PngVCGenerator(int width, int height, int count) {
		super(width, height, count);
	}

	@Override
	protected String format() {
		return "png";
	}

	@Override
	protected void noise(Graphics2D g) {
		lines(g, 6);
	}
}
