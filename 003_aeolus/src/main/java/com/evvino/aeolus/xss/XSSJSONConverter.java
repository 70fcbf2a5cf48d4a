/*
 * Turns an HTTP request into a multi-value parameter map, with XML-special characters escaped in
 * the JSON body. URL or form parameters are gathered first, and "table.column" names are grouped
 * into one Record per table. The body is then read as text and stored escaped under
 * JSON_STRING_KEY. It is parsed and escaped recursively, and its top-level entries are added on
 * top of the URL parameters under the same keys.
 */
package com.evvino.aeolus.xss;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.converter.JsonConverter;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.MultiValueMap;
import com.evvino.aeolus.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 过滤json和xml转义
 * 
 */
public class XSSJSONConverter extends JsonConverter
{
    private static Logger logger = LoggerFactory.getLogger(XSSJSONConverter.class);

    /** json字符串数据key */
    private static final String JSON_STRING_KEY = "AEOLUS-INPUT-JSON-STRING";
    
	 //转义xml <>& '
    private static String escapeXml(String value) { 
        if (value == null || value.length() == 0) {
            return value;
        } else {
            int len = value.length();
            // The builder stays null until the first special character, so a string that needs no
            // escaping is returned as the same instance. The capacity of twice the length is only
            // an initial size and can grow.
            StringBuilder buf = null;
            for (int i = 0; i < len; i++) {
                char ch = value.charAt(i);
                switch (ch) {
                    case '<'://&lt;
                    	if (buf == null) {
                            buf = new StringBuilder(len * 2);
                            if (i > 0) {
                                // This copies the untouched prefix once. For example, "a<b"
                                // becomes "a" and then "&lt;" and then "b", giving "a&lt;b".
                                buf.append(value.substring(0, i));
                            }
                        }
                    	buf.append("&lt;");
                        break;
                    case '>':
                    	if (buf == null) {
                            buf = new StringBuilder(len * 2);
                            if (i > 0) {
                                buf.append(value.substring(0, i));
                            }
                        }
                    	buf.append("&gt;");
                        break;
                    case '&':
                    	if (buf == null) {
                            buf = new StringBuilder(len * 2);
                            if (i > 0) {
                                buf.append(value.substring(0, i));
                            }
                        }
                    	buf.append("&amp;");
                        break;

                    // Only <, >, & and the single quote are escaped; a double quote passes through
                    // unchanged.
                    case '\''://&apos
                    	if (buf == null) {
                            buf = new StringBuilder(len * 2);
                            if (i > 0) {
                                buf.append(value.substring(0, i));
                            }
                        }
                    	buf.append("&apos;");
                        break;

                    default:
                        // Ordinary characters are copied only once a builder exists; before that,
                        // they are picked up later by the prefix substring.
                        if (buf != null) {
                        	buf.append(ch);
                        }
                }
            }
            if (buf != null) {
                return buf.toString();
            } else {
                return value;
            }
        }
    }
	/**
	 * Escapes every string in a parsed JSON tree. Objects are rebuilt with escaped keys, and if
	 * two keys escape to the same text, the later entry wins. Arrays are changed in place.
	 * Numbers, booleans and null are returned as they are.
	 */
	private static Object escapeJson(Object value) {
		if (value instanceof String) {
			return escapeXml((String) value);
		}
		if (value instanceof JSONObject) {
			JSONObject src = (JSONObject) value;
			JSONObject out = new JSONObject(src.size());
			for (Map.Entry<String, Object> e : src.entrySet()) {
				out.put(escapeXml(e.getKey()), escapeJson(e.getValue()));
			}
			return out;
		}
		if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			for (int i = 0; i < arr.size(); i++) {
				arr.set(i, escapeJson(arr.get(i)));
			}
			return arr;
		}
		return value;
	}

	/**
	 * Names that split on '.' into exactly two tokens fill one Record per table part.
	 * StringUtils.split merges adjacent dots, so "a..b" also counts as two tokens. All other names
	 * get a list of all their values.
	 */
	private void parseUrlParams(AeolusData data,MultiValueMap<String, Object>  params) {
		Enumeration<?> enumeration = data.getHttpServletRequest()
				.getParameterNames();
		String[] paramValues = (String[]) null;
		String tableName = null;
		String columnName = null;
		String paramValue = null;
		Record<String, Object> record = null;
		String name = null;
		List<Object> vsl = null;
		Map<String, Record<String, Object>> records = new HashMap<String, Record<String, Object>>();
		String[] keys = null;
		while (enumeration.hasMoreElements()) {
			name = (String) enumeration.nextElement();
			keys = StringUtils.split(name, '.');
			if (keys != null && keys.length == 2) {
				tableName = keys[0];
				columnName = keys[1];
				record = records.get(tableName);
				if (record == null) {
					record = new RecordImpl();
					records.put(tableName, record);
				}
				paramValue = data.getHttpServletRequest().getParameter(name);
				// An empty value is left out, but the table's Record is still created, so it is
				// added even if it has no columns.
				if (StringUtils.isNotEmpty(paramValue)) {
					record.setColumn(columnName, paramValue);
				}
				continue;
			}

			paramValues = data.getHttpServletRequest().getParameterValues(name);
			if (paramValues != null && paramValues.length > 0) {
				vsl = new LinkedList<Object>();
				for (int i = 0; i < paramValues.length; i++) {
					vsl.add(paramValues[i]);
				}
				// put replaces any earlier list under this name rather than appending to it.
				params.put(name, vsl);
			}
		}

		if (!records.isEmpty()) {
			for (Map.Entry<String, Record<String, Object>> entry : records
					.entrySet()) {
				// Digits are stripped, so "user1.name" and "user2.name" become two Records, both
				// added under "user". Their order follows the HashMap, not the request.
				params.add(entry.getKey().replaceAll("\\d", ""),
						entry.getValue());
			}
		}
	}
	
    /**
     * Collects the URL parameters first, then reads and parses the body. Because of this order,
     * body entries with the same key either append to or replace the URL values.
     */
    @SuppressWarnings("unchecked")
	public MultiValueMap<String,Object> deserialize(AeolusData data) throws AeolusException {
    	logger.debug(LogFormatUtils.formatFrameMessage("开始解析"+data.getHttpHeaders().getMediaType()+"类型数据!"));
    	MultiValueMap<String, Object> params =  new LinkedMultiValueMap();
    	//非json方式提交参数形式
        parseUrlParams(data,params);
    	
        Charset charset = data.getRequestContentTypeCharset();
		if (charset == null) {
			charset = AeolusContextImpl.getDefaultAeolusContext().getDefaultCharset();
		}
        String json;
		try {
			InputStream input = data.getHttpServletRequest().getInputStream();
	        json = StreamUtils.copyToString(input,charset);
	        // The body is parsed as read. Keys and string values are escaped after parsing, so
	        // JSON escape sequences are decoded before escaping.//xss防护
		} catch (IOException e) {
			throw new AeolusException(e);
		}
        // The raw body is stored before the emptiness check, so this key is present even for an
        // empty body.
        params.add(JSON_STRING_KEY,escapeXml(json));
        if(StringUtils.isEmpty(json)){
        	return params;
        } 

        // DisableSpecialKeyDetect turns off fastjson's special-key handling while parsing.
        // Escaping is applied to the whole tree before any entry is added to the map.
        Object parsed = escapeJson(JSON.parse(json, Feature.DisableSpecialKeyDetect));
        // A top-level array is stored as a single value under "[]", and none of its elements are
        // handled separately.
        if(parsed instanceof JSONArray){
        	params.put("[]", (JSONArray)parsed);
        	return params;
        }
        
        // A top-level scalar, such as a bare number, adds nothing beyond the URL parameters and
        // the raw string.
        if(!(parsed instanceof JSONObject)){
        	return params;
        }
        JSONObject jsonObject = (JSONObject)parsed;
        //处理对象为空
        if(CollectionUtils.isEmpty(jsonObject)){
        	return params;
        }
        
    	Object value = null;
    	Record<String,Object> record= null;
    	String key=null;
		for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();			
			// A nested object becomes a Record with digits stripped from its key, so "item1" and
			// "item2" both append under "item".
			if (value instanceof JSONObject) {
				record = new RecordImpl();
				JSONObject nested = (JSONObject) value;
				record.putAll(nested);
				params.add(key.replaceAll("\\d", ""), record);
			} else if(value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				params.put(key, array);				
			}else{
				// Scalars are appended after any URL values already held under the same key.
				params.add(key, entry.getValue());
			}
		}

		logger.debug(LogFormatUtils.formatFrameMessage(data.getHttpHeaders().getMediaType() +"类型数据解析完成!",params));
        return  params;
    }
}
