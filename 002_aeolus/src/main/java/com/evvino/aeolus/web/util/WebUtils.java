package com.evvino.aeolus.web.util;

import java.io.FileNotFoundException;

import javax.servlet.ServletContext;

/**
 * Web应用工具
 */
public abstract class WebUtils {

	/**
	 * 取Web应用内路径对应的文件系统路径
	 * @param servletContext 应用上下文
	 * @param path 应用内路径,如 /WEB-INF/logback.xml
	 * @return 文件系统路径
	 * @throws FileNotFoundException 应用未解压部署等原因无法取得路径时
	 */
	public static String getRealPath(ServletContext servletContext, String path) throws FileNotFoundException {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		String realPath = servletContext.getRealPath(path);
		if (realPath == null) {
			throw new FileNotFoundException("无法取得Web应用路径[" + path + "]对应的文件系统路径");
		}
		return realPath;
	}
}
