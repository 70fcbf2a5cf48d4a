/*
 * Executes generated SQL through a MyBatis SqlSession, using fixed statement ids that carry the
 * SQL text as a parameter. The four static helpers follow one path: log the SQL with its
 * parameters, and substitute ${name} placeholders. They then check the statement id with
 * SQLContext and copy the parameters into a fresh record with the SQL under
 * SQLContext.DYNAMIC_SQL_KEY. Finally they run it, wrapping any failure in a DAOException.
 * Subclasses build SQL through the SqlBuilderImpl created from the data entry and dialect.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.dao.sql.SQLContext;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.orm.Executor;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseExecutor implements Executor {
	
	private static Logger logger = LoggerFactory.getLogger(BaseExecutor.class);
	
	protected Dialect dialect = null;
	
	protected SqlSession session;
	
	protected SqlBuilder sqlBuilder = null;
	
	protected BaseExecutor(SqlSession session, Dialect dialect, BaseDataEntry dataEntry) {
		this.dialect = dialect;
		this.session = session;
		// The builder is made once per executor and tied to the entry it was created for.
		this.sqlBuilder = new SqlBuilderImpl(dataEntry, dialect);
	}

	@SuppressWarnings("unchecked")
	static List<Record<String, Object>> list(SqlSession sqlSession, String sql, Record<String, Object> param)
			throws DAOException {
		
		logger.debug(LogFormatUtils.formatSqlMessage(sql, new Object[]{param}));
		
		sql = replaceStaticParam(sql, param);
		
		String id = "AEOLUS-SELECT-SQL-ID";
		SQLContext.existSqlID(id);
		
		// A new record is used, so adding the SQL key never changes the caller's parameter record.
		Record<String, Object> record = new RecordImpl<String, Object>();
		
		if (!CollectionUtils.isEmpty(param)) {
			record.putAll(param);
		}
		
		record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);
		
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询列表的语句!"));
			
			return sqlSession.<Record<String, Object>>selectList(id,
					record);
		} catch (Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询列表失败!"), e);
			throw new DAOException("0010", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	static Record<String, Object> get(SqlSession sqlSession, String sql,
			Record<String, Object> param) throws DAOException {
		
		logger.debug(LogFormatUtils.formatSqlMessage(sql, new Object[]{param}));
		
		sql = replaceStaticParam(sql, param);
		
		String id = "AEOLUS-SELECT-SQL-ID";
		SQLContext.existSqlID(id);
		
		Record<String, Object> record = new RecordImpl<String, Object>();
		
		if (!CollectionUtils.isEmpty(param)) {
			record.putAll(param);
		}
		
		record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);
		
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条获取单条记录的SQL语句!"));
			
			// MyBatis selectOne fails when more than one row comes back; that failure is wrapped
			// as DAOException 0011, the same code count uses.
			return (Record<String, Object>) sqlSession.selectOne(id, record);
		} catch (Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行获取单条记录的SQL语句失败!"), e);
			throw new DAOException("0011", e);
		}
	}
	
	static int count(SqlSession sqlSession, String sql,
			Record<String, Object> param) throws DAOException {
		
		logger.debug(LogFormatUtils.formatSqlMessage(sql, new Object[]{param}));
		
		sql = replaceStaticParam(sql, param);
		
		String id = "AEOLUS-COUNT-SQL-ID";
		SQLContext.existSqlID(id);
		
		Record<String, Object> record = new RecordImpl<String, Object>();
		
		if (!CollectionUtils.isEmpty(param)) {
			record.putAll(param);
		}
		
		record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);
		
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条统计SQL语句!"));
			
			return (Integer) sqlSession.selectOne(id, record);
		} catch (Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行统计SQL语句失败!"), e);
			throw new DAOException("0011", e);
		}
	}
	
	static int flush(SqlSession sqlSession, String sql,
			Record<String, Object> param) throws DAOException {
		
		logger.debug(LogFormatUtils.formatSqlMessage(sql, new Object[]{param}));
		
		sql = replaceStaticParam(sql, param);
		
		String id = "AEOLUS-UPDATE-SQL-ID";
		SQLContext.existSqlID(id);
		
		Record<String, Object> record = new RecordImpl<String, Object>();
		
		if (!CollectionUtils.isEmpty(param)) {
			record.putAll(param);
		}
		
		record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);
		
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条修改语句!"));
			
			// Returns the row count MyBatis reports for the insert, update or delete.
			return sqlSession.update(id, record);
		} catch (Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行修改失败!"), e);
			throw new DAOException("0012", e);
		}
	}
	
	// 将 SQL 中的 ${name} 占位符直接替换为参数值
	private static String replaceStaticParam(String sql, Record<String, Object> param) {
		
		// With no parameters the SQL is returned untouched, so any ${name} text stays as written.
		if (CollectionUtils.isEmpty(param)) {
			return sql;
		}
		
		Set<String> paramNames = param.keySet();
		String paramValue = null;
		for (String paramName : paramNames) {
			paramValue = param.getString(paramName);
			// Each parameter name becomes the literal ${name}, and every occurrence is replaced by
			// the value as a string before binding. For example, with tbl set to x, FROM t_${tbl}
			// becomes FROM t_x. The entry also stays in the record passed on to MyBatis.
			sql = StringUtils.replace(sql, new StringBuilder("${").append(paramName).append("}").toString(), paramValue);
		}
		
		return sql;
	}
}
