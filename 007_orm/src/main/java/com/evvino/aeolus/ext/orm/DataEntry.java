/*
 * Entry point for one table: callers set column values to write, choose the columns to read and
 * their ordering, and add conditions through the constraint groups. They then call persist to get
 * an Executor that runs the statement.
 */
package com.evvino.aeolus.ext.orm;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;

/**
 * 数据持久访问入口
 * <br/>
 */
public interface DataEntry {

	/**
	 * 设置要写入的属性，值为空时忽略
	 */
	DataEntry setProperty(String name, Object value) throws DAOException;

	DataEntry setPropertys(Record<String, Object> map) throws DAOException;

	DataEntry select(String... columns) throws DAOException;

	DataEntry select(Record<String, String> columns) throws DAOException;

	DataEntry orderBy(String column, String orderType) throws DAOException;

	Executor persist() throws DAOException;

	Executor persist(String dbid) throws DAOException;

	Constraint and() throws DAOException; //出现的字段进行AND关系查询

	Constraint or() throws DAOException; //出现的字段进行OR关系查询

	Constraint andSql() throws DAOException; //出现的字段进行AND关系查询

	Constraint orSql() throws DAOException; //出现的字段进行OR关系查询
}
