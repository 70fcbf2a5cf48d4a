/*
 * Stand-in for the maker's native PDF converter library (a Windows DLL behind
 * com.evvino.common.converter.PDFConverter), which cannot be had. Office files are converted by
 * LibreOffice run headless (soffice --headless --convert-to pdf, found on the PATH), a PDF source is
 * copied as is, and toImage renders one page with Apache PDFBox.
 */
package com.evvino.common.converter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFConverter {

	private static Logger logger = LoggerFactory.getLogger(PDFConverter.class);

	/** LibreOffice 可执行程序(需在PATH中) */
	private static final String SOFFICE = "soffice";

	/** 单次转换的最长等待时间(秒) */
	private static final long TIMEOUT = 120;

	/**
	 * 将文档转换为PDF文件
	 * 
	 * @param src
	 *            源文件(office文档或PDF)
	 * @param pdf
	 *            目标PDF文件
	 * @return 是否转换成功
	 */
	public static boolean toPDF(File src, File pdf) {
		try {
			if (pdf.getParentFile() != null) {
				pdf.getParentFile().mkdirs();
			}
			if ("pdf".equalsIgnoreCase(FilenameUtils.getExtension(src.getName()))) {
				FileUtils.copyFile(src, pdf);
				return true;
			}
			File outDir = new File(FileUtils.getTempDirectory(), "soffice-" + System.nanoTime());
			File profile = new File(outDir, "profile");
			outDir.mkdirs();
			try {
				Process process = new ProcessBuilder(SOFFICE, "-env:UserInstallation=" + profile.toURI(), "--headless", "--convert-to", "pdf",
						"--outdir", outDir.getAbsolutePath(), src.getAbsolutePath()).redirectErrorStream(true)
						.redirectOutput(new File(outDir, "soffice.log")).start();
				if (!process.waitFor(TIMEOUT, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					logger.error("LibreOffice转换PDF超时:" + src);
					return false;
				}
				File result = new File(outDir, FilenameUtils.getBaseName(src.getName()) + ".pdf");
				if (process.exitValue() != 0 || !result.isFile()) {
					logger.error("LibreOffice转换PDF失败:" + src + ",退出码:" + process.exitValue());
					return false;
				}
				FileUtils.copyFile(result, pdf);
				return true;
			} finally {
				FileUtils.deleteQuietly(outDir);
			}
		} catch (IOException e) {
			logger.error("转换PDF失败(是否安装了LibreOffice?):" + src, e);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * 将PDF文件的一页渲染为图片,图片格式取目标文件扩展名(默认png)
	 * 
	 * @param pdf
	 *            PDF文件
	 * @param pageNum
	 *            页号,从0开始
	 * @param image
	 *            目标图片文件
	 * @return 是否转换成功
	 */
	public static boolean toImage(File pdf, int pageNum, File image) {
		PDDocument document = null;
		try {
			document = PDDocument.load(pdf);
			BufferedImage bi = new PDFRenderer(document).renderImageWithDPI(pageNum, 96);
			String format = FilenameUtils.getExtension(image.getName());
			if (format.length() == 0) {
				format = "png";
			}
			return ImageIO.write(bi, format, image);
		} catch (IOException e) {
			logger.error("PDF转换图片失败:" + pdf, e);
			return false;
		} finally {
			if (document != null) {
				try {
					document.close();
				} catch (IOException e) {
					logger.warn("关闭PDF文件失败:" + pdf, e);
				}
			}
		}
	}
}
