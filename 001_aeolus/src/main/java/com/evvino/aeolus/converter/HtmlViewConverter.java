/*
 * Serializes handler results for requests whose accepted type is HTML, CSS or an image. A result
 * that is not a ModelAndView goes to the JSON converter. A ModelAndView is rendered by a resolver
 * picked from its view name's suffix, after the response charset is set from the application
 * encoding. The view is cleared only after a successful render; a rendering failure is logged and
 * rethrown as AeolusException.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.view.BeetlView;
import com.evvino.aeolus.view.FileView;
import com.evvino.aeolus.view.JspView;
import com.evvino.aeolus.view.ViewResolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * text/html类型序列化器,视图交给对应的视图解析器(FileView、JspView、BeetlView)渲染,其他数据按json输出
 *  
 */
public class HtmlViewConverter implements Serializer {

	private static Logger logger = LoggerFactory.getLogger(HtmlViewConverter.class);

	@Override
	public boolean supportSerialize(MediaType mediaType) {
		// 浏览器打开页面首选text/html,加载脚本、样式和图片时首选*/*、text/css或image/*
		return mediaType != null && (new MediaType("text", "html").isCompatible(mediaType)
				|| new MediaType("text", "css").isCompatible(mediaType) || new MediaType("image", "*").isCompatible(mediaType));
	}

	@Override
	public void serialize(Object result, AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始序列化text/html类型数据!", result));
		if (result != null) {
			if (!(result instanceof ModelAndView)) {
				// 非视图结果按json输出
				new JsonExtConverter().serialize(result, data);
			} else {
				String charset = AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
				HttpServletResponse response = data.getHttpServletResponse();
				HttpServletRequest request = data.getHttpServletRequest();
				// The charset is set before the resolver writes, because a servlet response fixes
				// its writer's encoding once the writer is obtained.
				response.setCharacterEncoding(charset);
				ModelAndView view = (ModelAndView) result;
				try {
					getViewResolver(view).convert(view, request, response);
				} catch (Exception e) {
					logger.error("序列化text/html类型数据失败", e);
					throw new AeolusException(e);
				}
				view.clear();
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("序列化text/html类型数据完成!"));
	}

	/**
	 * 根据视图名称选择视图解析器:静态资源用FileView,jsp及redirect:用JspView,其他用BeetlView
	 */
	protected ViewResolver getViewResolver(ModelAndView view) {
		// A null view name becomes an empty string, and the suffix check ignores case. So
		// "Main.JS" selects FileView, while a null name falls through to BeetlView.
		String viewname = StringUtils.defaultString(view.getViewName()).toLowerCase();
		if (viewname.endsWith(".js") || viewname.endsWith(".css") || viewname.endsWith(".jpg")
				|| viewname.endsWith(".png") || viewname.endsWith(".gif") || viewname.endsWith(".properties")) {
			return new FileView();
		}
		if (viewname.endsWith(".jsp") || viewname.contains("redirect:")) {
			return new JspView();
		}
		return new BeetlView();
	}
}
