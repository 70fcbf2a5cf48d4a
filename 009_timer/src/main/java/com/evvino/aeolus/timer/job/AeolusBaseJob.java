/*
 * Base class for Quartz jobs that wraps a subclass's run in a MyBatis transaction. execute binds
 * the Quartz context into the Aeolus job context and calls run, then commits when run returns. On
 * AeolusException it rolls back and rethrows as JobExecutionException. In every case it then
 * clears the context and closes the session.
 */
package com.evvino.aeolus.timer.job;

import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.timer.AeolusJobExecutionContext;
import com.evvino.aeolus.timer.AeolusJobExecutionContextImpl;
import com.evvino.aeolus.util.LogFormatUtils;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aeolus框架的作业抽象类,为作业提供事务管理功能
 * 
 * 
 */
public abstract class AeolusBaseJob implements Job {

	private static Logger logger = LoggerFactory.getLogger(AeolusBaseJob.class);

	/**
	 * 执行作业;不可覆盖,由Quartz框架调用
	 * 
	 * <PRE>
	 * 提供事务管理,job执行成功,提交事务;
	 * 当有AeolusException异常抛出时,回滚事务
	 * </PRE>
	 * 
	 * @param context
	 */
	public final void execute(JobExecutionContext context)
			throws JobExecutionException {
		AeolusJobExecutionContextImpl ajec = null;
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("准备开始执行作业!"));
			/*
			 * 初始化AeolusJobExecutionContext对象,并运行作业
			 */
			ajec = (AeolusJobExecutionContextImpl) AeolusJobExecutionContextImpl
					.getAeolusJobExecutionContext();
			ajec.setJobExecutionContext(context);
			/*
			 * 运行作业
			 */
			this.run(ajec);
			/*
			 * 提交事务
			 */
			logger.debug(LogFormatUtils.formatFrameMessage("作业执行完毕提交事务!"));
			// The commit is reached only when run returns normally.
			MybatisSqlSessionContext.commit();
		} catch (AeolusException e) {
			/*
			 * 回滚事务
			 */
			logger
					.debug(LogFormatUtils.formatFrameMessage(
							"回滚事务,作业发生com.evvino.aeolus.exception.AeolusException异常!"));
			MybatisSqlSessionContext.rollback();
			// The original exception is kept as the cause. Other exception types skip the rollback
			// and propagate unwrapped, though the finally block still runs.
			throw new JobExecutionException(e);
		} finally {
			/*
			 * 释放AeolusJobExecutionContext对象
			 */
			if (ajec != null) {
				// ajec is still null if getting the context failed, so this guard keeps a
				// NullPointerException from hiding the first error.
				ajec.clearJobExecutionContext();
			}
			/*
			 * 关闭数据库连接
			 */
			logger.debug(LogFormatUtils.formatFrameMessage("关闭数据库连接,释放连接资源!"));
			// Runs after the commit or rollback on every path, so each execution ends with its
			// session closed.
			MybatisSqlSessionContext.closeSession();
		}
	}
	
	/**
	 * 运行作业
	 * 
	 * @param jobContext
	 */
	public abstract void run(AeolusJobExecutionContext jobContext)
			throws ServiceException;
}
