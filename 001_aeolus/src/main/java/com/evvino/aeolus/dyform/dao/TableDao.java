/*
 * Declares data access addressed by table name, with rows passed as Record maps: single and batch
 * insert, update and delete, plus get, count, list and paged queries. The write methods return
 * Integer counts, and every operation may raise DAOException.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public interface TableDao {

	SqlSession getSqlSession();

	Integer insert(String table, Record<String, Object> condition) throws DAOException;

	Integer insertBatch(String table, List<Record<String, Object>> entitySet) throws DAOException;

	Integer update(String table, Record<String, Object> condition, Record<String, Object> wheres) throws DAOException;

	/**
	 * The where fields can be given either as the keys of a Record or as an array of field ids.
	 */
	Integer update(String table, Record<String, Object> condition, String[] wheres) throws DAOException;

	Integer delete(String table, Record<String, Object> condition) throws DAOException;

	Integer deleteBatch(String table, List<Record<String, Object>> entitySet) throws DAOException;

	/**
	 * One where specification serves every record in the batch.
	 */
	Integer updateBatch(String table, List<Record<String, Object>> entitySet, Record<String, Object> wheres) throws DAOException;

	Integer updateBatch(String table, List<Record<String, Object>> entitySet, String[] wheres) throws DAOException;

	Record<String, Object> get(String table, Record<String, Object> condition) throws DAOException;

	int count(String table, Record<String, Object> condition)  throws DAOException;

	List<Record<String, Object>> list(String table, Record<String, Object> condition) throws DAOException;

	List<Record<String, Object>> list(String table, Record<String, Object> condition, String orderBy) throws DAOException;

	Page<Record<String, Object>> page(String table, Pageable pageable, Record<String, Object> condition) throws DAOException;

}
