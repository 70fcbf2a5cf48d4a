/*
 * Brackets the rest of the interceptor chain in a MyBatis transaction held by
 * MybatisSqlSessionContext: it commits after the chain returns, and rolls back and rethrows on
 * failure. The session is closed in every case.
 */
package com.evvino.aeolus.ext.interceptor;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.interceptor.Interceptor;
import com.evvino.aeolus.interceptor.InterceptorChain;
import com.evvino.aeolus.util.LogFormatUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务控制拦截器,业务执行完毕提交事务,发生异常时回滚事务
 */
public class MybatisTransactionalInterceptor implements Interceptor {

	private static Logger logger = LoggerFactory.getLogger(MybatisTransactionalInterceptor.class);

	@Override
	public void intercept(AeolusData aeolusData, InterceptorChain interceptorChain) throws AeolusException {
		try {
			interceptorChain.intercept(aeolusData);
			logger.debug(LogFormatUtils.formatFrameMessage("业务执行完毕提交事务!"));
			// The commit is reached only when every later interceptor returned without throwing.
			MybatisSqlSessionContext.commit();
		} catch (AeolusException e) {
			logger.debug(LogFormatUtils.formatFrameMessage("回滚事务,业务发生com.evvino.aeolus.exception.AeolusException异常!"));
			MybatisSqlSessionContext.rollback();
			throw e;
		} catch (RuntimeException e) {
			logger.debug(LogFormatUtils.formatFrameMessage("回滚事务,业务发生RuntimeException异常!"));
			MybatisSqlSessionContext.rollback();
			throw e;
		} finally {
			logger.debug(LogFormatUtils.formatFrameMessage("关闭数据库连接,释放连接资源!"));
			// This runs after the commit or the rollback, so the session is released whether the
			// chain succeeded or not.
			MybatisSqlSessionContext.closeSession();
		}
	}

}
