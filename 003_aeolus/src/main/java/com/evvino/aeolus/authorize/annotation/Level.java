/*
 * Ranks role access levels, each constant carrying an integer from 0 for guests to 3 for super
 * users.
 */
package com.evvino.aeolus.authorize.annotation;

/**
 * 角色权限级别
 */
public enum Level {
	/** 访客用户 */
	Guest(0),
	/** 系统注册用户 */
	Authenticated(1),
	/** 系统注册用户 + 动态权限认证*/
	Force(2),
	/** 超级用户 */
	SuperUserAccess(3);
	
	private int value;
	
	private Level(int value){
		this.value=value;
	}
	
	public int value(){
		return this.value;
	}

}
