/*
 * For text/plain requests, renders a ModelAndView through BeetlView into HTML and writes that text
 * out directly. Any other non-null result goes to JsonExtConverter and so leaves with a text/json
 * content type. A null result only logs completion.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.view.BeetlView;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * text/plain类型序列化器,视图通过beetl模板渲染,其他数据按json输出
 *  
 */
public class TextViewConverter implements Serializer {

	private static Logger logger = LoggerFactory.getLogger(TextViewConverter.class);

	@Override
	public boolean supportSerialize(MediaType mediaType) {
		MediaType text = new MediaType("text", "plain");
		return text.isCompatible(mediaType);
	}

	@Override
	public void serialize(Object result, AeolusData data) throws AeolusException {
		if (result != null) {
			String charset = AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
			HttpServletResponse response = data.getHttpServletResponse();
			HttpServletRequest request = data.getHttpServletRequest();
			response.setCharacterEncoding(charset);
			try {
				// The class must match exactly, so a ModelAndView subclass takes the JSON path.
				if (!ModelAndView.class.equals(result.getClass())) {
					new JsonExtConverter().serialize(result, data);
				} else {
					ModelAndView view = (ModelAndView) result;

					String html = new BeetlView().converthtml(view, request, response);

					// A charset in the content type overrides the encoding set above, so rendered
					// views always go out as UTF-8 whatever the application encoding is.
					response.setContentType("text/plain;charset=utf-8");
					PrintWriter out = response.getWriter();
					out.write(html);
					out.flush();
					// Closing the writer commits the response, and the view is cleared only after
					// its output is sent.
					out.close();
					view.clear();
				}
			} catch (Exception e) {
				logger.error("序列化text/html类型数据失败", e);
				throw new AeolusException(e);
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("序列化text/html类型数据完成!"));
	}
}
