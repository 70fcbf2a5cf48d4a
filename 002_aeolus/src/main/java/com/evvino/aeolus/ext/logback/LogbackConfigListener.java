/*
 * Reconfigures Logback when the web application starts. The configuration path comes from the
 * "logbackConfigLocation" context init parameter. A path under WEB-INF is first mapped to a real
 * file path. Logback's current context is then reset and loaded from that resource.
 * contextDestroyed does nothing.
 */
package com.evvino.aeolus.ext.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import com.evvino.aeolus.util.ResourceUtils;
import com.evvino.aeolus.web.util.WebUtils;

import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * 初始化logback日志
 */
public class LogbackConfigListener implements ServletContextListener {

	private static final String CONFIG_LOCATION = "logbackConfigLocation";

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext servletContext = sce.getServletContext();
		String location = servletContext.getInitParameter(CONFIG_LOCATION);
		try {
			// startsWithAny returns false for a null location, so a missing init parameter goes
			// straight to ResourceUtils with null. Other forms, such as a classpath location, are
			// passed on unchanged.
			if (StringUtils.startsWithAny(location, new String[] { "/WEB-INF/", "WEB-INF/", })) {
				location = WebUtils.getRealPath(servletContext, location);
			}
			servletContext.log((new StringBuilder("初始化Logback配置 [")).append(location).append("]").toString());
			URL url = ResourceUtils.getURL(location);
			LoggerContext lc = (LoggerContext) StaticLoggerBinder.getSingleton().getLoggerFactory();
			// Resetting drops the appenders and loggers configured so far, so only the file named
			// here stays in force.
			lc.reset();
			ContextInitializer initializer = new ContextInitializer(lc);
			initializer.configureByResource(url);
		} catch (Exception e) {
			// Failures are logged to the servlet container and not rethrown, so the application
			// still starts with whatever logging state the reset left.
			servletContext.log("初始化Logback配置失败!", e);
		}
	}

}
