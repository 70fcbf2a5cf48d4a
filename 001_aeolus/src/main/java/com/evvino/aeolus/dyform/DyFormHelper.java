/*
 * Turns an XML string into a DyForm or a DyFormField by building a Commons Digester from a rules
 * resource and running it over the text. Both parse methods go through digesterParse, which prints
 * the stack trace of any I/O, SAX or parser-setup failure and returns null, so callers must check
 * for null.
 */
package com.evvino.aeolus.dyform;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DyFormHelper {

	public static DyForm parseForm(String xml) {
		DyForm dyform = (DyForm) digesterParse("dyform_rules.xml", xml); // 解析表单
		if (dyform == null) {
			return null;
		}
		return dyform;
	}

	public static DyFormField parseField(String xml) {
		return (DyFormField) digesterParse("dyform_field_rules.xml", xml);
	}

	/**
	 * 解析xml
	 * 
	 * @param rulesUrlStr
	 * @param xml
	 * @return
	 */
	public static Object digesterParse(String rulesUrlStr, String xml) {
		InputSource is;
		try {
			// 规则文件按本类所在包的相对路径加载
			is = new InputSource(DyFormHelper.class.getResourceAsStream(rulesUrlStr));
			Digester digester = DigesterLoader.createDigester(is);
			// 禁止解析外部实体
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The result is the root object the rules file builds, and the two parse methods cast
			// it without checking, so each rules file must build the matching type.
			return digester.parse(new StringReader(xml));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}
}
