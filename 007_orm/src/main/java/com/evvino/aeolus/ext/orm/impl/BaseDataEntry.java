/*
 * Holds everything a caller sets on one table before running it: values to write, columns to read,
 * ordering, and up to four lazily created condition groups. The setters only record state and
 * return this for chaining. persist looks up a database configuration, then builds a
 * DataPersistExecutor that receives this entry and caches it per database id. The protected
 * getters let that executor's SQL builder read the recorded state back.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.ext.orm.Constraint;
import com.evvino.aeolus.ext.orm.DataEntry;
import com.evvino.aeolus.ext.orm.Executor;
import com.evvino.aeolus.util.ClassLoaderUtils;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * 数据持久访问入口
 * <br/>
 * <br/>
 */
abstract class BaseDataEntry implements DataEntry {

	static{
		// Runs once when the class loads, registering the codes from the exception.properties
		// resource in this package with ErrorCodeUtils before any ORM code is thrown; the stream
		// is then closed quietly.
		InputStream resource = ClassLoaderUtils.getResourceAsStream("com/evvino/aeolus/ext/orm/impl/exception.properties", BaseDataEntry.class);
		ErrorCodeUtils.putAll(resource);
		IOUtils.closeQuietly(resource);
	}
	
	protected String databaseName;

	protected String tableName;

	protected String tableAlias;

	protected Record<String, Object> updateColumns = null;

	protected Record<String, String> queryColumns = null;

	protected BaseConstraint andDyna = null;

	protected BaseConstraint orDyna = null;

	protected BaseConstraint andStatic = null;

	protected BaseConstraint orStatic = null;

	/**
	 * One executor per database id, so repeated persist calls for the same id reuse the executor
	 * and the SqlSession it was first built with.
	 */
	protected Map<String, Executor> executors = new HashMap<String, Executor>();

	/**
	 * Insertion-ordered, so ORDER BY columns come out in the order orderBy was first called for
	 * each.
	 */
	protected Map<String, String> orderByKeys = null;

	/**
	 * Every constructor rejects a null or empty table name with ORM-0000; the database name and
	 * alias may stay null.
	 */
	public BaseDataEntry(String tableName) throws DAOException {

		if (StringUtils.isEmpty(tableName)) {
			throw new DAOException("ORM-0000");
		}

		this.tableName = tableName;
	}

	public BaseDataEntry(String databaseName, String tableName)
			throws DAOException {

		if (StringUtils.isEmpty(tableName)) {
			throw new DAOException("ORM-0000");
		}

		this.databaseName = databaseName;
		this.tableName = tableName;
	}
	
