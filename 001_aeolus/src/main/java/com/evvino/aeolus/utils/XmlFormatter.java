/*
 * Pretty-prints XML by parsing it with dom4j and rewriting it with indentation. If parsing or
 * writing fails, it returns the input unchanged.
 */
package com.evvino.aeolus.utils;

import com.evvino.aeolus.util.LogFormatUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML格式化（缩进换行），CDATA内容保持不变
 */
public class XmlFormatter {

	private static Logger logger = LoggerFactory.getLogger(XmlFormatter.class);

	/**
	 * 格式化xml
	 * @param xml xml文本
	 * @param lineWidth 行宽（dom4j按元素缩进换行，文本不折行，不使用此值）
	 * @return 格式化后的xml，无法解析时原样返回
	 */
	public String format(String xml, int lineWidth) {
		try {
			Document document = new SAXReader().read(new StringReader(xml));
			OutputFormat format = OutputFormat.createPrettyPrint();
			// The encoding only sets the value written in the XML declaration, because the result
			// is a Java String.
			format.setEncoding("UTF-8");
			StringWriter out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.close();
			return out.toString();
		} catch (DocumentException e) {
			logger.error(LogFormatUtils.formatFrameMessage("xml格式化失败", e.getMessage()));
		} catch (IOException e) {
			logger.error(LogFormatUtils.formatFrameMessage("xml格式化失败", e.getMessage()));
		}
		// Failures are logged with only their message and never propagate. A caller can tell the
		// unchanged input from a formatted result only by comparing them.
		return xml;
	}
}
