/*
 * Shared state for a group of conditions joined by one connective: the joining key and table alias
 * given at creation, builders for the query text and the change text, and the bound parameters.
 * Subclasses fill these and expose them through the three abstract builders.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.orm.Constraint;

import org.apache.commons.lang.StringUtils;

abstract class BaseConstraint implements Constraint {

	public static final String LIKE_PREFIX = "@LIKE_PREFIX@";
	public static final String LIKE_SUFFIX = "@LIKE_SUFFIX@";
	public static final String LIKE_SPLIT = "@LIKE_SPLIT@";
	
	static final String AND_KEY = " AND ";
	static final String OR_KEY = " OR ";
	static final String DATE_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	
	protected String linkeKey;
	protected String tableAlias;
	protected StringBuilder query;
	protected StringBuilder flush;
	protected Record<String, Object> params;
	
	protected BaseConstraint(String linkeKey, String tableAlias){
		this.linkeKey = linkeKey;
		this.tableAlias = tableAlias;
		this.query = new StringBuilder();
		this.flush = new StringBuilder();
		this.params = new RecordImpl<String, Object>();
	}
	
	/**
	 * StringUtils.isEmpty is true for both null and the empty string, so either is rejected.
	 */
	protected void validateColumnName(String name) throws DAOException {
		
		if(StringUtils.isEmpty(name)){
			throw new DAOException("ORM-0001");
		}
	}
	
	/**
	 * The name is checked before the value, so an empty name with a null value reports ORM-0001,
	 * not ORM-0002.
	 */
	protected void validateCondition(String name, Object value) throws DAOException{
		
		if(StringUtils.isEmpty(name)){
			throw new DAOException("ORM-0001");
		}
		
		if(value == null){
			throw new DAOException("ORM-0002");
		}
	}

	/**
	 * 构建查询
	 */
	protected abstract String buildQueryCondition();
	
	/**
	 * 构建改动
	 */
	protected abstract String buildFlushCondition();
	
	/**
	 * 获得参数
	 */
	protected abstract Record<String, Object> getParams();
}
