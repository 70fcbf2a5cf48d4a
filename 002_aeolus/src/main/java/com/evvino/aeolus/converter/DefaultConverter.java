/*
 * Reads form-urlencoded input into a parameter map and writes any result as JSON. deserialize
 * merges request parameters, plus a PUT body parsed by parsePutRequestParams, into one
 * MultiValueMap. Names of the form table.column are gathered into one Record per table, and other
 * names keep their raw values. serialize writes the result with fastjson in the application
 * encoding.
 */
package com.evvino.aeolus.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

public class DefaultConverter implements Serializer, Deserializer {
	private static Logger logger = LoggerFactory
			.getLogger(DefaultConverter.class);

	@Override
	public boolean supportSerialize(MediaType mediaType) {
		if (MediaType.WILDCARD_TYPE.isCompatible(mediaType)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean supportDeserialize(MediaType mediaType) {
		if (MediaType.APPLICATION_FORM_URLENCODED_TYPE
				.isCompatible(mediaType)) {
			return true;
		}
		return false;
	}

	@Override
	public MultiValueMap<String, Object> deserialize(AeolusData data)
			throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始解析表单类型数据!"));

		MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
		// Shared by the PUT branch and the parameter loop, so columns for one table name from the
		// body and from request parameters land in the same Record.
		Map<String, Record<String, Object>> records = new HashMap<String, Record<String, Object>>();

		// The Servlet API fills request parameters from a form body only for POST, so a PUT body
		// is parsed here by hand.
		if ("PUT".equalsIgnoreCase(data.getHttpMethod())) {
			for (Map.Entry<String, List<Object>> putEntry : parsePutRequestParams(data).entrySet()) {
				// StringUtils.split drops empty tokens, so "a..b" counts as two parts, while
				// "a.b.c" has three and is kept as a plain parameter.
				String[] putKeys = StringUtils.split(putEntry.getKey(), '.');
				if (putKeys == null || putKeys.length != 2) {
					// put replaces the whole list, so a later request parameter of the same name
					// replaces this value.
					params.put(putEntry.getKey(), putEntry.getValue());
					continue;
				}
				Record<String, Object> putRecord = records.get(putKeys[0]);
				if (putRecord == null) {
					putRecord = new RecordImpl<String, Object>();
					records.put(putKeys[0], putRecord);
				}
				// Only the first body value of a dotted name is used, and an empty value leaves
				// the column unset.
				Object putValue = putEntry.getValue().isEmpty() ? null : putEntry.getValue().get(0);
				if (putValue != null && StringUtils.isNotEmpty(putValue.toString()))
					putRecord.setColumn(putKeys[1], putValue);
			}
		}

		Enumeration<?> enumeration = data.getHttpServletRequest()
				.getParameterNames();
		String[] keys = null;
		String values[] = null;
		String tableName = null;
		String propertyName = null;
		String name = null;
		String value = null;

		Record<String, Object> record = null;
		while (enumeration.hasMoreElements()) {
			name = (String) enumeration.nextElement();
			keys = StringUtils.split(name, '.');
			// Plain names keep every value in order, e.g. ids=1&ids=2 gives ["1","2"]; a name with
			// no values adds nothing.
			if (keys == null || keys.length != 2) {
				values = data.getHttpServletRequest().getParameterValues(name);
				if (values != null && values.length > 0) {
					List<Object> valueList = new LinkedList<Object>();
					for (int i = 0; i < values.length; i++) {
						valueList.add(values[i]);
					}
					params.put(name, valueList);
				}
				continue;
			}
			tableName = keys[0];
			propertyName = keys[1];
			record = records.get(tableName);
			if (record == null) {
				record = new RecordImpl<String, Object>();
				records.put(tableName, record);
			}
			// getParameter returns only the first value of a dotted name, and an empty string
			// leaves the column unset.
			value = data.getHttpServletRequest().getParameter(name);
			if (StringUtils.isNotEmpty(value))
				record.setColumn(propertyName, value);
		}
		if (!records.isEmpty()) {
			for (Map.Entry<String, Record<String, Object>> entry : records
					.entrySet()) {
				// Digits are stripped from the table name, so user1.name and user2.name give two
				// Records both added under "user", in HashMap iteration order.
				params.add(entry.getKey().replaceAll("\\d", ""), entry.getValue());
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("表单类型数据解析完成!",
				params));
		return params;
	}

	/**
	 * Reads the whole body as text in the request's content-type charset, or the context default
	 * when none is given, and adds decoded pairs in body order so repeated names keep every value.
	 * A null stream yields an empty map, read errors and unknown charsets become AeolusException,
	 * and a bare name with no '=' also gets an empty value.
	 */
	protected MultiValueMap<String, Object> parsePutRequestParams(
			AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("特殊处理PUT方法提交的表单数据!"));
		MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
		String paramString = null;
		Charset charset = data.getRequestContentTypeCharset();
		if (charset == null) {
			charset = AeolusContextImpl.getDefaultAeolusContext()
					.getDefaultCharset();
		}
		try {
			InputStream input = data.getHttpServletRequest().getInputStream();
			if (input == null)
				return params;
			paramString = StreamUtils.copyToString(input, charset);
		} catch (IOException e) {
			throw new AeolusException(e);
		}
		if (StringUtils.isNotEmpty(paramString)) {
			// split drops empty pieces, so "a=1&&b=2" gives just two pairs.
			String[] paramPairs = StringUtils.split(paramString, '&');
			String[] pair = null;
			try {
				for (String param : paramPairs) {
					// The body is split on '&' and the first '=' before each name and value is
					// decoded, so encoded '&' or '=' stay inside the value.
					pair = StringUtils.splitPreserveAllTokens(param, "=", 2);
					// URLDecoder turns '+' into a space, e.g. "a+b=1%2B1" gives name "a b" and
					// value "1+1"; a malformed escape throws IllegalArgumentException, which is
					// not caught here.
					if (pair.length == 0)
						continue;
					// a pair without a value ("name=") gets an empty value
					params.add(URLDecoder.decode(pair[0], charset.toString()),
							pair.length > 1 ? URLDecoder.decode(pair[1], charset.toString()) : "");
				}
			} catch (UnsupportedEncodingException e) {
				throw new AeolusException(e);
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage(
				"特殊处理PUT方法提交的表单数据!", paramString));
		return params;
	}

	@Override
	public void serialize(Object result, AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("调用缺省的序列化器,缺省将数据序列化成text/json类型!",
				result));
		// A null result writes nothing and leaves the response headers unset.
		if (result != null) {
			String charset = AeolusContextImpl.getDefaultAeolusContext()
					.getApplicationEncoding();
			HttpServletResponse response = data.getHttpServletResponse();
			// The encoding is set before getWriter is called, since the writer's charset is fixed
			// once it is obtained.
			response.setCharacterEncoding(charset);
			response.setContentType("text/json");
			try {
				// WriteDateUseDateFormat writes dates as formatted strings rather than epoch
				// milliseconds.
				JSON.writeJSONString(response.getWriter(), result,
						SerializerFeature.WriteDateUseDateFormat);
			} catch (IOException e) {
				throw new AeolusException(e);
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage(
				"缺省序列化器完成text/json类型数据序列化!"));
	}
}
