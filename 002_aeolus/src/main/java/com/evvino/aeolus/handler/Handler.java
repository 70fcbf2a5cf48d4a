package com.evvino.aeolus.handler;

/**
 * REST方法调用拦截器接口
 * @ClassName Handler
 */
public interface Handler {
	
	/**
	 * 拦截方法
	 * @Title doHandler
	 * @param chain
	 * @param target
	 * @return
	 * @throws Exception
	 */
	public abstract Object doHandler(HandlerChain chain, Target target) throws Exception;
}
