/*
 * Stand-in for com.github.botaruibo.xvcode.generator.Gif3VCGenerator of the captcha library
 * (no registry serves it): a single-frame GIF captcha with line and circle noise, see Generator.
 */
package com.github.botaruibo.xvcode.generator;

import java.awt.Graphics2D;

/**
 * GIF格式验证码(干扰线和干扰圆圈)
 */
public class Gif3VCGenerator extends GifVCGenerator {

	public Gif3VCGenerator(int width, int height, int count) {
		super(width, height, count);
	}

	@Override
	protected void noise(Graphics2D g) {
		lines(g, 4);
		ovals(g, 12);
	}
}
