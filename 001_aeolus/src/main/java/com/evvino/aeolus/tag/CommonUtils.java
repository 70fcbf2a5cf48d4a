/*
 * Helper functions for templates: random identifiers and numbers, HTML escaping, configuration
 * lookups passed on to Global, Base64 conversion of text, JSON serialization through fastjson, and
 * an icon URL chosen from a file name. The methods keep no state of their own. Only fileIcon
 * depends on outside state: a system property naming the root path, and the icon files present
 * under static/images/fileIcon there.
 */
package com.evvino.aeolus.tag;

import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.servlet.listener.AeolusConfigListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;

public class CommonUtils {

	/**
	 * 输出UUID
	 *
	 * @return
	 */
	public String uuid() {
		// Gives 32 upper-case hex characters without dashes, while uuid2 keeps the 36-character
		// dashed form.
		return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
	}

	public String uuid2() {

		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * 对HTML代码进行编码，小于号、大于号、与号和双引号将会被编码，回车换行将会被去掉
	 *
	 * @param source
	 *            要编码的HTML代码
	 * @return 已编码的HTML代码
	 */
	public String htmlEncode(String source) {
		// A null input gives an empty string instead of throwing.
		if (source == null) {
			return "";
		}

		String html = "";

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			// Single quotes pass through unchanged. For example, <a href="x"> becomes &lt;a
			// href=&quot;x&quot;&gt;.
			switch (ch) {
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				// Line breaks are dropped rather than escaped, so "a\r\nb" becomes "ab".
				case '\n':
				case '\r':
					break;
				default:
					buffer.append(ch);
			}
		}

		html = buffer.toString();
		return html;
	}

	/**
	 * 输出一个最多7位的随机数
	 *
	 * @return
	 */
	public int random() {
		// Math.random returns a value in [0,1), so after intValue truncates the product the result
		// runs from 0 to 9999998.
		Double rand = Math.random() * 9999999;
		return rand.intValue();
	}

	/**
	 * 输出当前的毫秒时间戳
	 *
	 * @return
	 */
	public Long timestamp() {
		return System.currentTimeMillis();
	}
	
	
	
	
	
	//========================当前应用系统相关函数=============================
	 /**
	  * 获取配置项
	  */
	 public String global(String item) {
		 return Global.getConfig(item);
	 }

	 /**
	  * 获取配置项
	  */
	 public String config(String item) {
		 return Global.getConfig(item);
	 }


	 /**
	  * 获取系统配置
	  */
	 public String sysparam(String item) {
		 return Global.getSysParam(item);
	 }

	 /**
	  * Base64解码，默认Utf-8
	  */
	 public String decodeBase64(String str) {
		 return decodeBase64(str, null);
	 }

	 /**
	  * Base64解码
	  */
	 public String decodeBase64(String str, String charset) {
		 try {
			 // A null or empty charset falls back to UTF-8. If the charset is not supported, the
			 // stack trace is printed and the input is returned undecoded.
			 if(charset==null || "".equals(charset)){
				 charset="utf8";
			 }
			 str = new String(Base64.decodeBase64(str), charset);
		 } catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		 }
		 return str;
	 }

	 /**
	  * Base64编码，默认UTF-8
	  */
	 public String encodeBase64(String str) {
		 return encodeBase64(str, null);
	 }

	 /**
	  * Base64编码
	  */
	 public String encodeBase64(String str, String charset) {
		 try {
			 if(charset==null || "".equals(charset)){
				 charset="UTF-8";
			 }
			 // A null str makes getBytes throw NullPointerException. If the charset is not
			 // supported, the input is returned unencoded.
			 str = Base64.encodeBase64String(str.getBytes(charset));
		 } catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		 }

		 return str;
	 }



	 /**
	  * 将map转换为json
	  */
	 public String mapToJson(Map map) {
		 return JSONObject.toJSONString(map);
	 }

	 /**
	  * 将list转换为json
	  */
	 public String listToJson(List list) {
		 return JSONObject.toJSONString(list);
	 }

	 /**
	  * 根据文件名判断 文件图标
	  */
	 public String fileIcon(String fileName) {
		 // A name without a dot gives an empty extension, which finds no icon, and a null name
		 // gives null, which makes toLowerCase throw. For example, report.DOCX is lowered to docx
		 // and mapped to doc, and the result is /static/images/fileIcon/doc.png if doc.png exists,
		 // otherwise json.png.
		 String ext = FilenameUtils.getExtension(fileName);
		 // The existence check uses this filesystem path built from the root-path system property.
		 // The value returned is a URL path that always uses forward slashes.
		 String imagepath = System.getProperty(AeolusConfigListener.getRootPathKey()) + File.separator + "static" + File.separator + "images" + File.separator + "fileIcon" + File.separator;

		 ext = ext.toLowerCase();
		 if ("docx".equals(ext)) {
			 ext = "doc";
		 } else if ("pptx".equals(ext)) {
			 ext = "ppt";
		 } else if ("xlsx".equals(ext)) {
			 ext = "xls";
		 }
		String url = "/static/images/fileIcon/";
		String imgext = ".png";
		 File desc = new File(imagepath + ext+imgext);
		 if (desc.exists()) {
			 return  url+ ext+imgext;
		 } else {
			 return  url+"json"+imgext;
		 }
	 }

}
