/*
 * Reads JSON request bodies into a parameter map and writes results as JSON. deserialize first
 * adds request parameters through parseUrlParams, then stores the raw body under a fixed key. A
 * JSON object body adds one entry per member: nested objects become Records, arrays give their
 * elements as values, and other values are appended. serialize writes the result with fastjson in
 * the application encoding.
 */
package com.evvino.aeolus.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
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

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonConverter implements Deserializer,Serializer{
	private static Logger logger = LoggerFactory.getLogger(JsonConverter.class);
	/**
	 * Key under which each successful deserialize stores the unparsed body text, whatever its JSON
	 * shape.
	 */
	private static final String JSON_STRING_KEY="AEOLUS-INPUT-JSON-STRING";
	@Override
	public boolean supportSerialize(MediaType mediaType) {
		if(!MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType)
				&&!MediaType.TEXT_JSON_TYPE.isCompatible(mediaType)){
			return false;
		}
		return true;
	}

	@Override
	public boolean supportDeserialize(MediaType mediaType) {
		if(!MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType)
				&&!MediaType.TEXT_JSON_TYPE.isCompatible(mediaType)){
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public MultiValueMap<String, Object> deserialize(AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("开始解析").append(data.getHttpHeaders().getMediaType())
				.append("类型数据!").toString()));
		MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
		this.parseUrlParams(data, params);
		// The body is decoded with the request's content-type charset, or the context default when
		// the header names none.
		Charset charset=data.getRequestContentTypeCharset();
		if(charset==null){
			charset=AeolusContextImpl.getDefaultAeolusContext().getDefaultCharset();
		}
		InputStream input =null;
		String json =null;
		try {
			input = data.getHttpServletRequest().getInputStream();
			json=StreamUtils.copyToString(input, charset);
		} catch (IOException e) {
			throw new AeolusException(e);
		}
		// Stored before the empty check and the parse, so empty, scalar or array bodies still
		// reach the caller as text.
		params.add(JSON_STRING_KEY, json);
		if (StringUtils.isEmpty(json)) {
			return params;
		}
		// IgnoreAutoType keeps fastjson from instantiating classes named by @type in the input;
		// malformed JSON throws fastjson's parse exception, which is not caught here.
		Object inObj=JSON.parse(json, Feature.IgnoreAutoType);
		if(inObj instanceof JSONArray){
			// JSONArray is a List, so put makes its elements the values of key "[]", e.g. [1,2]
			// gives "[]" mapped to [1,2].
			params.put("[]",(JSONArray)inObj);
			return params;
		}
		// A scalar body such as 42 adds nothing beyond the request parameters and the raw text.
		if(!(inObj instanceof JSONObject)){
			return params;
		}
		JSONObject jsonObject = (JSONObject) inObj;
		if (CollectionUtils.isEmpty(jsonObject)) {
			return params;
		}
		Object value = null;
		Record<String, Object> record = null;
		String key=null;
		for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
			key=entry.getKey();
			value = entry.getValue();
			if (value instanceof JSONObject) {
				record = new RecordImpl<String, Object>();
				JSONObject jo = (JSONObject) value;
				record.putAll(jo);
				// Digits are stripped from the key, so {"item1":{...},"item2":{...}} gives two
				// Records under "item"; arrays and plain values keep their key unchanged.
				params.add(key.replaceAll("\\d", ""), record);
			}else if(value instanceof JSONArray){
				JSONArray array=(JSONArray)value;
				// put replaces any request parameter values already stored under this key.
				params.put(key, array);
			}else {
				// add appends, so a request parameter and a body member of the same name both keep
				// their values, request parameter first.
				params.add(key, entry.getValue());
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage(data.getHttpHeaders().getMediaType()
				+ "类型数据解析完成!",params));
		return params;
	}

	/**
	 * Groups request parameters as DefaultConverter.deserialize does: a name with exactly two
	 * dot-separated parts goes into a Record for its first part, keeping only a non-empty first
	 * value, and any other name keeps all its values in order.
	 */
	private void parseUrlParams(AeolusData data,MultiValueMap<String, Object> params) {
		Enumeration<?> enumeration=data.getHttpServletRequest().getParameterNames();
		String[] keys= null;
		String[] values=null;
		String tableName=null;
		String propertyName=null;
		String name=null;
		String value=null;
		Record<String, Object> record=null;
		Map<String, Record<String, Object>> records=new HashMap<String, Record<String, Object>>();
		while(enumeration.hasMoreElements()){
			name=(String)enumeration.nextElement();
			keys=StringUtils.split(name, '.');
			if(keys==null||keys.length!=2){
				values=data.getHttpServletRequest().getParameterValues(name);
				if(values!=null&&values.length>0){
					List<Object> valueList=new LinkedList<Object>();
					for(int i=0;i<values.length;i++){
						valueList.add(values[i]);
					}
					params.put(name, valueList);
				}
				continue;
			}
			tableName=keys[0];
			propertyName=keys[1];
			record=records.get(tableName);
			if(record==null){
				record=new RecordImpl<String, Object>();
				records.put(tableName, record);
			}
			value=data.getHttpServletRequest().getParameter(name);
			if(StringUtils.isNotEmpty(value)) record.setColumn(propertyName, value);
		}
		if(records.isEmpty()){
			return;
		}
		for(Map.Entry<String, Record<String, Object>> entry : records.entrySet()){
			// Digits are stripped here too, so a.x and a2.y end up as two Records under "a".
			params.add(entry.getKey().replaceAll("\\d", ""), entry.getValue());
		}
	}

	@Override
	public void serialize(Object result, AeolusData data)
			throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始序列化json类型数据!",result));
		// A null result writes nothing; otherwise the encoding is set before getWriter, which
		// fixes the writer's charset.
		if(result != null){
			String charset=AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
			HttpServletResponse response=data.getHttpServletResponse();
			response.setCharacterEncoding(charset);
			response.setContentType("text/json");
			try {
				JSON.writeJSONString(response.getWriter(), result, SerializerFeature.WriteDateUseDateFormat);
			} catch (IOException e) {
				throw new AeolusException(e);
			}
		} 
		logger.debug(LogFormatUtils.formatFrameMessage("序列化json类型数据完成!"));
	}
}
