/*
 * Plugin that runs at startup and scans every registered Action. It records each action's address
 * in PermissionContext as open to guests or to any authenticated user, according to a Permission
 * annotation. An annotation on the method wins over one on the class. The key recorded with each
 * address is "SERVICE" for actions where isUserServiceAnnotation is true, and the HTTP method
 * otherwise.
 */
package com.evvino.aeolus.authorize.plugins;

import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.common.PermissionContext;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.controller.Action;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.plugin.AeolusPlugIn;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 权限注解插件 */
public class PermissionAnnontationPlugIn implements AeolusPlugIn {
	
	/* 日志记录器 */
	private static Logger logger = LoggerFactory.getLogger(PermissionAnnontationPlugIn.class);
	

	/* (non-Javadoc)
	 * {@linkplain AeolusPlugIn#init(ServletContext, AeolusContext) .} 
	 */

	public void init(ServletContext servletContext, AeolusContext aeolusContext)
			throws AeolusException {
		logger.debug(LogUtils.format("初始化权限注解环境,开始扫描服务注解!"));
		List<Action> actions = aeolusContext.getActions();
		Class<?> serviceClass = null;
		Method serviceMethod = null;
		Permission permission = null;
		Level level = null;
		
		String httpMethodName = null;
		String url = null;
		for(Action action : actions){
			// For example, an action marked as a service is registered as ("SERVICE", address),
			// and a plain GET action as ("GET", address).
			httpMethodName = action.isUserServiceAnnotation() ? "SERVICE" : action.getHttpMethod();
			url = action.getAddress();
			
			serviceMethod = action.getTargetMethod();
			permission = serviceMethod.getAnnotation(Permission.class);
			
			// A method-level annotation decides on its own. The continue skips the class check, so
			// a method's own level is never overridden by its class's level.
			if(permission != null){
				level = permission.value();
				// Levels other than Guest and Authenticated add nothing to PermissionContext.
				if(Level.Guest == level){
					PermissionContext.addGuestUri(httpMethodName, url);
				}else if(Level.Authenticated == level){
					PermissionContext.addAuthenticatedUri(httpMethodName, url);
				}
				
				continue;
			}
			
			serviceClass = action.getTargetClass();
			permission = serviceClass.getAnnotation(Permission.class);
			// The class annotation is consulted only for methods without their own. Actions
			// carrying neither annotation are registered nowhere.
			if(permission != null){
				level = permission.value();
				if(Level.Guest == level){
					PermissionContext.addGuestUri(httpMethodName, url);
				}else if(Level.Authenticated == level){
					PermissionContext.addAuthenticatedUri(httpMethodName, url);
				}
			}
		}
		
		logger.debug(LogUtils.format("服务注解扫描结束,权限注解环境初始化完成!"));
	}//~ end of method init

	/* (non-Javadoc)
	 * {@linkplain AeolusPlugIn#destroy() .} 
	 */

	public void destroy() {

	}//~ end of method destroy

}//~ end of class PermissionAnnontationPlugIn
