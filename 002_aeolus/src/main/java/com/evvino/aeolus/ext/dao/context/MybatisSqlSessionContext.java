/*
 * Keeps one MyBatis SqlSessionFactory per scan id, built by init from a shared MyBatis
 * configuration, and binds opened sessions to the current thread in a map keyed by scan id. init
 * must run before any session is requested, since the factory map and the default factory start as
 * null. Repeated getSqlSession calls reuse a thread's session for each id until closeSession.
 * commit and rollback act on every session the thread holds. openSqlSession hands out sessions
 * that are not bound to the thread, so the thread-level calls never reach them.
 */
package com.evvino.aeolus.ext.dao.context;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.ext.mybatis.session.AeolusSqlSessionFactoryBuilder;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mybatis线程会话上下文<br>
 */
public class MybatisSqlSessionContext {

	/** 线程本地变量Connection **/
	private static final ThreadLocal<Map<String, SqlSession>> LOCAL_CONNECTIONS = new ThreadLocal<Map<String, SqlSession>>();

	private static Logger logger = LoggerFactory.getLogger(MybatisSqlSessionContext.class);

	/** sqlSessionFactorys **/
	private static Map<String, SqlSessionFactory> sqlSessionFactorys = null;

	/** default sqlSessionFactory **/
	private static SqlSessionFactory defaultSessionFactory = null;

	/** default sqlSessionFactory key **/
	private static String defaultID = null;

