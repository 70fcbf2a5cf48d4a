/*
 * Runs the statement assembled from a DataEntry: add, modify and remove return an affected row
 * count, while load, get, count, page and top read rows back as records of column name to value.
 */
package com.evvino.aeolus.ext.orm;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;

/**
 * 数据持久执行器
 * <br/>
 * <br/>
 */
public interface Executor {

	int add() throws DAOException;

	int modify() throws DAOException;

	int remove() throws DAOException;

	List<Record<String, Object>> load() throws DAOException;

	Record<String, Object> get() throws DAOException;

	long count() throws DAOException;

	Page<Record<String, Object>> page(Pageable page) throws DAOException;

	Page<Record<String, Object>> page(int pageNum, int pageSize) throws DAOException;

	List<Record<String, Object>> top(int rows) throws DAOException;
}
