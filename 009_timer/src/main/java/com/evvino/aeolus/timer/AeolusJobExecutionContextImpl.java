/*
 * Holds one process-wide job context, created by init and returned by
 * getAeolusJobExecutionContext, which rejects the call through Assert if init has not run yet. The
 * servlet context, application context and data access object are fixed when init runs. The
 * scheduler is attached later through setScheduler, so getScheduler returns null until then. The
 * Quartz execution context is kept per thread: each thread sees only the value it set itself,
 * until clearJobExecutionContext removes it.
 */
package com.evvino.aeolus.timer;

import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.util.Assert;

import javax.servlet.ServletContext;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

public class AeolusJobExecutionContextImpl implements AeolusJobExecutionContext {

	private static final ThreadLocal<JobExecutionContext> JOB_EXECUTION_CONTEXTS = new ThreadLocal<JobExecutionContext>();
	
	private static AeolusJobExecutionContext defaultContext = null;
	
	private ServletContext servletContext = null;
	
	private AeolusContext aeolusContext = null;
	
	private ActiveRecordDAO activeRecordDAO = null;
	
	private Scheduler scheduler = null;
	
	private AeolusJobExecutionContextImpl(ServletContext servletContext, 
			AeolusContext aeolusContext, ActiveRecordDAO activeRecordDAO){
		super();
		this.servletContext = servletContext;
		this.aeolusContext = aeolusContext;
		this.activeRecordDAO = activeRecordDAO;
	}
	
	/**
	 * Synchronized so that concurrent calls cannot interleave. A later call replaces the earlier
	 * context, and the new instance starts with a null scheduler until setScheduler is called
	 * again.
	 */
	public static synchronized void init(ServletContext servletContext, 
			AeolusContext aeolusContext, ActiveRecordDAO activeRecordDAO) {
		defaultContext = new AeolusJobExecutionContextImpl(servletContext, aeolusContext, activeRecordDAO);
	}
	
	public static final AeolusJobExecutionContext getAeolusJobExecutionContext() {
		Assert.notNull(defaultContext, "不存在定时任务上下文环境!");
		return defaultContext;
	}
	
	public JobExecutionContext getJobExecutionContext() {
		return JOB_EXECUTION_CONTEXTS.get();
	}

	/**
	 * Binds the context to the calling thread only. Reads from other threads still return their
	 * own value, or null if they never set one.
	 */
	public void setJobExecutionContext(JobExecutionContext jobExecutionContext) {
		JOB_EXECUTION_CONTEXTS.set(jobExecutionContext);
	}
	
	public void clearJobExecutionContext() {
		JOB_EXECUTION_CONTEXTS.remove();
	}

	public AeolusContext getAeolusContext() {
		return aeolusContext;
	}

	public ActiveRecordDAO getActiveRecordDAO() {
		return activeRecordDAO;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}
}
