/*
 * Runs handlers in order, then the action; a handler passes control on by calling doHandler on
 * this chain, and the shared index makes each chain single-pass.
 */
package com.evvino.aeolus.handler;

import com.evvino.aeolus.controller.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * REST方法调用拦截器链
 * @ClassName ActionHandlerChain
 */
public class ActionHandlerChain implements HandlerChain{
	private List<Handler> handlers = new ArrayList<Handler>();
	private Action action = null;
    private int index;
    
    public ActionHandlerChain(List<Handler> handlers, Action action) {
		super();
		if(handlers != null) this.handlers.addAll(handlers);
		this.action = action;
	}
    
    public void addHandler(Handler handler) {
        handlers.add(handler);
    }
	
	@Override
	public Object doHandler(Target target) throws Exception {
		if (index < handlers.size()) {
            return handlers.get(index++).doHandler(this, target);
        }else if (index++ == handlers.size()) {
            // With two handlers, calls one and two reach the handlers, call three runs the action,
            // and any later call returns null.
            return this.action.doAction(target.getCallMethodParams());
        }
		return null;
	}
}
