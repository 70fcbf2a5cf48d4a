/*
 * Writes the tag's value attribute as text. When escapeXml is "true" in any case, the text is
 * XML-escaped first.
 */
package com.evvino.aeolus.tag.htmltag;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.beetl.core.GeneralVarTagBinding;

public class WriteTag extends GeneralVarTagBinding {
	public void render(){
		Object value=this.getAttributeValue("value");
		// A missing value attribute throws UnknownError and stops the render.
		if(value==null)
			throw new UnknownError("\u5fc5\u987b\u8bbe\u7f6e\u5bf9\u8c61[value]");
		this.getAttributeValue("default");
		String escapeXml=(String)this.getAttributeValue("escapeXml");
		try {
			String content=String.valueOf(value);
			//过滤XML字符,防止注入
			if(escapeXml!=null && "true".equalsIgnoreCase(escapeXml)){
				content=StringEscapeUtils.escapeXml(content);
			}
			// Writes to the context's byte writer; an IOException is only printed.
			ctx.byteWriter.writeString(content);//输出
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
