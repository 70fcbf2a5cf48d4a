/*
 * Concrete data entry that adds nothing: each constructor passes its arguments straight to
 * BaseDataEntry, which rejects an empty table name.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.exception.DAOException;

/**
 * 数据持久访问入口实现<br/>
 * <br/>
 */
public class DataEntryImpl extends BaseDataEntry {

	public DataEntryImpl(String databaseName, String tableName, String tableAlias) throws DAOException {
		super(databaseName, tableName, tableAlias);
	}
	
	public DataEntryImpl(String databaseName, String tableName)
			throws DAOException {
		super(databaseName, tableName);
	}

	public DataEntryImpl(String tableName) throws DAOException {
		super(tableName);
	}
}
