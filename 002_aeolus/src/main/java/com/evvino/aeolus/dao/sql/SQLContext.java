/*
 * Builds per-table CRUD SQL with a dialect-specific generator and registers each statement as a
 * MyBatis mapped statement. It also keeps the raw SQL text in a static map keyed by the full
 * statement ID, which is the data source id, a dot, the table name, then a suffix constant. There
 * are two build paths. The deprecated buildSql eagerly builds seven statement kinds for every
 * table. generateSql builds one statement lazily the first time it is requested, checking both the
 * shared map and the MyBatis Configuration first. Both public build methods also register three
 * shared dynamic statements and close the SqlSession they are given, while existSqlID and
 * getSQLContent only read the map.
 */
package com.evvino.aeolus.dao.sql;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.dao.sql.generator.SQLGenerator;
import com.evvino.aeolus.dao.sql.generator.SQLGeneratorFactory;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;
import com.evvino.aeolus.ext.util.MappedStatementUtils;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with only static members, so callers use it through the class and never create
 * instances.
 */
public abstract class SQLContext {

	/**
	 * Suffix constants start with a dot so that prefix plus suffix gives IDs such as
	 * "db1.T_USER.AEOLUS-DELETE-BY-PK". The sqlid argument of generateSql must equal one of these
	 * for anything to be built.
	 */
	public static final String SQL_DELETE_ID = ".AEOLUS-DELETE-BY-PK";

	public static final String SQL_INSERT_ID = ".AEOLUS-INSERT";

	public static final String SQL_UPDAE_ID = ".AEOLUS-UPDATE-BY-PK";

	public static final String SQL_GET_ONE_ID = ".AEOLUS-GET-BY-PK";

	public static final String SQL_GET_COUNT_ID = ".AEOLUS-SEARCH-COUNT";

	public static final String SQL_LOAD_RECORD_ID = ".AEOLUS-SEARCH-RECORD";

	public static final String SQL_LOAD_LIST_RECORD_ID = ".AEOLUS-LOAD-LIST-RECORD";

	/**
	 * Only the lazy generateSql builds this TOP statement; buildSql never produces it.
	 */
	public static final String SQL_LOAD_TOP_LIST_RECORD_ID = ".AEOLUS-LOAD-TOP-LIST-RECORD";

	/**
	 * These three dynamic IDs carry no data source or table prefix, so every data source writes
	 * the same map keys with identical text.
	 */
	public static final String UPDATE_SQL_ID = "AEOLUS-UPDATE-SQL-ID";
	public static final String COUNT_SQL_ID = "AEOLUS-COUNT-SQL-ID";
	public static final String SELECT_SQL_ID = "AEOLUS-SELECT-SQL-ID";
	/**
	 * The random suffix is created once per class load, so the parameter name changes between JVM
	 * runs. Callers must put their SQL under this constant, never a copied literal.
	 */
	public static final String DYNAMIC_SQL_KEY = new StringBuilder("SQL_CONTENT_").append(UUID.randomUUID().toString().toUpperCase().replaceAll("-", "")).toString();

