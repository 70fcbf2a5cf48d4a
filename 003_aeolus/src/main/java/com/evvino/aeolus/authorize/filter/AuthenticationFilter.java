/*
 * Servlet filter that lets a request through only when ApacheShiroUtils reports the current
 * subject as authenticated, and otherwise redirects the browser to a login page. init reads the
 * login path and an optional port from the filter's init parameters. doFilter then builds an
 * absolute base URL from the request's scheme, host and context path plus that port, and appends
 * the login path to it.
 */
package com.evvino.aeolus.authorize.filter;

import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 登录用户认证过滤器 */
@Deprecated
public class AuthenticationFilter implements Filter {
	
	/**
	 * Names of the filter init parameters that init reads.
	 */
	private static final String LOGIN_URL = "loginUrl";
	
	private static final String SERVER_PORT_KEY = "serverPort";

	/* 日志记录器 */
	private static Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);
	
	/* 登录页资源地址 */
	private String loginUrl = null;
	
	/**
	 * Port used in redirect URLs. When no init parameter sets it, the port of the first request is
	 * stored here and reused for every later request.
	 */
	private String serverPort = null;
	
	/* (non-Javadoc)
	 * {@linkplain Filter#destroy() .} 
	 */
	public void destroy() {

	}

	/* (non-Javadoc)
	 * {@linkplain Filter#doFilter(ServletRequest, ServletResponse, FilterChain) .} 
	 */

	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		
		logger.debug(LogUtils.format("过滤用户是否登录"));
		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String path = request.getContextPath();
		
		if(StringUtils.isEmpty(serverPort)){
			serverPort = request.getServerPort() + "";
		}
		
		String basePath = request.getScheme() + "://" + request.getServerName() + ":" + serverPort + path + "/";
		
		if(!ApacheShiroUtils.isAuthenticated()){
			response.sendRedirect(basePath + loginUrl);
			// Returning without calling the chain means the requested resource is never served to
			// an unauthenticated user.
			return;
		}else{
			chain.doFilter(request, response);
		}
		

	}

	/* (non-Javadoc)
	 * {@linkplain Filter#init(FilterConfig) .} 
	 */

	public void init(FilterConfig config) throws ServletException {
		this.loginUrl = config.getInitParameter(LOGIN_URL);
		if(loginUrl == null){
			// An absent loginUrl becomes empty, so the redirect goes to the base path itself
			// rather than appending "null".
			loginUrl = "";
		}
		
		this.serverPort = config.getInitParameter(SERVER_PORT_KEY);
	}

}
