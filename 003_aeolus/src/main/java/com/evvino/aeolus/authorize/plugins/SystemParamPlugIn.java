/*
 * Plugin that copies every row of T_SYS_PARAM into SystemParamUtils as key/value properties at
 * startup, and clears those properties on shutdown. The database id comes from the
 * authorizeDatabaseID context parameter, falling back to the default context's default scan id.
 * The query runs through the shared DAO instance. Afterwards the session held by
 * MybatisSqlSessionContext is committed and closed, whether or not loading succeeded.
 */
package com.evvino.aeolus.authorize.plugins;

import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.plugin.AeolusPlugIn;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 系统参数插件 */
public class SystemParamPlugIn implements AeolusPlugIn {

	/* 日志记录器 */
	private static Logger logger = LoggerFactory.getLogger(SystemParamPlugIn.class);
	
	/**
	 * Servlet context init parameter naming the database that holds T_SYS_PARAM.
	 */
	private static final String AUTHORIZE_DATABASE_ID = "authorizeDatabaseID";
	
	/* (non-Javadoc)
	 * {@linkplain AeolusPlugIn#init(ServletContext, AeolusContext) .} 
	 */

	public void init(ServletContext servletContext , AeolusContext aeolusContext) throws AeolusException {
		String dbid = servletContext.getInitParameter(AUTHORIZE_DATABASE_ID);
		if(StringUtils.isEmpty(dbid)){
			dbid = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID();
		}
		
		logger.debug(LogUtils.format("初始化系统运行参数!"));
		ActiveRecordDAO dao = ActiveRecordDAOImpl.getInstance();
		try {
			// Passing null as the condition lists the whole table.
			List<Record<String, Object>> params = dao.auto(dbid).table("T_SYS_PARAM").list(null);
			
			if(!CollectionUtils.isEmpty(params)){
				String key = null;
				String value = null;
				for(Record<String, Object> param : params){
					key = param.getString("PARAM_KEY");
					value = param.getString("PARAM_VALUE");
					
					// Rows with an empty or null value are skipped, so such keys are never set by
					// this loop.
					if(StringUtils.isNotEmpty(value)){
						SystemParamUtils.setProperty(key, value);
					}
				}
			}
		
			logger.debug(LogUtils.format(new StringBuilder("系统运行参数初始化结束!共设置了").append(params.size()).append("个参数!").toString(), params));
		
		} finally {
			// Commit and close sit in finally, so the session is released even when the query or
			// the loop throws.
			MybatisSqlSessionContext.commit();
			MybatisSqlSessionContext.closeSession();
		}
		
	}//~ end of method init

	/* (non-Javadoc)
	 * {@linkplain AeolusPlugIn#destroy() .} 
	 */

	public void destroy() {
		// Runs on shutdown and removes the properties that init stored in SystemParamUtils.
		logger.debug(LogUtils.format("开始删除系统运行参数!"));
		SystemParamUtils.clear();
		logger.debug(LogUtils.format("系统运行参数删除完成!"));
	}//~ end of method destroy

}//~ end of class SystemParamPlugIn
