/*
 * Aeolus interceptor that checks each request's HTTP method and path with
 * ApacheShiroUtils.canCallUri before passing the request down the chain. A permitted call
 * continues. A refused call from an unauthenticated user gets an HTML page whose script sends the
 * whole browser window to the configured login URL. A refused call from an authenticated user
 * raises a 401 RestfulException with code AUTH-0002.
 */
package com.evvino.aeolus.authorize.interceptor;

import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.exception.RestfulException;
import com.evvino.aeolus.interceptor.Interceptor;
import com.evvino.aeolus.interceptor.InterceptorChain;
import com.evvino.aeolus.util.ErrorCodeUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Aeolus拦截器-权限拦截 */
public class AeolusAuthorizeInterceptor implements Interceptor {
	
	/* 日志记录器 */
	private static Logger logger = LoggerFactory.getLogger(AeolusAuthorizeInterceptor.class);

	/* (non-Javadoc)
	 * {@linkplain Interceptor#intercept(AeolusData, InterceptorChain) .} 
	 */
	
	public void intercept(AeolusData aeolusData, InterceptorChain chain)
			throws AeolusException {
		logger.debug(LogUtils.format("开始验证授权!" , aeolusData));
		String method = aeolusData.getHttpMethod();
		String uri = aeolusData.getRequestPath();
		logger.debug(LogUtils.format("请求信息!" , method , uri));
		
		if(ApacheShiroUtils.canCallUri(method, uri)){
			chain.intercept(aeolusData);
		}else{
			if(!ApacheShiroUtils.isAuthenticated()){					
				HttpServletResponse response = aeolusData.getHttpServletResponse();
				// Read from SystemParamUtils, which SystemParamPlugIn fills from T_SYS_PARAM. If
				// the key is unset, the path is empty and the redirect lands on basePath plus "/".
				String loginUrl = SystemParamUtils.getProperty("aeolus.auth.login.url","");
				
				String basePath = aeolusData.getBasePath();
				
				loginUrl = basePath + "/" + loginUrl;
				
				try {
					// Setting top.location moves the whole browser window, not just a frame. The
					// chain is not continued on this path.
					writeRedirectJS(response, loginUrl);
				} catch (IOException e) {
					// A write failure is only logged, and the request then ends without the
					// redirect page.
					logger.error(LogUtils.format("重定向登录页失败!") , e);
				}//~ end of try-catch
				
				
			}else{
				// The subject is signed in but not allowed here. The description is formatted from
				// code AUTH-0002 with the refused URI.
				throw new RestfulException(401 , "AUTH-0002" , ErrorCodeUtils.formatErroDescByErrorCode("AUTH-0002", uri)); 
			}
		}
		
		
		
	}//~ end of method intercept
	
	
	
	/**
	 * Writes a minimal HTML page with redirectURL placed between quotes exactly as given.
	 */
	protected void writeRedirectJS(HttpServletResponse response , String redirectURL) 
		throws IOException{
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>")
		  .append("<script type=\"text/javascript\">")
		  .append("top.location.href=\"").append(redirectURL)
		  .append("\";").append("</script>")
		  .append("</head><body></body></html>");
		pw.write(sb.toString());
		
	}//~ end of method writeRedirectJS
	


}
