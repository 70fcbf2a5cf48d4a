/*
 * Declares database access over plain SQL with positional parameters, where the list elements fill
 * the ? marks in order. insert, update and delete report affected rows, query returns each row as
 * a record, load returns a single record, proc calls a stored procedure and ddl runs schema
 * statements.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public interface Dao {

	public abstract SqlSession getSqlSession();

	public abstract Integer insert(String sql, List<?> params)
			throws DAOException;

	public abstract Integer update(String sql, List<?> params)
			throws DAOException;

	public abstract Integer delete(String sql, List<?> params)
			throws DAOException;

	public abstract List<Record<String, Object>> query(String sql,
			List<?> params) throws DAOException;

	public abstract Record<String, Object> load(String sql, List<?> params)
			throws DAOException;

	public abstract Record<String, Object> proc(String procName,
			List<Record<String, Object>> params) throws DAOException;

	public abstract String getDatabaseProductName();

	public abstract void ddl(String sql) throws DAOException;
}
