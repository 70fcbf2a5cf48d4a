/*
 * Encodes text as a QR code bit matrix with zxing and renders it as a JPEG, either to a caller's
 * stream or as a Base64 string. generateImage builds the hint map and runs the encoder. The
 * QRCodeImage it returns holds only the matrix and renders it on each request, so one image can be
 * written several times.
 */
package com.evvino.aeolus.authorize.utlis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码图片生成工具(基于zxing)
 */
public final class QRCodeUtils {

	private static final String JPEG = "jpg";

	private QRCodeUtils() {
	}

	/**
	 * 生成二维码图片
	 * 
	 * @param content
	 *            二维码内容
	 * @param hints
	 *            zxing编码参数(为null时使用UTF-8字符集)
	 * @param width
	 *            图片宽度
	 * @param height
	 *            图片高度
	 * @param noMargin
	 *            为true时不保留二维码四周的空白边
	 * @return 二维码图片
	 */
	public static QRCodeImage generateImage(String content, Map<EncodeHintType, Object> hints, int width, int height,
			boolean noMargin) throws WriterException {
		// UTF-8 goes in first so that a caller's CHARACTER_SET hint replaces it. The no-margin
		// setting is applied after the caller's hints, so it overrides any MARGIN they gave.
		Map<EncodeHintType, Object> h = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		h.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (hints != null) {
			h.putAll(hints);
		}
		if (noMargin) {
			h.put(EncodeHintType.MARGIN, 0);
		}
		return new QRCodeImage(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, h));
	}

	/**
	 * 二维码图片
	 */
	public static final class QRCodeImage {

		private final BitMatrix matrix;

		private QRCodeImage(BitMatrix matrix) {
			this.matrix = matrix;
		}

		/**
		 * 以JPEG格式写入输出流
		 */
		public void write(OutputStream out) throws IOException {
			MatrixToImageWriter.writeToStream(matrix, JPEG, out);
			// Flushes but leaves the stream open; closing it stays with the caller.
			out.flush();
		}

		/**
		 * @return JPEG图片的Base64编码
		 */
		public String asJpegBase64String() throws IOException {
			// asJpegBase64String renders into an in-memory buffer through the same write path and
			// encodes the bytes with the standard Base64 alphabet.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out);
			return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
		}
	}
}
