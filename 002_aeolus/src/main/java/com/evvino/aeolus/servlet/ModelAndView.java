/*
 * Pairs a view name with model data and a root flag. The model is a ModelMap created lazily on
 * first access, so getModel never returns null.
 */
package com.evvino.aeolus.servlet;

import java.util.Map;

/**
 * 视图名称及其模型数据
 */
public class ModelAndView {

	/** 视图名称 **/
	private String viewName;

	/** 模型数据 **/
	private ModelMap model;

	/** 视图名称是否为根路径(不加视图资源前缀) **/
	private boolean root;

	public ModelAndView() {
	}

	public ModelAndView(String viewName) {
		this.viewName = viewName;
	}

	public ModelAndView(String viewName, Map<String, ?> model) {
		this.viewName = viewName;
		if (model != null) {
			// Copies the entries, so later changes to the passed map are not seen here.
			getModelMap().putAll(model);
		}
	}

	public String getViewName() {
		return viewName;
	}

	/**
	 * @return 模型数据,未设置时为空模型
	 */
	public Map<String, Object> getModel() {
		return getModelMap();
	}

	private ModelMap getModelMap() {
		if (model == null) {
			model = new ModelMap();
		}
		return model;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	/**
	 * 释放视图名称及模型的引用;已取出的模型不被清空
	 */
	public void clear() {
		this.viewName = null;
		// After clear, getModel hands out a new empty model.
		this.model = null;
	}
}
