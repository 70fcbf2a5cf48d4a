/*
 * Dispatches one request. It fetches the actions registered for the request's HTTP method from the
 * default AeolusContext and picks the first whose support accepts the request. It then runs that
 * action's invoke and logs the elapsed nanoseconds. The order of the returned list decides which
 * action wins when several match. A request with no matching action ends in a RestfulException
 * with status 404.
 */
package com.evvino.aeolus.controller;

import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.exception.RestfulException;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明：实际服务中的流程控制器，作为独立的运行处理请求而存在，
 * 负责将不同的请求根据程序设计的目标分发至不同的业务Bus中,同时
 * 将处理过程中的属性信息以及具体的参数通过AeolusData的类进行传递
 */
public class AeolusControllerImpl implements AeolusController{
	//系统日志对象
	private static Logger logger=LoggerFactory.getLogger(AeolusControllerImpl.class);
    
    @Override
	public void execute(AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("请求参数:" + data));
		//从上下文中获取所需要调用的服务对应的Action
		logger.debug(LogFormatUtils.formatFrameMessage("准备从上下文环境中获取执行具体请求的Action"));
		//根据请求Method，获取存放在AeolusContext中的该类型请求的所有Action集合(此处所有项目中的Controller中的所有Action)
		List<Action> actions=AeolusContextImpl.getDefaultAeolusContext().getActions(data.getHttpMethod());
		//获取支持当前的Action()
		Action action=null;
		// The search stops at the first supporting action; the return after invoke keeps a handled
		// request from reaching the 404 below.
		for(Iterator<Action> iterator=actions.iterator();iterator.hasNext();){
			action=iterator.next();
			//寻找到处理当前请求的Action
			if(action.support(data)){
				//记录日志
				logger.debug(action.toString());
				logger.debug(LogFormatUtils.formatFrameMessage("调用["
						+ action.getCanonicalServiceMethodName() + "]代理方法执行业务请求!"));
				//获取请求开始时间
				long start = System.nanoTime();
				//执行请求的Action
				action.invoke(data);
				// Exceptions from invoke propagate before this point, so a failed call leaves no
				// timing entry in the log.
				long end = System.nanoTime();
				//记录日志
				logger.debug(LogFormatUtils.formatFrameMessage(
						"业务代理[" + action.getCanonicalServiceMethodName() + "]"
								+ "方法执行结束!.总耗时(" + (end - start) + ")" + "ns!"));
				return;
			}
		}
		//如果无法找到资源
		logger.error(LogFormatUtils.formatFrameMessage("无法找到访问的资源.", data.getRequestPath()));
		//系统异常
		throw new RestfulException(404, "0002");
	}

}
