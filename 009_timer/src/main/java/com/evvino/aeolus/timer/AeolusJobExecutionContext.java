/*
 * Declares what a scheduled job can reach: its Quartz execution context plus the shared
 * application context, data access object, servlet context and scheduler.
 */
package com.evvino.aeolus.timer;

import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.dao.ActiveRecordDAO;

import javax.servlet.ServletContext;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

public interface AeolusJobExecutionContext {

	JobExecutionContext getJobExecutionContext();
	
	AeolusContext getAeolusContext();
	
	ActiveRecordDAO getActiveRecordDAO();
	
	ServletContext getServletContext();
	
	Scheduler getScheduler();
}
