/*
 * Request step that lets processing continue by calling intercept on the given chain.
 */
package com.evvino.aeolus.interceptor;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

/**
 * 请求拦截器接口
 * @ClassName Interceptor
 */
public interface Interceptor {
	
    public void intercept(AeolusData aeolusData, InterceptorChain chain) throws AeolusException;

}
