package com.evvino.aeolus.context;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.controller.Action;
import com.evvino.aeolus.converter.ConverterMapper;
import com.evvino.aeolus.interceptor.AeolusInterceptorChain;
import com.evvino.aeolus.plugin.AeolusPlugIn;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * 框架环境信息<br>
 * 包含动作,转换器,插件,拦截器等
 * 环境信息
 *
 */
public interface AeolusContext {

	/**
	 * 获取应用编码格式
	 * @return
	 */
	String getApplicationEncoding();

	/**
	 * 获取转换映射器
	 * @return
	 */
	ConverterMapper getConverterMapper();
	
	/**
	 * 获取拦截器链
	 * @return
	 */
	AeolusInterceptorChain getAeolusInterceptorChain();
	
	/**
	 * 获取动作链
	 * @return
	 */
	List<Action> getActions();
	
	/**
	 * 根据请求类型获取指定的动作链
	 * @param httpMethodName
	 * @return
	 */
	List<Action> getActions(String httpMethodName);
	
	/**
	 * 获取框架配置信息
	 * @return
	 */
	AeolusConfig getAeolusConfig();
	
	/**
	 * 获取插件集合
	 * @return
	 */
	Map<String, AeolusPlugIn> getPlugIns();
	
	/**
	 * 获取默认字符集对象
	 * @return
	 */
	Charset getDefaultCharset();
}
