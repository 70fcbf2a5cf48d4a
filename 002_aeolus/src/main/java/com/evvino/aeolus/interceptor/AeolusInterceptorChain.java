/*
 * Passes request data through the interceptors in order and then to the controller; an interceptor
 * lets the request continue by calling intercept on the chain.
 */
package com.evvino.aeolus.interceptor;

import com.evvino.aeolus.controller.AeolusController;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求拦截器链默认实现
 * @ClassName AeolusInterceptorChain
 */
public class AeolusInterceptorChain implements InterceptorChain {
	private List<Interceptor> interceptors = new ArrayList<Interceptor>();
	private AeolusController controller = null;
    private int index;

    public AeolusInterceptorChain(List<Interceptor> interceptors, AeolusController controller) {
    	super();
    	if(interceptors != null) this.interceptors.addAll(interceptors);
    	this.controller = controller;
    }
    
    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }
    
	@Override
	public void intercept(AeolusData aeolusData) throws AeolusException {
		if (index < interceptors.size()) {
            interceptors.get(index++).intercept(aeolusData, this);
        } else if (index++ == interceptors.size()) {
            // Runs only once: index moves past the size here, so further calls do nothing, and an
            // interceptor that never calls the chain keeps the controller from running.
            controller.execute(aeolusData);
        }
	}
	
}
