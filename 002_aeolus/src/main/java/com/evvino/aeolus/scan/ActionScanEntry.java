/*
 * Holds what the scan found for one service class: the class, its Path annotation, its methods
 * that carry Path, and a base path. getServicePath joins the base path with the class-level Path
 * value to give the class's URL prefix.
 */
package com.evvino.aeolus.scan;

import com.evvino.aeolus.JsonToStringStyle;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.util.AntPathMatcher;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * REST服务类型扫描条目
 * @ClassName ActionScanEntry
 */
public class ActionScanEntry extends ScanEntry{
	private static AntPathMatcher antPathMatcher = new  AntPathMatcher();
	protected String basePath;
	protected Path pathAnnotion;
	protected Class<?> actionClass;
	/**
	 * Null until addMethod or setMethods is called, so a class with no annotated methods keeps a
	 * null list.
	 */
	protected List<Method> methods;
	
	public ActionScanEntry(String name, File target, boolean directory) {
		super(name, target, directory);
	}
	
	public Path getPathAnnotion() {
		return pathAnnotion;
	}
	public void setPathAnnotion(Path pathAnnotion) {
		this.pathAnnotion = pathAnnotion;
	}

	public Class<?> getActionClass() {
		return actionClass;
	}

	public void setActionClass(Class<?> actionClass) {
		this.actionClass = actionClass;
	}

	public List<Method> getMethods() {
		return methods;
	}

	public void setMethods(List<Method> methods) {
		this.methods = methods;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE)
				.append("name", getName())
				.append("target", getTarget())
				.append("directory", directory)
				.append("pathAnnotion", pathAnnotion)
				.append("actionClass", actionClass)
				.append("methods", methods)
				.append("basePath", basePath).toString();
	}
	
	public void addMethod(Method method){
		if(methods == null){
			// Created lazily on the first add; methods keep the order in which they are added.
			methods = new LinkedList<Method>();
		}
		methods.add(method);
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	public String getServicePath() {
		// Requires a Path annotation to have been set first, since its value is read directly.
		String classPath = this.pathAnnotion.value();
		return antPathMatcher.combine(basePath, classPath);
	}
}