	/**
	 * 初始化上下文
	 * <p>
	 * 参数<br>
	 * <li>url         mybatis-config.xml文件路径</li>
	 * <li>config      Aeolus配置</li>
	 * </p>
	 *
	 * @throws IOException
	 *             读取配置文件失败
	 */
	@Deprecated
	public static void init(URL url, AeolusConfig config) throws IOException {
		logger.debug(LogFormatUtils.formatFrameMessage("初始化Mybatis SqlSession上下文环境!"));
		// A new map replaces the factories from any earlier init, but defaultSessionFactory is
		// only reassigned when a scan id matches, so otherwise it keeps its previous value.
		sqlSessionFactorys = new HashMap<String, SqlSessionFactory>();
		AeolusSqlSessionFactoryBuilder sessionBuilder = new AeolusSqlSessionFactoryBuilder(config);
		SqlSessionFactory sf = null;
		defaultID = config.getDefaultScanID();
		Collection<AeolusConfig.ScanConfig> scanConfigs = config.getScanConfigs();
		for (AeolusConfig.ScanConfig sc : scanConfigs) {
			// The URL is reopened for each scan config because a stream can be read only once; the
			// scan id is given to the builder along with it.
			sf = sessionBuilder.build(url.openStream(), sc.getId());
			sqlSessionFactorys.put(sc.getId(), sf);
			// The default scan id must be non-null, since equals is called on it; with duplicate
			// scan ids the later factory replaces the earlier one in the map.
			if (defaultID.equals(sc.getId())) {
				defaultSessionFactory = sf;
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("Mybatis SqlSession上下文环境初始化完成!"));
	}

	/**
	 * 初始化上下文
	 * <p>
	 * 参数<br>
	 * <li>xml       mybatis 配置文件内容</li>
	 * <li>config    Aeolus配置</li>
	 * </p>
	 * @throws IOException 
	 */
	public static void init(String xml, AeolusConfig config) throws IOException {
		logger.debug(LogFormatUtils.formatFrameMessage("初始化Mybatis SqlSession上下文环境!"));
		sqlSessionFactorys = new HashMap<String, SqlSessionFactory>();
		AeolusSqlSessionFactoryBuilder sessionBuilder = new AeolusSqlSessionFactoryBuilder(config);
		SqlSessionFactory sf = null;
		defaultID = config.getDefaultScanID();
		Collection<AeolusConfig.ScanConfig> scanConfigs = config.getScanConfigs();
		for (AeolusConfig.ScanConfig sc : scanConfigs) {
			// The same configuration text is parsed again for every scan id, giving each its own
			// factory.
			sf = sessionBuilder.build(xml, sc.getId());
			sqlSessionFactorys.put(sc.getId(), sf);
			if (defaultID.equals(sc.getId())) {
				defaultSessionFactory = sf;
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("Mybatis SqlSession上下文环境初始化完成!"));
	}

	/**
	 * 关闭线程会话
	 */
	public static void closeSession() {
		Map<String, SqlSession> sessions = LOCAL_CONNECTIONS.get();
		if (!CollectionUtils.isEmpty(sessions)) {
			for (SqlSession s : sessions.values()) {
				try {
					// A failing close is logged and skipped so the remaining sessions of this
					// thread still get closed.
					s.close();
				} catch (Exception e) {
					logger.error(LogFormatUtils.formatFrameMessage("关闭Mybatis SqlSession时发生异常!"), e);
				}
			}
			sessions.clear();
		}
		// Removing the entry, not just clearing the map, leaves nothing bound to a thread that is
		// reused later.
		LOCAL_CONNECTIONS.remove();
	}

	/**
	 * 提交事务
	 */
	public static void commit() {
		Map<String, SqlSession> sessions = LOCAL_CONNECTIONS.get();
		if (!CollectionUtils.isEmpty(sessions)) {
			for (SqlSession s : sessions.values()) {
				try {
					// Each session commits on its own; a failure is logged and the loop goes on,
					// so commits across scan ids are not atomic and the caller gets no exception.
					s.commit();
				} catch (Exception e) {
					logger.error(LogFormatUtils.formatFrameMessage("提交事务时发生异常!"), e);
				}
			}
		}
	}

	/**
	 * 回滚事务
	 */
	public static void rollback() {
		Map<String, SqlSession> sessions = LOCAL_CONNECTIONS.get();
		if (!CollectionUtils.isEmpty(sessions)) {
			for (SqlSession s : sessions.values()) {
				try {
					// As with commit, a failing rollback is only logged and the other sessions are
					// still rolled back.
					s.rollback();
				} catch (Exception e) {
					logger.error(LogFormatUtils.formatFrameMessage("回滚事务时发生异常!"), e);
				}
			}
		}
	}

	/**
	 * 获取线程会话
	 * 
	 * @return 默认数据源的线程会话
	 */
	public static SqlSession getSqlSession() {
		Map<String, SqlSession> sessions = LOCAL_CONNECTIONS.get();
		if (sessions == null) {
			sessions = new HashMap<String, SqlSession>();
		}
		// For example, the first call on a thread opens a default session and stores it, and later
		// calls on that thread return the same session until closeSession.
		SqlSession session = sessions.get(defaultID);
		if (session == null) {
			session = defaultSessionFactory.openSession();
			sessions.put(defaultID, session);
		}
		// set runs on every call because the map may have just been created above and is not yet
		// bound to the thread.
		LOCAL_CONNECTIONS.set(sessions);
		return session;
	}

	/**
	 * 打开新会话，不绑定到当前线程
	 * 
	 * @return 默认数据源的新会话
	 */
	public static SqlSession openSqlSession() {
		return defaultSessionFactory.openSession();
	}

	/**
	 * 获取线程会话
	 * <p>
	 * 参数<br>
	 * <li>id  元数据扫描ID</li>
	 * </p>
	 * 
	 * @return 线程会话
	 */
	public static SqlSession getSqlSession(String id) {
		Map<String, SqlSession> sessions = LOCAL_CONNECTIONS.get();
		if (sessions == null) {
			sessions = new HashMap<String, SqlSession>();
		}
		SqlSession session = sessions.get(id);
		if (session == null) {
			// id must be a scan id the factories were built for; otherwise get returns null and
			// the call throws a NullPointerException.
			session = sqlSessionFactorys.get(id).openSession();
			sessions.put(id, session);
		}
		LOCAL_CONNECTIONS.set(sessions);
		return session;
	}

	/**
	 * 打开新会话，不绑定到当前线程
	 * <p>
	 * 参数<br>
	 * <li>id  元数据扫描ID</li>
	 * </p>
	 * 
	 * @return 新会话
	 */
	public static SqlSession openSqlSession(String id) {
		// Each call opens a fresh session, which the caller must close, since closeSession only
		// reaches thread-bound ones.
		return sqlSessionFactorys.get(id).openSession();
	}
	
	/**
	 * 获取Session工厂
	 * 
	 * @return 元数据扫描ID到Session工厂的映射
	 */
	public static Map<String, SqlSessionFactory> getSqlSessionFactorys() {
		// Returns the live map rather than a copy, so changes made through it affect every caller.
		return sqlSessionFactorys;
	}

}
