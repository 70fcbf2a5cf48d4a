/*
 * Stand-in for the maker's document conversion daemon client (com.evvino.daemon.client), which
 * cannot be had. It converts in-process through the PDFConverter stand-in: LibreOffice headless for
 * office files, a PDF source copied as is.
 */
package com.evvino.daemon.client;

import com.evvino.common.converter.PDFConverter;

import java.io.File;

public class DocumentConverter {

	/**
	 * 将文档转换为PDF文件
	 * 
	 * @param src
	 *            源文件
	 * @param pdf
	 *            目标PDF文件
	 * @return 是否转换成功
	 */
	public static boolean toPdf(File src, File pdf) {
		return PDFConverter.toPDF(src, pdf);
	}
}