	public BaseDataEntry(String databaseName, String tableName, String tableAlias)
			throws DAOException {

		if (StringUtils.isEmpty(tableName)) {
			throw new DAOException("ORM-0000");
		}

		this.databaseName = databaseName;
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	@Override
	public Constraint and() throws DAOException {
		
		// Created on the first call and returned on every later call, so conditions added across
		// separate and() calls accumulate in one group.
		if (andDyna == null) {
			andDyna = new DynamicConstraint(BaseConstraint.AND_KEY, tableAlias);
		}
		
		return andDyna;
	}

	@Override
	public Constraint or() throws DAOException {
		
		if (orDyna == null) {
			orDyna = new DynamicConstraint(BaseConstraint.OR_KEY, tableAlias);
		}
		
		return orDyna;
	}

	@Override
	public DataEntry setProperty(String name, Object value) throws DAOException {
		
		if (StringUtils.isEmpty(name)) {
			throw new DAOException("ORM-0005");
		}
		
		// A null value is skipped without error rather than stored, so this method cannot record a
		// column to be written as null.
		if (value == null) {
			return this;
		}
		
		if (updateColumns == null) {
			updateColumns = new RecordImpl<String, Object>();
		}
		updateColumns.setColumn(name, value);
		return this;
	}

	@Override
	public DataEntry setPropertys(Record<String, Object> propertys)
			throws DAOException {
		
		if (CollectionUtils.isEmpty(propertys)) {
			return this;
		}
		
		// Each entry goes through setProperty, so null values are dropped, and an empty key throws
		// ORM-0005 after the earlier entries have already been recorded.
		for (Map.Entry<String, Object> entry : propertys.entrySet()) {
			setProperty(entry.getKey(), entry.getValue());
		}
		
		return this;
	}

	@Override
	public DataEntry select(String... cols) throws DAOException {
		
		if (cols != null && cols.length != 0) {
			if (queryColumns == null) {
				queryColumns = new RecordImpl<String, String>();
			}

			for (String column : cols) {
				// Plain column names are stored with a null value, unlike select(Record), which
				// supplies a value for each column.
				queryColumns.setColumn(column, null);
			}
			
			return this;
		}else{
			return this;
		}
	}

	@Override
	public DataEntry select(Record<String, String> cols) throws DAOException {
		
		// An empty record leaves any earlier selection unchanged.
		if (CollectionUtils.isEmpty(cols)) {
			return this;
		}
		
		if (queryColumns == null) {
			queryColumns = new RecordImpl<String, String>();
		}
		
		queryColumns.putAll(cols);
		return this;
	}

	@Override
	public DataEntry orderBy(String name, String key) throws DAOException {
		
		if (StringUtils.isEmpty(name)) {
			throw new DAOException("ORM-0008");
		}
		
		if (orderByKeys == null) {
			orderByKeys = new LinkedHashMap<String, String>();
		}
		
		// Putting an existing name again replaces its order key, but the LinkedHashMap keeps its
		// original position; the key itself is stored unchecked and may be null.
		orderByKeys.put(name, key);
		return this;
	}

	@Override
	public Executor persist() throws DAOException {

		// Uses the default scan configuration; without one, ORM-0006 is thrown before any session
		// is fetched.
		AeolusConfig.ScanConfig sc = AeolusContextImpl.getDefaultAeolusContext()
				.getAeolusConfig().getDefaultScanConfig();
		if (sc == null) {
			throw new DAOException("ORM-0006");
		}

		// The cache is keyed by the default configuration's id, so persist() and persist with that
		// same id share one executor.
		String dbid = sc.getId();
		Executor ect = executors.get(dbid);
		if (ect == null) {
			SqlSession sqlSession = MybatisSqlSessionContext.getSqlSession();
			Dialect dialect = sc.getDialect();
			ect = new DataPersistExecutor(sqlSession, dialect, this);
			executors.put(dbid, ect);
		}

		return ect;
	}

	@Override
	public Executor persist(String dbid) throws DAOException {

		// An unknown id fails with ORM-0007; otherwise the session for that id is fetched only
		// when no executor is cached yet.
		AeolusConfig.ScanConfig sc = AeolusContextImpl.getDefaultAeolusContext()
				.getAeolusConfig().getScanConfig(dbid);
		if (sc == null) {
			throw new DAOException("ORM-0007");
		}

		Executor ect = executors.get(dbid);
		if (ect == null) {
			SqlSession sqlSession = MybatisSqlSessionContext.getSqlSession(dbid);
			Dialect dialect = sc.getDialect();
			ect = new DataPersistExecutor(sqlSession, dialect, this);
			executors.put(dbid, ect);
		}

		return ect;
	}

	protected String getDatabaseName() {
		return databaseName;
	}

	protected String getTableName() {
		return tableName;
	}
	
	protected String getTableAlias(){
		return tableAlias;
	}

	protected BaseConstraint getAndDyna() {
		return andDyna;
	}

	protected BaseConstraint getOrDyna() {
		return orDyna;
	}

	protected BaseConstraint getAndStatic() {
		return andStatic;
	}

	protected BaseConstraint getOrStatic() {
		return orStatic;
	}

	protected Map<String, String> getOrderByKeys() {
		return orderByKeys;
	}

	@Override
	public Constraint andSql() throws DAOException {

		// Created lazily and reused in the same way as and(), but as a StaticConstraint.
		if (andStatic == null) {
			andStatic = new StaticConstraint(BaseConstraint.AND_KEY, tableAlias);
		}
		
		return andStatic;
	}

	@Override
	public Constraint orSql() throws DAOException {
		
		if (orStatic == null) {
			orStatic = new StaticConstraint(BaseConstraint.OR_KEY, tableAlias);
		}
		
		return orStatic;
	}

	protected Record<String, Object> getUpdateColumns() {
		return updateColumns;
	}

	protected Record<String, String> getQueryColumns() {
		return queryColumns;
	}
}
