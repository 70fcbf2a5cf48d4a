/*
 * Declares named-parameter SQL access, where each statement marks its values with #{} placeholders
 * that are filled from a record keyed by those names. Single calls take one record, and the batch
 * calls take a list of such records. get yields one row, count a number, list every matching row,
 * and page one page of them as set by the Pageable.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public interface SQLDao {

	public abstract SqlSession getSqlSession();
	
	/**
	 * 增加
	 * @param sql 增加语句，其参数通过占位符#{}指定
	 * @param condition 增加参数
	 */
	public Integer insert(String sql, Record<String,Object> condition) throws DAOException;
	
	/**
	 * 批量增加
	 * @param sql 增加语句，其参数通过占位符#{}指定
	 * @param entitySet 增加参数
	 */
	public Integer insertBatch(String sql, List<Record<String,Object>> entitySet)throws DAOException;
	
	/**
	 * 修改
	 */
	public Integer update(String sql, Record<String,Object> condition) throws DAOException;
	
	/**
	 * 删除
	 */
	public Integer delete(String sql, Record<String,Object> condition) throws DAOException;
	
	/**
	 * 批量删除
	 */
	public Integer deleteBatch(String sql, List<Record<String,Object>> entitySet)throws DAOException;
	
	/**
	 * 批量修改
	 */
	public Integer updateBatch(String sql, List<Record<String,Object>> entitySet) throws DAOException;
	
	/**
	 * 根据sql加载数据,获取一条数据
	 */
	public Record<String,Object> get(String sql, Record<String,Object> condition)throws DAOException;
	
	/**
	 * 根据sql统计记录数
	 */
	public int count(String sql, Record<String,Object> condition)throws DAOException;
	
	/**
	 * 根据sql加载列表数据 [查所有]
	 */
	public List<Record<String,Object>> list(String sql, Record<String,Object> condition) throws DAOException;
	
	/**
	 * 分页查询
	 */
	public Page<Record<String,Object>> page(String sql, Pageable pageable, Record<String,Object> condition) throws DAOException;

}
