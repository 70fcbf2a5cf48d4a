package com.evvino.aeolus.servlet;

import java.util.LinkedHashMap;

/**
 * 视图模型数据,按加入顺序保存
 */
public class ModelMap extends LinkedHashMap<String, Object> {

	/** 串行号 **/
	private static final long serialVersionUID = -2387425375716371547L;

	/**
	 * 添加模型属性
	 * @param attributeName 属性名
	 * @param attributeValue 属性值
	 * @return 本模型,便于连续调用
	 */
	public ModelMap addAttribute(String attributeName, Object attributeValue) {
		put(attributeName, attributeValue);
		return this;
	}
}
