/*
 * Serves each HTTP request by wrapping the request and response in an AeolusData object, getting
 * the interceptor chain from the default context and handing the data to that chain. The debug log
 * lines mark each of these three steps.
 */
package com.evvino.aeolus.servlet;

import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.data.AeolusDataImpl;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.interceptor.AeolusInterceptorChain;
import com.evvino.aeolus.util.LogFormatUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    :主servlet实现类。负责具体拦截器链的执行。
 */
public class AeolusServlet extends AbstractHTTPServlet {
	
	private static final long serialVersionUID = 4838862974023589754L;
	private static Logger logger = LoggerFactory.getLogger(AeolusServlet.class);
	/** 
	 * 具体的拦截器链执行逻辑，通过默认上下文-->获取拦截器链对象--->拦截器链按顺序执行
	 * @param request
	 * @param response
	 */
	@Override
	protected void invoke(HttpServletRequest request,HttpServletResponse response)throws AeolusException{
		logger.debug(LogFormatUtils.formatFrameMessage("创建AeolusData对象!"));
		AeolusData data = new AeolusDataImpl(request,response);
		logger.debug(LogFormatUtils.formatFrameMessage("获取拦截器链条!"));
		// The chain is looked up from the default context on every call rather than kept in a
		// field, so the servlet itself holds no state between requests.
		AeolusInterceptorChain chain = AeolusContextImpl.getDefaultAeolusContext().getAeolusInterceptorChain();
		logger.debug(LogFormatUtils.formatFrameMessage("开始执行拦截链!"));
		// An AeolusException thrown by the chain leaves invoke unchanged.
		chain.intercept(data);
	}

}
