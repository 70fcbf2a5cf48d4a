/*
 * Writes a result as a JSONP response of the form callback(json) when the request qualifies, and
 * otherwise hands it to the protected serializeScriptReponse hook. isJsonpRequest decides from the
 * HTTP method, the Accept media types and the callback parameter. supportSerialize accepts the
 * same four script media types, declared below as string and MediaType constants.
 */
package com.evvino.aeolus.converter;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONPSerializer implements Serializer {
	public static final String TEXT_JAVASCRIPT = "text/javascript";
	public static final MediaType TEXT_JAVASCRIPT_TYPE = new MediaType("text",
			"javascript");
	public static final String APPLICATION_JAVASCRIPT ="application/javascript";
	public static final MediaType APPLICATION_JAVASCRIPT_TYPE = new MediaType(
			"application", "javascript");
	public static final String APPLICATION_ECMASCRIPT = "application/ecmascript";
	public static final MediaType APPLICATION_ECMASCRIPT_TYPE = new MediaType(
			"application", "ecmascript");
	public static final String APPLICATION_X_ECMASCRIPT ="application/x-ecmascript";
	public static final MediaType APPLICATION_X_ECMASCRIPT_TYPE = new MediaType(
			"application", "x-ecmascript");
	private static Logger logger = LoggerFactory
			.getLogger(JSONPSerializer.class);

	@Override
	public void serialize(Object result, AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始序列化jsonp请求!",result));
		if (!this.isJsonpRequest(data)) {
			this.serializeScriptReponse(result, data);
			return;
		}
		// By this point isJsonpRequest has checked it is non-empty and made only of word
		// characters, '$' and '.'.
		String jsonpCallback = (String) data.getParam("callback");
		String charset = AeolusContextImpl.getDefaultAeolusContext()
				.getApplicationEncoding();
		HttpServletResponse response = data.getHttpServletResponse();
		response.setCharacterEncoding(charset);
		response.setContentType("text/json");
		// A null result still produces a call, e.g. callback cb gives cb({}), while a map {a:1}
		// gives cb({"a":1}).
		String jsonResult = "{}";
		if (result != null) {
			jsonResult = JSON.toJSONString(result);
		} 
		PrintWriter out = null;
		try {
			// The writer is closed in finally, so nothing more can be written to this response
			// after serialize returns; an IOException is wrapped in AeolusException.
			out = response.getWriter();
			out.println(new StringBuilder(String.valueOf(jsonpCallback)).append("(").append(
					jsonResult).append(")").toString());
			out.flush();
		}catch(IOException e) {
			throw new AeolusException(e);
		}finally{
			if(out!=null){
				out.close();
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("jsonp请求序列化完成!"));
	}

	protected void serializeScriptReponse(final Object result,
			final AeolusData data) throws AeolusException {
		
	}
	/**
	 *jsonp请求定义如下：<br/>
	 *1、请求方法=GET。<br/>
	 *2、请求接受的Media类型包括text/javascript等脚本类型。<br/>
	 *3、请求参数必须包括callback参数，该参数用于返回给客户端的回调函数名。<br/>
	 */
	protected boolean isJsonpRequest(AeolusData data) {
		// A missing or empty Accept list rejects at once; otherwise one script type anywhere in
		// the list suffices, as in [text/html, text/javascript]. With GET, callback=jQuery1.cb
		// passes while callback=cb() fails.
		String method = data.getHttpMethod();
		String jsonpCallback = (String)data.getParam("callback");
		List<MediaType> types = data.getRequestAcceptMediaType();
		if(CollectionUtils.isEmpty(types)){
			return false;
		}
		boolean flag = false;
		for(MediaType t : types){
			flag = TEXT_JAVASCRIPT_TYPE.isCompatible(t)
				|| APPLICATION_JAVASCRIPT_TYPE.isCompatible(t)
				|| APPLICATION_ECMASCRIPT_TYPE.isCompatible(t)
				|| APPLICATION_X_ECMASCRIPT_TYPE.isCompatible(t);
			if(flag)break;
		}
		// the callback name is written into the response unescaped, so only plain identifiers are accepted
		if (flag && "GET".equalsIgnoreCase(method)
				&& StringUtils.isNotEmpty(jsonpCallback)
				&& jsonpCallback.matches("[\\w$.]+"))
			return true;
		return false;
	}

	@Override
	public boolean supportSerialize(MediaType mediaType) {
		// Matches the script types only, so this serializer is picked for such Accept types even
		// when isJsonpRequest later rejects the request.
		if(TEXT_JAVASCRIPT_TYPE.isCompatible(mediaType)
				|| APPLICATION_JAVASCRIPT_TYPE.isCompatible(mediaType)
				|| APPLICATION_ECMASCRIPT_TYPE.isCompatible(mediaType)
				|| APPLICATION_X_ECMASCRIPT_TYPE.isCompatible(mediaType))
			return true;
		return false;
	}
}
