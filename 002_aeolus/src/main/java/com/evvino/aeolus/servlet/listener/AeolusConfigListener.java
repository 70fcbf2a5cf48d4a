/*
 * Servlet context listener that starts the framework when the web application starts and destroys
 * its plugins when it stops. Startup records the application's real root path as a system property
 * and resolves the config location. It then builds the configuration, initializes the shared
 * context, starts MyBatis when a MyBatis config is produced, and creates, initializes and
 * registers each plugin. Started plugins are kept in plugIns so shutdown can destroy them in
 * reverse start order. Any startup failure is logged and rethrown, which aborts startup.
 */
package com.evvino.aeolus.servlet.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.config.AeolusConfigBuilder;
import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.ext.dao.MybatisEnvironmentEntry;
import com.evvino.aeolus.plugin.AeolusPlugIn;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.ResourceUtils;
import com.evvino.aeolus.web.util.WebUtils;

/**
 * 启动Aeolus框架：构建配置、启动Mybatis、初始化上下文并按声明顺序启动插件，
 * 容器关闭时销毁插件。
 */
public class AeolusConfigListener implements ServletContextListener {

	private static Logger logger = LoggerFactory.getLogger(AeolusConfigListener.class);

	// 项目配置文件位置的context-param名称
	private static final String CONFIG_LOCATION = "aeolusConfigLocation";

	// 缺省的项目配置文件位置
	private static final String DEFAULT_CONFIG_LOCATION = "classpath:aeolus-config.xml";

	// 保存Web应用根路径的系统属性名称
	private static final String ROOT_PATH_KEY = "aeolus.root";

	// 按启动顺序保存的插件
	private final List<AeolusPlugIn> plugIns = new ArrayList<AeolusPlugIn>();

	/**
	 * 保存Web应用根路径的系统属性名称
	 * @return 系统属性名称
	 */
	public static String getRootPathKey() {
		return ROOT_PATH_KEY;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext servletContext = sce.getServletContext();
		// getRealPath can return null when the application is not expanded on disk, and the
		// property is then left unset.
		String rootPath = servletContext.getRealPath("/");
		if (rootPath != null) {
			System.setProperty(ROOT_PATH_KEY, rootPath);
		}
		// A missing or empty context-param falls back to the classpath default.
		String location = StringUtils.defaultIfEmpty(servletContext.getInitParameter(CONFIG_LOCATION), DEFAULT_CONFIG_LOCATION);
		try {
			// WEB-INF paths are relative to the web application, so they are turned into a file
			// system path before loading.
			if (StringUtils.startsWithAny(location, new String[] { "/WEB-INF/", "WEB-INF/" })) {
				location = WebUtils.getRealPath(servletContext, location);
			}
			logger.info(LogFormatUtils.formatFrameMessage("加载Aeolus配置文件!", location));
			AeolusConfigBuilder builder = new AeolusConfigBuilder(ResourceUtils.getURL(location));
			AeolusConfig config = builder.buildAeolusConfig();
			// 元数据扫描读取上下文中的应用编码，所以先初始化上下文
			AeolusContextImpl.init(config);
			String xml = builder.buildMybatisConfig();
			// Null means no MyBatis configuration was generated, and MyBatis is not started.
			if (xml != null) {
				MybatisEnvironmentEntry.startMybatis(xml, config);
			}
			AeolusContext context = AeolusContextImpl.getDefaultAeolusContext();
			for (Map.Entry<String, Class<? extends AeolusPlugIn>> entry : config.getPlugins().entrySet()) {
				logger.info(LogFormatUtils.formatFrameMessage("启动插件!", entry.getKey(), entry.getValue()));
				// Each plugin class needs an accessible no-argument constructor. A plugin is
				// initialized before it is registered in the context and remembered for shutdown.
				AeolusPlugIn plugIn = entry.getValue().newInstance();
				plugIn.init(servletContext, context);
				((AeolusContextImpl) context).addPlugIn(entry.getKey(), plugIn);
				plugIns.add(plugIn);
			}
			logger.info(LogFormatUtils.formatFrameMessage("Aeolus框架启动成功!"));
		} catch (Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("Aeolus框架启动失败!"), e);
			// Rethrowing as IllegalStateException reports the failure to the container. Plugins
			// started before the failure remain in plugIns.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		List<AeolusPlugIn> reversed = new ArrayList<AeolusPlugIn>(plugIns);
		// Reverse order, so each plugin is destroyed before the plugins that were started ahead of
		// it.
		Collections.reverse(reversed);
		for (AeolusPlugIn plugIn : reversed) {
			try {
				plugIn.destroy();
			} catch (RuntimeException e) {
				logger.error(LogFormatUtils.formatFrameMessage("销毁插件失败!", plugIn), e);
			}
		}
		// Clearing drops the references, so a repeated destroy call finds no plugins.
		plugIns.clear();
	}
}
