/*
 * Resolves the data source IDs for the log and authorization tables from system parameters. Each
 * lookup passes the framework's default scan ID as its fallback.
 */
package com.evvino.aeolus.authorize.common;

import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.context.AeolusContextImpl;

/**
 * 获取数据库标识的工具类
 */
public final class DataBaseID{
	/**
	 * The private constructor keeps this static helper from being instantiated.
	 */
	private DataBaseID(){
		
	}
	/**
	 * 获取日志数据库连接标识
	 * @return
	 */
	public static String getLogDataBaseID(){
		return SystemParamUtils.getString(Constant.DBID.LOG_ID_KEY,AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID());
	}
	/**
	 * 获取系统数据库连接标识
	 * @return
	 */
	public static String getAuthorizeDataBaseID(){
		return SystemParamUtils.getString(Constant.DBID.AUTHORIZE_ID_KEY,AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID());
	}
}
