/*
 * Describes a REST call as handlers see it: class, method, arguments, request data and a data
 * access object.
 */
package com.evvino.aeolus.handler;

import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.data.AeolusData;

import java.lang.reflect.Method;

/**
 * REST方法调用拦截器内环传参
 * @ClassName Target
 */
public interface Target {
	
	public Class<?> getCallClass();
	
	public Method getCallMethod();
	
	public Object[] getCallMethodParams();
	
	public AeolusData getAeolusData();
	
	public ActiveRecordDAO getActiveRecordDAO();
	
}