	private static Logger logger = LoggerFactory.getLogger(SQLContext.class);
	/**
	 * This map is static and shared by every data source. Keys are full statement IDs, for example
	 * "db1" + "." + "T_USER" + ".AEOLUS-GET-BY-PK" gives "db1.T_USER.AEOLUS-GET-BY-PK". Every
	 * read and write goes through the map's own lock.
	 */
	private static final Map<String, String> SQL_ID_CONTENT = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * 构造SQL语句
	 * 
	 * @param session
	 *            sql会话
	 * @param scanConfig
	 *            抽取配置信息
	 * @param tables
	 *            表元数据列表
	 * 
	 */
	@Deprecated
	public static void buildSql(SqlSession session, AeolusConfig.ScanConfig scanConfig, List<Table> tables) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("开始构建数据源[").append(scanConfig.getId()).append("]自动SQL语句!").toString()));

		// The generator is picked from the configured dialect once and reused for every table in
		// the loop.
		SQLGenerator sqlGenerator = SQLGeneratorFactory.getSQLGenerator(scanConfig.getDialect());
		try {
			Configuration configuration = session.getConfiguration();

			// The dynamic statements are registered first, so they exist even when the table list
			// is empty.
			addDynamicSQL(configuration);

			if (!CollectionUtils.isEmpty(tables)) {
				String sql = null;
				String sqlID = null;
				String tableName = null;
				// 生成SQL 依次生成删除、插入、更新、单条查询、计算总数、分页查询、全字段查询
				for (Table table : tables) {
					tableName = table.getTableName();
					// 生成DELETE语句
					sql = sqlGenerator.generateDeleteSql(tableName, table.getColumns(), table.getPrimaryKeys());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_DELETE_ID).toString();
					// The map is written before registration, so a failed registration still
					// leaves the key in the map. The lazy path also checks the Configuration, so
					// it would build that statement again.
					SQL_ID_CONTENT.put(sqlID, sql);
					// DELETE, INSERT and UPDATE go through addUpdateMappedStatement with their
					// command type, while the queries use addSelectMappedStatement with a result
					// type.
					MappedStatementUtils.addUpdateMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.DELETE);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
					// 生成INSERT语句
					sql = sqlGenerator.generateInsertSql(tableName, table.getColumns());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_INSERT_ID).toString();
					SQL_ID_CONTENT.put(sqlID, sql);
					MappedStatementUtils.addUpdateMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.INSERT);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
					// 生成UPDATE语句(根据主键)
					sql = sqlGenerator.generateUpdateSql(tableName, table.getColumns(), table.getPrimaryKeys());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_UPDAE_ID).toString();
					SQL_ID_CONTENT.put(sqlID, sql);
					MappedStatementUtils.addUpdateMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.UPDATE);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
					// 获取单个记录
					sql = sqlGenerator.generateSelectOneByPrimaryKeys(tableName, table.getColumns(), table.getPrimaryKeys());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_GET_ONE_ID).toString();
					SQL_ID_CONTENT.put(sqlID, sql);
					MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
					// 生成计算记录总数语句
					sql = sqlGenerator.generateSelectPageCountSql(tableName, table.getColumns());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_GET_COUNT_ID).toString();
					SQL_ID_CONTENT.put(sqlID, sql);
					// The count query maps its single value to int.class instead of a record.
					MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, int.class);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
					// 生成分页查询语句
					sql = sqlGenerator.generateSelectPageListSql(tableName, table.getColumns());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_LOAD_RECORD_ID).toString();
					SQL_ID_CONTENT.put(sqlID, sql);
					MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
					// 生成全字段查询语句
					sql = sqlGenerator.generateSelectListSql(tableName, table.getColumns());
					sqlID = new StringBuilder(getSqlIDPrefix(scanConfig.getId(), tableName)).append(SQL_LOAD_LIST_RECORD_ID).toString();
					SQL_ID_CONTENT.put(sqlID, sql);
					// 此处使用RecordImpl参数含义不是特指RecordImpl, 表示记录参数
					MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
					logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
					logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
				}
			}
		} finally {
			// 最后关闭SqlSession
			if (session != null) {
				// The session is closed even when generation throws, so the caller must not use it
				// after this method returns.
				session.close();
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("数据源[").append(scanConfig.getId()).append("]SQL语句构建结束!").toString()));
	}

	/**
	 * 构造动态SQL语句
	 * 
	 * @param session
	 *            sql会话
	 * @param scanConfig
	 *            抽取配置信息
	 * 
	 */
	public static void addDynamicSql(SqlSession session, AeolusConfig.ScanConfig scanConfig) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("开始构建数据源[").append(scanConfig.getId()).append("]动态SQL语句!").toString()));

		try {
			Configuration configuration = session.getConfiguration();
			// Only the three shared dynamic statements are registered here; no table SQL is built.
			addDynamicSQL(configuration);
		} finally {
			// 最后关闭SqlSession
			if (session != null) {
				session.close();
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("数据源[").append(scanConfig.getId()).append("]动态SQL语句构建结束!").toString()));
	}

	private static String getSqlIDPrefix(String dbID, String tableName) {
		// String.valueOf and StringBuilder.append both turn null into "null". For example, a null
		// dbID with table T_USER gives the prefix "null.T_USER".
		return new StringBuilder(String.valueOf(dbID)).append(".").append(tableName).toString();
	}

	private static void addDynamicSQL(Configuration configuration) throws AeolusException {
		// Gives "${SQL_CONTENT_" plus 32 uppercase hex characters plus "}". MyBatis replaces
		// ${...} with the parameter's text before running it, so the caller's parameter under
		// DYNAMIC_SQL_KEY becomes the whole statement.
		String sql = new StringBuilder("${").append(DYNAMIC_SQL_KEY).append("}").toString();
		SQL_ID_CONTENT.put(UPDATE_SQL_ID, sql);
		MappedStatementUtils.addUpdateMappedStatement(configuration, UPDATE_SQL_ID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.UPDATE);

		SQL_ID_CONTENT.put(COUNT_SQL_ID, sql);
		MappedStatementUtils.addSelectMappedStatement(configuration, COUNT_SQL_ID, getMybatisSQL(sql), RecordImpl.class, int.class);

		SQL_ID_CONTENT.put(SELECT_SQL_ID, sql);
		MappedStatementUtils.addSelectMappedStatement(configuration, SELECT_SQL_ID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
	}

	/**
	 * 判断sqlID是否有效
	 * 
	 * @param sqlID
	 *            SQL ID
	 * @throws ValidateException
	 *             无效异常
	 */
	public static void existSqlID(String sqlID) throws ValidateException {
		// An empty map and an unknown ID both throw error code "0022". Only the shared map is
		// checked, never a Configuration.
		if (CollectionUtils.isEmpty(SQL_ID_CONTENT)) {
			throw new ValidateException("0022");
		}
		if (SQL_ID_CONTENT.containsKey(sqlID)) {
			return;
		}
		throw new ValidateException("0022");
	}

	/**
	 * Both checks are needed because the static map can hold a key that this Configuration lacks.
	 * The shared dynamic IDs are one such case, and a registration that failed after the map write
	 * is another. The false argument asks hasStatement not to validate incomplete statements
	 * first.
	 */
	private static boolean existSqlID(String sqlID, Configuration configuration) {
		if (SQL_ID_CONTENT.containsKey(sqlID)) {
			if (configuration.hasStatement(sqlID, false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据SQL ID构造有效的SQL语句
	 * 
	 * @param sqlid
	 *            SQL ID
	 * @param dialect
	 *            数据库
	 * @param session
	 *            SQL会话
	 * @throws ValidateException
	 *             无效异常
	 */
	public static String generateSql(String dbid, String tableName, String sqlid, Dialect dialect, SqlSession session) throws ValidateException {
		// sqlid is a suffix constant such as SQL_GET_ONE_ID. For example, "db1", "T_USER" and that
		// suffix return "db1.T_USER.AEOLUS-GET-BY-PK", which the caller then executes.
		String sqlID = new StringBuilder(getSqlIDPrefix(dbid, tableName)).append(sqlid).toString();
		// 判断SQL ID是否存在
		if (existSqlID(sqlID, session.getConfiguration())) {
			return sqlID;
		}
		try {
			// If sqlid matches no suffix constant, the overload registers nothing, yet this method
			// still returns the formed ID.
			generateSql(dbid, tableName, sqlid, SQLGeneratorFactory.getSQLGenerator(dialect), session.getConfiguration());
			return sqlID;
		} catch (ValidateException e){
			// A ValidateException passes through unchanged. Any other AeolusException is converted
			// with its code and description kept, so the method only declares ValidateException.
			throw e;
		} catch (AeolusException e) {
			throw new ValidateException(e.getErrorCode(), e.getErrorDesc());
		}
	}

	/**
	 * 根据SQL ID构造有效的SQL语句
	 * 
	 * @param sqlid
	 *            SQL ID
	 * @param sqlGenerator
	 *            SQL构造器
	 * @param configuration
	 *            mybatis 配置
	 * @throws AeolusException
	 *             构造异常
	 */
	private synchronized static void generateSql(String dbid, String tableName, String sqlid, SQLGenerator sqlGenerator, Configuration configuration) throws AeolusException {
		// Being static synchronized, this method holds the SQLContext class lock, so lazy builds
		// for all data sources run one at a time. The re-check below lets a thread that waited
		// find the statement already built.
		String sqlID = new StringBuilder(getSqlIDPrefix(dbid, tableName)).append(sqlid).toString();
		// 判断SQL ID是否存在
		if (existSqlID(sqlID, configuration)) {
			return;
		}
		// The table metadata is fetched before sqlid is matched, so the lookup runs even when no
		// branch applies.
		Table table = DBMetadataContext.getTableMetadata(dbid, tableName);
		String sql = null;
		// Each branch compares sqlid with one suffix constant using the null-safe
		// StringUtils.equals, then generates, registers, logs, stores and returns. An unknown or
		// null sqlid falls through all branches and registers nothing.
		if (StringUtils.equals(SQL_DELETE_ID, sqlid)) {
			// 生成DELETE语句
			sql = sqlGenerator.generateDeleteSql(tableName, table.getColumns(), table.getPrimaryKeys());
			MappedStatementUtils.addUpdateMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.DELETE);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			// Unlike buildSql, this path writes the map only after registration succeeds, so an
			// exception during registration leaves no map entry behind.
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_INSERT_ID, sqlid)) {
			// 生成INSERT语句
			sql = sqlGenerator.generateInsertSql(tableName, table.getColumns());
			MappedStatementUtils.addUpdateMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.INSERT);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_UPDAE_ID, sqlid)) {
			// 生成UPDATE语句(根据主键)
			sql = sqlGenerator.generateUpdateSql(tableName, table.getColumns(), table.getPrimaryKeys());
			MappedStatementUtils.addUpdateMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, SqlCommandType.UPDATE);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_GET_ONE_ID, sqlid)) {
			// 生成SELECT语句
			sql = sqlGenerator.generateSelectOneByPrimaryKeys(tableName, table.getColumns(), table.getPrimaryKeys());
			MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_GET_COUNT_ID, sqlid)) {
			// 生成计算记录总数语句
			sql = sqlGenerator.generateSelectPageCountSql(tableName, table.getColumns());
			// As in buildSql, the count statement declares int.class as its result type.
			MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, int.class);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_LOAD_RECORD_ID, sqlid)) {
			// 生成分页查询语句
			sql = sqlGenerator.generateSelectPageListSql(tableName, table.getColumns());
			MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_LOAD_LIST_RECORD_ID, sqlid)) {
			// 生成全字段查询语句
			sql = sqlGenerator.generateSelectListSql(tableName, table.getColumns());
			MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
		if (StringUtils.equals(SQL_LOAD_TOP_LIST_RECORD_ID, sqlid)) {
			// 生成TOP查询语句
			sql = sqlGenerator.generateSelectTopSql(tableName, table.getColumns());
			MappedStatementUtils.addSelectMappedStatement(configuration, sqlID, getMybatisSQL(sql), RecordImpl.class, RecordImpl.class);
			logger.debug(LogFormatUtils.formatFrameMessage("SQL ID:", sqlID));
			logger.debug(LogFormatUtils.formatFrameMessage("SQL Content:", sql));
			SQL_ID_CONTENT.put(sqlID, sql);
			return;
		}
	}

	/**
	 * 根据SQL ID获取SQL语句
	 * 
	 * @param sqlID
	 *            SQL ID
	 * @return SQL语句
	 */
	public static String getSQLContent(String sqlID) {
		// Returns the raw generated SQL without the script wrapper, or null for an unknown ID. For
		// the dynamic IDs it returns the ${...} placeholder, not the substituted SQL.
		return SQL_ID_CONTENT.get(sqlID);
	}

	/**
	 * 生成mybatis大SQL语句
	 * 
	 * @param sql
	 *            sql语句
	 * @return 返回mybatis-SQL语句
	 */
	private static String getMybatisSQL(String sql) {
		// Wraps the SQL in script tags, the string form MyBatis parses as dynamic SQL. For
		// example, "DELETE FROM T" becomes "<script>DELETE FROM T</script>".
		StringBuilder sb = new StringBuilder("<script>");
		sb.append(sql).append("</script>");
		return sb.toString();
	}
}
