package com.evvino.aeolus.handler;

/**
 * REST方法调用拦截器链接口
 * @ClassName HandlerChain
 */
public interface HandlerChain {
	
	/**
	 * 拦截方法
	 * @Title doHandler
	 * @param target
	 * @return
	 * @throws Exception
	 */
	public abstract Object doHandler(Target target) throws Exception;
}
