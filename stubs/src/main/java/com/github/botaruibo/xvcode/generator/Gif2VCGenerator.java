/*
 * Stand-in for com.github.botaruibo.xvcode.generator.Gif2VCGenerator of the captcha library
 * (no registry serves it): a single-frame GIF captcha with circle noise, see Generator.
 */
package com.github.botaruibo.xvcode.generator;

import java.awt.Graphics2D;

/**
 * GIF格式验证码(干扰圆圈)
 */
public class Gif2VCGenerator extends GifVCGenerator {

	public Gif2VCGenerator(int width, int height, int count) {
		super(width, height, count);
	}

	@Override
	protected void noise(Graphics2D g) {
		ovals(g, 20);
	}
}
