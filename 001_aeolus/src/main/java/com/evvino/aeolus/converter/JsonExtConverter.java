/*
 * For JSON media types, writes a result into the servlet response using fastjson in the
 * application's configured encoding. A ModelAndView is first unwrapped to its model. A null result
 * writes nothing but still logs completion.
 */
package com.evvino.aeolus.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.util.LogFormatUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * text/json类型序列化器
 *  
 */
public class JsonExtConverter implements Serializer {

	private static Logger logger = LoggerFactory.getLogger(JsonExtConverter.class);

	@Override
	public boolean supportSerialize(MediaType mediaType) {
		MediaType json = new MediaType("text", "json");
		if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType) || json.isCompatible(mediaType)) {
			return true;
		}
		return false;
	}

	@Override
	public void serialize(Object result, AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始序列化text/json类型数据!", result));
		if (result != null) {
			// The class must match exactly, so a subclass of ModelAndView is serialized as a whole
			// object rather than unwrapped.
			if (ModelAndView.class.equals(result.getClass())) {
				ModelAndView view = (ModelAndView) result;
				result = view.getModel();
				view.clear();
			}
			String charset = AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
			HttpServletResponse response = data.getHttpServletResponse();
			// The encoding must be set before getWriter is called, or the writer would not use it.
			response.setCharacterEncoding(charset);
			response.setContentType("text/json");
			try {
				// Because circular-reference detection is disabled, an object reached twice is
				// written out in full each time rather than as a fastjson $ref marker.
				JSON.writeJSONStringTo(result, response.getWriter(), SerializerFeature.WriteDateUseDateFormat,
						SerializerFeature.DisableCircularReferenceDetect);
			} catch (IOException e) {
				logger.error("序列化text/json类型数据失败", e);
				throw new AeolusException(e);
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("序列化text/json类型数据完成!"));
	}
}
