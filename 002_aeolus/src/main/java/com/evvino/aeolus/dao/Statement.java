/*
 * Runs named MyBatis statements through a held SqlSession and turns every failure into a
 * DAOException carrying a numeric code per operation kind, logging each call first. A dialect
 * field decides which paging keys go into the query condition and, for the single-statement paging
 * path, which SQLGenerator wraps the SQL. That path derives both the list SQL and the count SQL
 * from one mapped statement, while the two-statement path runs a separate count statement and list
 * statement. The session must be set through setSession before any method is called.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.PageImpl;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.dao.sql.generator.MySqlSQLGenerator;
import com.evvino.aeolus.dao.sql.generator.OracleSQLGenerator;
import com.evvino.aeolus.dao.sql.generator.SQLGenerator;
import com.evvino.aeolus.dao.sql.generator.SqlServerSQLGenerator;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.util.SQLHandler;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Statement {

	private static Logger logger = LoggerFactory.getLogger(Statement.class);

	/**
	 * Package-private setSession assigns this; every query and update method goes through it.
	 */
	protected SqlSession session;

	/**
	 * Null, or any value other than ORACLE and SQL_SERVER, falls into the offset/size branches
	 * and, in the single-statement paging method, the MySqlSQLGenerator.
	 */
	protected Dialect dialect = null;

	/**
	 * The condition record passed in is modified in place with paging keys, so callers that reuse
	 * it will see those keys. A DAOException thrown inside the try is rethrown as is; any other
	 * exception is wrapped with code 0014.
	 */
	public Page<Record<String,Object>> selectPage(String statement, Pageable pageable, Record<String,Object> condition) throws DAOException{
		if(condition == null) {
			condition = new RecordImpl<String,Object>();
		}
		SQLGenerator sqlGenerator = null;
		if (Dialect.ORACLE == dialect) {
			// Oracle and SQL Server get a start/end range: with an offset of 20 and page size 10,
			// start is 20 and end is 30.
			condition.put("start", pageable.getOffset());
			condition.put("end", pageable.getOffset() + pageable.getPageSize());
			sqlGenerator = new OracleSQLGenerator();
		} else if (Dialect.SQL_SERVER == dialect) {
			condition.put("start", pageable.getOffset());
			condition.put("end", pageable.getOffset() + pageable.getPageSize());
			sqlGenerator = new SqlServerSQLGenerator();
		} else {
			// Other dialects get the offset and page size themselves, so the same example gives
			// offset 20 and size 10.
			condition.put("offset", pageable.getOffset());
			condition.put("size", pageable.getPageSize());
			sqlGenerator = new MySqlSQLGenerator();
		}

		try {
			// The mapped statement is resolved to SQL text with the condition already holding the
			// paging keys, so its dynamic parts see them.
			String sql = SQLHandler.getNamespaceSql(session, statement, condition);
			logger.debug(LogFormatUtils.formatFrameMessage("获取到Mybatis配置文件中的SQL语句", sql));
			String countSql = SQLHandler.getSmartCountSql(session, statement, condition);
			
			// The generator wraps the plain statement SQL in the dialect's paging form; the paging
			// keys put above are the parameters it expects.
			String listSql = sqlGenerator.generateSelectPageListSql(sql);
			int count = Sql.count(this.session, countSql, condition);
			List<Record<String,Object>> records = new LinkedList<Record<String,Object>>();
			// When the count is below 1 the list query is skipped and the page holds an empty list
			// while still reporting the count.
			records = 1 > count ? records : Sql.list(this.session, listSql, condition);
			return new PageImpl<Record<String,Object>>(records, pageable, count);
		}catch(DAOException e) {
			throw e;
		}catch(Exception e) {
			throw new DAOException("0014", e);
		}
	}

	public Page<Record<String,Object>> selectPage(String statement, Pageable pageable) throws DAOException{
		return this.selectPage(statement, pageable, null);
	}

	/**
	 * Delegates with a null condition; any exception from the four-argument call, including its
	 * own DAOException, is logged and wrapped again with code 0014.
	 */
	public Page<Record<String,Object>> selectPage(String countStatement, String listStatement, Pageable pageable) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("查询一个分页对象!", countStatement, listStatement, pageable));
			return this.selectPage(countStatement, listStatement, pageable, null);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询一个分页对象失败!", pageable), e);
			throw new DAOException("0014", e);
		}
	}

	/**
	 * Unlike the single-statement method, the caller supplies the paging SQL in the list
	 * statement, which must read either offset/size or start/end depending on the dialect.
	 */
	public Page<Record<String,Object>> selectPage(String countStatement, String listStatement, Pageable pageable, Record<String,Object> condition) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("查询一个分页对象!", countStatement, listStatement, pageable, condition));
			// The count statement runs before the null check below, so it receives the condition
			// exactly as passed, possibly null and without paging keys.
			int count = this.session.selectOne(countStatement, condition);
			if(condition == null) {
				condition = new RecordImpl<String,Object>();
			}
			// Same key choice as the single-statement method, written as a negated test: only
			// ORACLE and SQL_SERVER get start and end.
			if (Dialect.ORACLE != dialect && Dialect.SQL_SERVER != dialect) {
				condition.put("offset", pageable.getOffset());
				condition.put("size", pageable.getPageSize());
			} else {
				condition.put("start", pageable.getOffset());
				condition.put("end", pageable.getOffset() + pageable.getPageSize());
			}
			List<Record<String,Object>> records = new LinkedList<Record<String,Object>>();
			// A count of zero or less avoids running the list statement at all.
			records = 1 > count ? records : this.session.selectList(listStatement, condition);
			return new PageImpl<Record<String,Object>>(records, pageable, count);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询一个分页对象失败!", pageable, condition), e);
			throw new DAOException("0014", e);
		}
	}

	/**
	 * Each insert, update and delete returns the affected-row count reported by the session;
	 * failures are wrapped with codes 0009, 0012 and 0013 respectively.
	 */
	public int insert(String statement) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条插入语句!"));
			return this.session.insert(statement);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("插入数据失败!"), e);
			throw new DAOException("0009", e);
		}
	}

	public int insert(String statement, Object parameter) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条插入语句!", parameter));
			return this.session.insert(statement, parameter);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("插入数据失败!", parameter), e);
			throw new DAOException("0009", e);
		}
	}

	/**
	 * List queries wrap failures with code 0010 and return whatever list the session yields.
	 */
	public List<Record<String,Object>> selectList(String statement) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询列表语句!"));
			return this.session.selectList(statement);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询列表失败!"), e);
			throw new DAOException("0010", e);
		}
	}

	public List<Record<String,Object>> selectList(String statement, Object parameter) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询列表语句!", parameter));
			return this.session.selectList(statement, parameter);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询列表失败!", parameter), e);
			throw new DAOException("0010", e);
		}
	}

	/**
	 * Goes through selectList rather than the session's selectOne, so several matching rows return
	 * the first instead of failing, and no rows returns null.
	 */
	public Record<String,Object> selectOne(String statement) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询单条记录语句!"));
			List<Record<String,Object>> list = this.session.selectList(statement);
			if(CollectionUtils.isEmpty(list)) {
				return null;
			}else {
				return list.get(0);
			}
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询单条记录失败!"), e);
			throw new DAOException("0011", e);
		}
	}

	/**
	 * Same first-row rule as the no-parameter version, with the parameter passed to the statement.
	 */
	public Record<String,Object> selectOne(String statement, Object parameter) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询单条记录语句!", parameter));
			List<Record<String,Object>> list = this.session.selectList(statement, parameter);
			if(CollectionUtils.isEmpty(list)) {
				return null;
			}else {
				return list.get(0);
			}
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询单条记录失败!", parameter), e);
			throw new DAOException("0011", e);
		}
	}

	public int update(String statement, Object parameter) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条修改语句!", parameter));
			return this.session.update(statement, parameter);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行修改失败!", parameter), e);
			throw new DAOException("0012", e);
		}
	}

	public int update(String statement) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条修改语句!"));
			return this.session.update(statement);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行修改失败!"), e);
			throw new DAOException("0012", e);
		}
	}

	public int delete(String statement, Object parameter) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条删除语句!", parameter));
			return this.session.delete(statement, parameter);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行删除失败!", parameter), e);
			throw new DAOException("0013", e);
		}
	}

	public int delete(String statement) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条删除语句!"));
			return this.session.delete(statement);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("执行删除失败!"), e);
			throw new DAOException("0013", e);
		}
	}
	
	/**
	 * Unlike selectOne above, this uses the session's own selectOne, which in MyBatis fails when
	 * more than one row matches; that failure surfaces as DAOException 0011. The unchecked cast
	 * means a wrong T only fails where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
    public <T> T getOne(String statement) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询单条记录语句!"));
			return (T)this.session.selectOne(statement);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询单条记录失败!"), e);
			throw new DAOException("0011", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getOne(String statement, Object parameter) throws DAOException{
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询单条记录语句!", parameter));
			return (T)this.session.selectOne(statement, parameter);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询单条记录失败!"), e);
			throw new DAOException("0011", e);
		}
	}
	
	/**
	 * Typed counterpart of selectList: E is not checked, so the element type must match what the
	 * statement's result mapping produces.
	 */
	public <E> List<E> loadList(String statement) throws DAOException {
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询列表语句!"));
			return this.session.selectList(statement);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询列表失败!"), e);
			throw new DAOException("0010", e);
		}
	}

	public <E> List<E> loadList(String statement, Object parameter) throws DAOException {
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询列表语句!", parameter));
			return this.session.selectList(statement, parameter);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询列表失败!", parameter), e);
			throw new DAOException("0010", e);
		}
	}
	
	/**
	 * MyBatis selectMap keys each result by the property named in mapKey; failures are wrapped
	 * with code 0020.
	 */
	public <K, V> Map<K, V> loadMap(String statement, String mapKey) throws DAOException {
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询Map语句!", mapKey));
			return this.session.selectMap(statement, mapKey);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询Map失败!", mapKey), e);
			throw new DAOException("0020", e);
		}
	}
	
	public <K, V> Map<K, V> loadMap(String statement, Object parameter, String mapKey) throws DAOException {
		try {
			logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询Map语句!", parameter, mapKey));
			return this.session.selectMap(statement, parameter, mapKey);
		}catch(Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage("查询Map失败!", parameter, mapKey), e);
			throw new DAOException("0020", e);
		}
	}

	/**
	 * Package-private, so only code in this package can attach a session.
	 */
	void setSession(SqlSession session) {
		this.session = session;
	}

	/**
	 * Changing the dialect affects only the paging methods; the other methods pass statements to
	 * the session unchanged.
	 */
	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

}
