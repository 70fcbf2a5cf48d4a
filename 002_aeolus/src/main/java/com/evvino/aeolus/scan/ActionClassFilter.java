/*
 * Decides during a classpath scan which entries are REST service classes. A file ending in .class
 * is turned into a class name, skipped if it matches an exclude pattern, and accepted only if it
 * loads as a concrete class carrying Path.
 */
package com.evvino.aeolus.scan;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.PatternMatchUtils;

import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务类过滤器
 * @ClassName ActionClassFilter
 */
public class ActionClassFilter implements ScanEntryFilter{
	private static Logger logger = LoggerFactory.getLogger(ActionClassFilter.class);
	
	private List<String> excludes = null;

	@Override
	public boolean accept(ScanEntry entry) {
		String name = entry.getName();
		if(!entry.isDirectory() && StringUtils.endsWith(name, ".class")){
			name = getClassName(name);
			if(isExclude(name)){
				return false;
			}
			if(hasPathAnnocation(name)){
				// On acceptance the entry's name is rewritten to the dotted class name, so later
				// steps can load the class with Class.forName.
				entry.setName(name);
				return true;
			}
		}
		return false;
	}
	
	private boolean isExclude(String className) {
		return PatternMatchUtils.simpleMatch(excludes, className);
	}

	private boolean hasPathAnnocation(String className){
		try {
			// Loading here also runs the class's static initializers; any failure, linkage errors
			// included, is logged and the class is treated as not a service.
			Class<?> clazz = Class.forName(className);
			if(clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) return false;
			Path path = clazz.getAnnotation(Path.class);
			if(path == null){
				return false;
			}
			return true;
		} catch (Throwable e) {
			logger.warn(LogFormatUtils.formatFrameMessage("过滤Action扫描发生异常", className), e);
		}
		return false;
	}

	private String getClassName(String clsName){
		// For example, com/evvino/a/Foo.class becomes com.evvino.a.Foo.
		String name = StringUtils.replace(clsName, "/", ".");
		return StringUtils.substringBeforeLast(name, ".class"); 
	}
	
	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}

	public void addExclude(String exclude) {
		if(excludes == null){
			excludes = new LinkedList<String>();
		}
		excludes.add(exclude);
	}
}
