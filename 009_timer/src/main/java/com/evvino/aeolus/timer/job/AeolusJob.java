package com.evvino.aeolus.timer.job;

import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.timer.AeolusJobExecutionContext;

/**
 * Aeolus框架作业接口
 * 
 * 
 */
public interface AeolusJob {

	/**
	 * 运行作业
	 * 
	 * @param jobContext
	 */
	public void run(AeolusJobExecutionContext jobContext)
			throws ServiceException;
}
