/*
 * Serves REST calls over the log database's LOGGING_EVENT data: a paged search with the newest
 * events first, a call that empties the log tables, and a call that returns the stack-trace lines
 * of one event. Every method reaches the log database through the activeRecordDAO field. That
 * field starts null, so setActiveRecordDAO must run before any request arrives. The search widens
 * its date bounds to whole days before querying. The stack-trace call rewrites tabs and line ends
 * to separators the caller chooses.
 */
package com.evvino.aeolus.authorize.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.common.Constant;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.ext.rs.ResultVO;
import com.evvino.aeolus.util.TimestampUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 系统运行日志信息服务 */
@Path(value = "/syslog" , desc = "系统运行日志服务接口")
public class SystemLogFacade {
	
	/* 日志记录器 */
	private static Logger logger = LoggerFactory.getLogger(SystemLogFacade.class);
	
	/* 数据库操作组件 */
	protected ActiveRecordDAO activeRecordDAO = null;
	
	/**
	 * Answers GET on the base path. The condition record is both the filter input and the object
	 * changed in place, so the query sees the widened bounds.
	 */
	@Path(value = "" , desc = "获取符合搜索条件的系统运行日志信息分页封装")
	@HttpMethod("GET")
	public Page<Record<String, Object>> getSystemLogsPage(AeolusData aeolusData) throws FacadeException{
		logger.debug(LogUtils.format("获取当前用户所具有且符合搜索条件的菜单信息分页封" , aeolusData));
		
		Pageable pageable = aeolusData.getPageRequest();
		Record<String, Object> condition = aeolusData.getRecord();
		
		// Both bounds arrive as strings, and an absent or empty one is left untouched.
		String minTimestmp = condition.getString("MIN_TIMESTMP");
		String maxTimestmp = condition.getString("MAX_TIMESTMP");
		if(StringUtils.isNotEmpty(minTimestmp)){
			// Replaced with the timestamp TimestampUtils gives for the start of that day, so every
			// event from the first searched day is included.
			condition.setColumn("MIN_TIMESTMP", TimestampUtils.getOneDayStartTimestamp(minTimestmp));
		}
		
		if(StringUtils.isNotEmpty(maxTimestmp)){
			// The matching end-of-day timestamp, so events late on the last searched day are not
			// cut off.
			condition.setColumn("MAX_TIMESTMP", TimestampUtils.getOneDayEndTimestamp(maxTimestmp));
		}
		
		// Sorting on TIMESTMP descending puts the latest events on the first page, and pageable
		// picks the window.
		return activeRecordDAO.auto(DataBaseID.getLogDataBaseID()).table("LOGGING_EVENT").addSortOrder("TIMESTMP", "DESC").page(pageable, condition);
	}
	
	@Path(value="clear" , desc="清空系统运行日志")
	@Service
	public void clearSystemLogs() throws FacadeException{
		logger.debug(LogUtils.format("清空系统运行日志"));
		
		// Runs the three mapped truncate statements one after another against the log database,
		// each as its own call.
		activeRecordDAO.statement(DataBaseID.getLogDataBaseID()).delete("SystemLog.truncateLEP");
		
		activeRecordDAO.statement(DataBaseID.getLogDataBaseID()).delete("SystemLog.truncateLEE");
		
		activeRecordDAO.statement(DataBaseID.getLogDataBaseID()).delete("SystemLog.truncateLE");
	}
	
	@Path(value="/est" , desc = "获取指定错误日志ID对应的异常堆栈信息")
	@HttpMethod("GET")
	public ResultVO<String> getExceptionStackTrace(AeolusData aeolusData) throws FacadeException{
		logger.debug(LogUtils.format("获取指定错误日志ID对应的异常堆栈信息", aeolusData));
		
		// Without an EVENT_ID the query is skipped, and the caller gets a successful result
		// holding an empty string.
		String eventID = (String) aeolusData.getParam("EVENT_ID");
		// Callers may override the line break and the tab. The defaults, Constant.LINE_SEPARATOR
		// and a real tab, leave the stored text unchanged.
		String lineSeparator = aeolusData.getParam("LINE_SEPARATOR", Constant.LINE_SEPARATOR);
		String tabString = aeolusData.getParam("TAB_SEPARATOR", "\t");
		
		StringBuilder sb = new StringBuilder();
		if(StringUtils.isNotEmpty(eventID)){
			List<String> est = activeRecordDAO.statement(DataBaseID.getLogDataBaseID()).loadList("SystemLog.loadExceptionList", eventID);
			if(est != null && !est.isEmpty()){
				for(String line : est){
					// Each line has its tabs swapped for tabString, and lineSeparator is appended
					// after every line, the last one included. For example, with LINE_SEPARATOR
					// "<br/>", the lines "a" and "\tb" become "a<br/>\tb<br/>".
					sb.append(StringUtils.replace(line, "\t", tabString)).append(lineSeparator);
				}
			}
		}
		
		String stackTrace = sb.toString();
		
		// Flagged as successful in every case, even when no lines were found.
		ResultVO<String> result = new ResultVO<String>(true);
		result.setResult(stackTrace);
		
		return result;
		
	}

	
	/**********************************Setter位置***********************************/
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO){
		// Injection point for the DAO that every endpoint uses.
		this.activeRecordDAO = activeRecordDAO;
	}
	
}
