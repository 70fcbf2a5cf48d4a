package com.evvino.aeolus.plugin;

import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.exception.AeolusException;

import javax.servlet.ServletContext;

/**
 * AEOLUS插件接口
 * @ClassName AeolusPlugIn
 */
public interface AeolusPlugIn {
	/**
	 * 插件初始化
	 * @Title init
	 * @param servletContext
	 * @param context
	 * @throws AeolusException
	 */
	public void init(ServletContext servletContext, AeolusContext context)throws AeolusException;
	
	/**
	 * 插件销毁
	 * @Title destroy
	 */
	public void destroy();
}
