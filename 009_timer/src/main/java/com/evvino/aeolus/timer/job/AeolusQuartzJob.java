/*
 * Quartz job that hands the work to an AeolusJob held in target, with the same transaction
 * handling as AeolusBaseJob. It commits after a normal run, and on AeolusException it rolls back
 * and wraps the exception. In every case it then clears the context and closes the session. Unlike
 * in AeolusBaseJob, execute here is not final.
 */
package com.evvino.aeolus.timer.job;

import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.timer.AeolusJobExecutionContextImpl;
import com.evvino.aeolus.util.LogFormatUtils;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装AeolusJob作业的Quartz作业,为其提供事务管理功能。
 * 
 * 
 */
public class AeolusQuartzJob implements Job {
	private static Logger logger = LoggerFactory
			.getLogger(AeolusQuartzJob.class);

	/**
	 * Must be set, by a subclass or same-package code, before execute runs; otherwise target.run
	 * throws NullPointerException, which gets no rollback.
	 */
	protected AeolusJob target = null;

	/**
	 * 执行作业;由Quartz框架调用
	 * 
	 * <PRE>
	 * 提供事务管理,job执行成功,提交事务;
	 * 当有AeolusException异常抛出时,回滚事务
	 * </PRE>
	 * 
	 * @param context
	 */
	public void execute(JobExecutionContext context)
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
			target.run(ajec);
			/*
			 * 提交事务
			 */
			logger.debug(LogFormatUtils.formatFrameMessage("作业执行完毕提交事务!"));
			MybatisSqlSessionContext.commit();
		} catch (AeolusException e) {
			/*
			 * 回滚事务
			 */
			logger
					.debug(LogFormatUtils.formatFrameMessage(
							"回滚事务,作业发生com.evvino.aeolus.exception.AeolusException异常!"));
			MybatisSqlSessionContext.rollback();
			// Only AeolusException leads to a rollback; any other exception reaches Quartz
			// unchanged once the finally block has run.
			throw new JobExecutionException(e);
		} finally {
			/*
			 * 释放AeolusJobExecutionContext对象
			 */
			if (ajec != null) {
				ajec.clearJobExecutionContext();
			}
			/*
			 * 关闭数据库连接
			 */
			logger.debug(LogFormatUtils.formatFrameMessage("关闭数据库连接,释放连接资源!"));
			MybatisSqlSessionContext.closeSession();
		}
	}

}
