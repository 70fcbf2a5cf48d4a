/*
 * Reads the request body as XML in the application encoding and turns it into a multi-value
 * parameter map. The raw text and a flat map of the root's direct children are stored under two
 * fixed keys. Each child entry is then also added under its own element name. parseXmlToList does
 * the parsing, refuses DOCTYPE declarations and yields an empty map when parsing fails. filterXXE
 * is a separate string scrubber that deserialize does not call.
 */
package com.evvino.aeolus.converter;

import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.MultiValueMap;
import com.evvino.aeolus.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * text/xml类型反序列化器
 *  
 */
public class XmlConverter implements Deserializer {

    /**
     * Callers look up the raw body and the parsed map under these keys, next to the per-element
     * values.
     */
    public static final String XML_STRING_KEY = "AEOLUS-INPUT-XML-STRING";
    public static final String XML_MAP_KEY = "AEOLUS-INPUT-XML-MAP-STRING";

    private static Logger logger = LoggerFactory.getLogger(XmlConverter.class);

    @Override
	public boolean supportDeserialize(MediaType mediaType) {
        if (MediaType.TEXT_XML_TYPE.isCompatible(mediaType) || MediaType.APPLICATION_XML_TYPE.isCompatible(mediaType)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
	@Override
	public MultiValueMap<String, Object> deserialize(AeolusData data) throws AeolusException {
        logger.debug(LogFormatUtils.formatFrameMessage("开始解析text/xml类型数据!"));
        String charset = AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
        String xml = null;
        try {
            InputStream input = data.getHttpServletRequest().getInputStream();
            // The whole body is read into memory; a read failure surfaces as AeolusException.
            xml = StreamUtils.copyToString(input, Charset.forName(charset));
        } catch (IOException e) {
            throw new AeolusException(e);
        }
        // A failed parse gives an empty map, leaving params with only the two fixed keys.
        Map<?, ?> arg = parseXmlToList(xml);
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
        params.add(XML_STRING_KEY, xml);
        params.add(XML_MAP_KEY, arg);
        Object value = null;
        Record<String, Object> record = null;
        String key = null;
        for (Map.Entry<?, ?> entry : arg.entrySet()) {
            value = entry.getValue();
            if (value instanceof JSONObject) {
                record = new RecordImpl();
                JSONObject jo = (JSONObject) value;
                record.putAll(jo);
                key = (String) entry.getKey();
                params.add(key.replaceAll("\\d", ""), record);
            } else {
                // For <req><id>7</id></req> this adds "id" with the string "7".
                params.add((String) entry.getKey(), entry.getValue());
            }
        }
        logger.debug(LogFormatUtils.formatFrameMessage("text/xml类型数据解析完成!", params));
        return params;
    }

    public static Map parseXmlToList(String xml) {
        // A HashMap keeps no element order, and a repeated child name keeps only the last value,
        // so two <item> elements leave one entry.
        Map retMap = new HashMap();
        try {
            StringReader read = new StringReader(xml);
            InputSource source = new InputSource(read);
            SAXBuilder sb = new SAXBuilder();
            // 禁止DOCTYPE声明，防止外部实体注入
            sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = sb.build(source);
			Element root = doc.getRootElement();
			List<Element> es = root.getChildren();
			// A root without children gives an empty map.
			if(es == null || es.size() == 0) {
			    return retMap;
            }
			for (Element element : es) {
				// getValue concatenates all descendant text, so <a><b>1</b><c>2</c></a> flattens
				// to "a" with the value "12".
				retMap.put(element.getName(),element.getValue());
			}
        } catch (Exception e) {
            // Only the message is logged, and the caller still gets a map.
            logger.error("解析XML数据出错."+e.getMessage());
        }
        return retMap;
    }
    
    /**
     * 移除XML中的DOCTYPE、SYSTEM、ENTITY、PUBLIC关键字
     */
    public static String filterXXE(String xmlStr) {
    	// Removal is case-sensitive and matches anywhere in the text, so "<!DOCTYPE x>" becomes
    	// "<! x>", lowercase "doctype" survives, and the same words inside element text are
    	// stripped too.
    	xmlStr = xmlStr.replace("DOCTYPE", "").replace("SYSTEM", "").replace("ENTITY", "").replace("PUBLIC", "");
    	return xmlStr;
    }

}
