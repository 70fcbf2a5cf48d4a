package com.evvino.aeolus.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

/**
 * PDFConverterQueue: supported names, and a conversion handed to the PDFConverter, or refused
 * when the source is missing.
 */
public class PDFConverterQueueTest {

	@Test
	public void convert() throws Exception {
		assertTrue(PDFConverterQueue.isSupport("a.tar.DOCX"));
		assertFalse(PDFConverterQueue.isSupport("a.txt"));
		assertFalse(PDFConverterQueue.isSupport(new File("missing.pdf")));

		File dir = Files.createTempDirectory("pdfq").toFile();
		File pdf = new File(dir, "a.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		doc.save(pdf);
		doc.close();

		// into a directory that does not exist yet
		assertTrue(PDFConverterQueue.toPdf(pdf, new File(dir, "out/copy.pdf")));
		assertFalse(PDFConverterQueue.toPdf(new File(dir, "missing.doc"), new File(dir, "m.pdf")));
	}
}
