/*
 * Base class for web actions that fill a ModelMap with the variables templates read and that write
 * raw text responses. initTplVar collects the cookies, the paths configured in Global, URLs built
 * from the request, a single-valued copy of the request parameters made by setRequestMap, the
 * session, the theme folder and a Beetl WebVariable that wraps the request, response and session.
 * initVar adds only a random token. The render helpers set the content type before taking the
 * writer, and they only print the stack trace when a write fails.
 */
package com.evvino.aeolus.servlet;

import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.util.MultiValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.beetl.ext.web.WebVariable;

public class BaseAction {

	public BaseAction() {
		super();
	}

	public String getTheme(HttpServletRequest request){
		return Global.getTheme(request);
	}
	
	/**
	 * 添加Model消息
	 * @param model
	 */
	protected void initVar(ModelMap model) {
		// RND is a fresh UUID with the dashes removed and letters upper-cased, which gives 32 hex
		// characters that differ on each call.
		model.addAttribute("RND",UUID.randomUUID().toString().replaceAll("-","").toUpperCase());
	}
	
	/**
	 * 添加Model消息
	 * @param model
	 */
	protected void initTplVar(HttpServletRequest request,HttpServletResponse response,ModelMap model){
		//Cookie
		Cookie[] cookies = request.getCookies();
		Map cookieMap = new HashMap();
		// getCookies returns null when the request carries no cookies, and the map then stays
		// empty. When two cookies share a name, the last one wins.
		if (cookies!=null){
			for (Cookie cookie : cookies){
				cookieMap.put(cookie.getName(), cookie.getValue());
			}
		}
		model.addAttribute("cookies", cookieMap);
		
		// 获取工程路径
		model.addAttribute("adminPath", Global.getAdminPath());
		model.addAttribute("frontPath", Global.getFrontPath());
		model.addAttribute("webViewPrex", Global.getWebViewPrex());
		
		//工程路径,即访问应用的根路径
		model.addAttribute("ctx", request.getContextPath());
		//访问主机的ip,scheme,端口
		model.addAttribute("ctxPath", request.getScheme()+"://" +request.getServerName()+":"+ request.getServerPort());
		
		// 工程静态资源路径
		model.addAttribute("ctxStatic", request.getContextPath()+"/static");
		
		//绝对物理路径
		model.addAttribute("ctxAbsWebRoot", request.getSession().getServletContext().getRealPath("")) ;
		
		Map param = request.getParameterMap();
		
		Map param2 = setRequestMap(param);
		model.addAttribute("param", param2); 
		model.addAttribute("DYFORM_VAR", new HashMap());
		model.addAttribute("session", request.getSession());
		// The theme becomes a folder under themes/, so a theme named default gives themes/default.
		model.addAttribute("__THEME__","themes/" + getTheme(request));
		model.addAttribute("additionalDevelVar", new ArrayList());

        WebVariable webVariable = new WebVariable();
        webVariable.setRequest(request);
        webVariable.setResponse(response);
        webVariable.setSession(request.getSession());
        model.addAttribute("servlet",webVariable);
	}

	/**
	 * Reduces each String[] value to its first element, so a=1&a=2 becomes a -> "1". Values of
	 * other types are copied unchanged. An empty array throws ArrayIndexOutOfBoundsException,
	 * which the catch prints, and the method then returns only the entries gathered before it.
	 */
	protected Map setRequestMap(Map param) {
		Map returnMap = new HashMap();
		try {
			Iterator entries = param.keySet().iterator();  
			String name = "";
			String value = "";
			while (entries.hasNext()) {  
			    name = (String) entries.next();  
			    Object objs = param.get(name);
			    if(objs instanceof String[]){
			    	String[] vals = (String[]) objs;
					value = vals[0];
					returnMap.put(name, value);
			    }else{
			    	returnMap.put(name, objs);
			    }
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnMap;
		
	};
	

	/**
	 * Builds a new plain map that holds, for each key of data, the value data.getFirst returns for
	 * it.
	 */
	protected Map<String,Object> getSingleMap(MultiValueMap<String,Object> data) {
		Map<String,Object> returnMap = new HashMap<String,Object>();
		java.util.Iterator iter = data.keySet().iterator();
		while(iter.hasNext()){
			String k = (String)iter.next();
			returnMap.put(k, data.getFirst(k));
		}
		return returnMap;
	}


	/**
	 * 渲染json字符串
	 * 
	 * @param str
	 * 
	 */
	protected void renderJsonStr(HttpServletResponse response,String str) {
		// The content type has to be set before getWriter is called, because only then does the
		// UTF-8 charset set the writer's encoding.
		response.setContentType("text/json;charset=UTF-8");
		try {
			response.getWriter().write(str);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	
	/**
	 * Works like renderJsonStr but with text/html. The writer is neither flushed nor closed here.
	 */
	protected void renderHtmlStr(HttpServletResponse response, String str) {
		response.setContentType("text/html;charset=UTF-8");
		try {
			response.getWriter().write(str);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


}
