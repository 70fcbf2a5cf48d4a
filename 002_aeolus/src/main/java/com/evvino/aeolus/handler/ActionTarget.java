/*
 * Carries one REST call through the handler chain: the action class, the method, its arguments and
 * the request data as given to the constructor, plus the shared ActiveRecordDAO instance.
 */
package com.evvino.aeolus.handler;

import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.data.AeolusData;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * REST方法调用定义对象
 * @ClassName ActionTarget
 */
public class ActionTarget implements Target{
	private Class<?> actionClass;
	private Method actionMethod;
	private Object[] params;
	private AeolusData data;
	
	
	public ActionTarget(Class<?> actionClass, Method actionMethod, Object[] params, AeolusData data) {
		super();
		this.actionClass = actionClass;
		this.actionMethod = actionMethod;
		this.params = params;
		this.data = data;
	}


	@Override
	public Class<?> getCallClass() {
		return actionClass;
	}


	@Override
	public Method getCallMethod() {
		return actionMethod;
	}


	@Override
	public Object[] getCallMethodParams() {
		// Returns the stored array itself, so a handler that changes its elements changes the
		// arguments the action receives.
		return params;
	}


	@Override
	public AeolusData getAeolusData() {
		return data;
	}
	
	@Override
	public ActiveRecordDAO getActiveRecordDAO() {
		// Not stored per target; each call asks ActiveRecordDAOImpl for its instance.
		return ActiveRecordDAOImpl.getInstance();
	}


	@Override
	public String toString() {
		return new StringBuilder("ActionTarget [callClass=").append(actionClass)
				.append(", callMethod=").append(actionMethod)
				.append(", callMethodParams=")
				.append(Arrays.toString(params)).append(", aeolusData=")
				.append(data).append("]").toString();
	}
}
