/*
 * Entry point that interceptors call to hand request data on to the next step.
 */
package com.evvino.aeolus.interceptor;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

/**
 * 请求拦截器链接口
 * @ClassName InterceptorChain
 */
public interface InterceptorChain {
	
    public void intercept(AeolusData aeolusData) throws AeolusException;

}
