/*
 * Implements the named-parameter contract by handing each statement to the shared
 * ActiveRecordDAOImpl. sql sets the text, build supplies the record for the #{} placeholders, and
 * the final call runs it as insert, update, delete, count, list or page. One shared instance is
 * reached through getInstance.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class SQLDaoImpl implements SQLDao{
	private static SQLDaoImpl instance = new SQLDaoImpl();

	public static SQLDaoImpl getInstance() {
		return instance;
	}

	@Override
	public SqlSession getSqlSession() {
		return null;
	}

	@Override
	public Integer insert(String sql, Record<String, Object> condition)
			throws DAOException {
		return ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).insert();
	}

	@Override
	public Integer insertBatch(String sql, List<Record<String, Object>> entitySet)
			throws DAOException {
		// Batch methods run the statement once per record and sum the returned counts, so three
		// records each touching one row give 3; an empty list gives 0 and runs nothing.
		int count=0;
		for(Record<String, Object> record:entitySet){
			count+=ActiveRecordDAOImpl.getInstance().sql(sql).build(record).insert();
		}
		return count;
	}

	@Override
	public Integer update(String sql, Record<String, Object> condition)
			throws DAOException {
		return ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).update();
	}

	@Override
	public Integer delete(String sql, Record<String, Object> condition)
			throws DAOException {
		return ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).delete();
	}

	@Override
	public Integer deleteBatch(String sql, List<Record<String, Object>> entitySet)
			throws DAOException {
		int count=0;
		for(Record<String, Object> record:entitySet){
			count+=ActiveRecordDAOImpl.getInstance().sql(sql).build(record).delete();
		}
		return count;
	}

	@Override
	public Integer updateBatch(String sql, List<Record<String, Object>> entitySet)
			throws DAOException {
		int count=0;
		for(Record<String, Object> record:entitySet){
			count+=ActiveRecordDAOImpl.getInstance().sql(sql).build(record).update();
		}
		return count;
	}

	@Override
	public Record<String, Object> get(String sql, Record<String, Object> condition)
			throws DAOException {
		// Fetches every matching row through list and returns the first, or null when there are
		// none.
		List<Record<String, Object>> list = ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).list();
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public int count(String sql, Record<String, Object> condition)
			throws DAOException {
		return ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).count();
	}

	@Override
	public List<Record<String, Object>> list(String sql,
			Record<String, Object> condition) throws DAOException {
		return ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).list();
	}

	@Override
	public Page<Record<String, Object>> page(String sql, Pageable pageable,
			Record<String, Object> condition) throws DAOException {
		// Paging is left entirely to ActiveRecordDAOImpl.page with the given Pageable.
		return ActiveRecordDAOImpl.getInstance().sql(sql).build(condition).page(pageable);
	}

}
