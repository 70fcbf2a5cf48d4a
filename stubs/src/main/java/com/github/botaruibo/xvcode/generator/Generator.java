/*
 * Stand-in for the captcha library com.github.botaruibo.xvcode.generator.Generator (no registry
 * serves it). It draws random letters and digits with java.awt and writes the image with ImageIO.
 */
package com.github.botaruibo.xvcode.generator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * 验证码图片生成器：构造时确定验证码文本，write2out时绘制并输出图片
 */
public abstract class Generator {

	/** 验证码字符(去掉易混淆的0/O、1/I/l) */
	private static final char[] CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz".toCharArray();

	protected static final SecureRandom RANDOM = new SecureRandom();

	protected final int width;

	protected final int height;

	private final String text;

	protected Generator(int width, int height, int count) {
		this.width = width;
		this.height = height;
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(CHARS[RANDOM.nextInt(CHARS.length)]);
		}
		this.text = sb.toString();
	}

	/**
	 * @return 图片上绘制的验证码文本
	 */
	public String text() {
		return text;
	}

	/**
	 * 绘制验证码并以本生成器的图片格式写入输出流
	 * 
	 * @return 传入的输出流(由调用方关闭)
	 */
	public OutputStream write2out(OutputStream out) throws IOException {
		if (!ImageIO.write(draw(), format(), out)) {
			throw new IOException("no ImageIO writer for " + format());
		}
		out.flush();
		return out;
	}

	/** ImageIO格式名 */
	protected abstract String format();

	/** 绘制干扰图形 */
	protected abstract void noise(Graphics2D g);

	protected BufferedImage draw() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			noise(g);
			int n = text.length();
			int cell = Math.max(1, width / n);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(1, Math.min(height * 4 / 5, cell))));
			int baseline = (height + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
			for (int i = 0; i < n; i++) {
				g.setColor(randomColor(20, 130));
				double angle = (RANDOM.nextDouble() - 0.5) * 0.6;
				int x = i * cell + cell / 6;
				g.rotate(angle, x, baseline);
				g.drawString(String.valueOf(text.charAt(i)), x, baseline);
				g.rotate(-angle, x, baseline);
			}
		} finally {
			g.dispose();
		}
		return image;
	}

	protected static Color randomColor(int min, int max) {
		return new Color(min + RANDOM.nextInt(max - min), min + RANDOM.nextInt(max - min), min + RANDOM.nextInt(max - min));
	}

	/** 随机干扰线 */
	protected void lines(Graphics2D g, int count) {
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < count; i++) {
			g.setColor(randomColor(150, 230));
			g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
		}
	}

	/** 随机干扰圆圈 */
	protected void ovals(Graphics2D g, int count) {
		for (int i = 0; i < count; i++) {
			g.setColor(randomColor(150, 230));
			int d = 2 + RANDOM.nextInt(Math.max(1, height / 3));
			g.drawOval(RANDOM.nextInt(width), RANDOM.nextInt(height), d, d);
		}
	}
}
