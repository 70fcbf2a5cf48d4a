package com.evvino.aeolus.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

/**
 * PDFConverterQueue through the PDFConverter stand-in: supported names, PDF to PDF, office files
 * without LibreOffice, and a page rendered to an image.
 */
public class PDFConverterQueueTest {

	@Test
	public void convert() throws Exception {
		assertTrue(PDFConverterQueue.isSupport("a.tar.DOCX"));
		assertFalse(PDFConverterQueue.isSupport("a.txt"));
		assertFalse(PDFConverterQueue.isSupport(new File("missing.pdf")));

		File dir = Files.createTempDirectory("pdfq").toFile();
		File pdf = new File(dir, "two.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.addPage(new PDPage(new PDRectangle(144, 72)));
		doc.save(pdf);
		doc.close();

		// a PDF source is copied as is, into a directory that does not exist yet
		File copy = new File(dir, "out/copy.pdf");
		assertTrue(PDFConverterQueue.toPdf(pdf, copy));
		assertTrue(FileUtils.contentEquals(pdf, copy));
		assertFalse(PDFConverterQueue.toPdf(new File(dir, "missing.doc"), new File(dir, "m.pdf")));

		// the second page (0-based), 2 x 1 inches at 96 dpi
		File png = new File(dir, "img/p1.png");
		assertTrue(PDFConverterQueue.toImage(copy, 1, png));
		BufferedImage image = ImageIO.read(png);
		assertEquals(192, image.getWidth());
		assertEquals(96, image.getHeight());
		assertFalse(PDFConverterQueue.toImage(copy, 5, new File(dir, "img/p5.png")));
	}
}
