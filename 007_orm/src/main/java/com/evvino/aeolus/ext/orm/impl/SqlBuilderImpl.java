/*
 * Builds SQL text and its named-parameter record for the ORM's insert, update, delete, list,
 * count, paging and top-N operations, all from the shared dataEntry and dialect passed to the
 * superclass. Each build method reads columns and up to four constraint groups from dataEntry,
 * assembles the statement with MyBatis's SQL builder, collects the values into a Record keyed by
 * parameter name, and returns both as a SqlResult. The groups are applied in a fixed order: AND
 * static, AND dynamic, OR static, OR dynamic, and only the dynamic groups contribute parameters.
 * Paging and top-N methods take the output of buildSelectListSql and extend or wrap it according
 * to the dialect.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.orm.utils.VariableUtils;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SQL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sql的生产者
 * 
 */
class SqlBuilderImpl extends SqlBuilder {
	private static Logger logger = LoggerFactory.getLogger(SqlBuilderImpl.class);

	/**
	 * 构造函数
	 * 
	 * @param dataEntry
	 * @param dialect
	 */
	protected SqlBuilderImpl(BaseDataEntry dataEntry, Dialect dialect) {
		// Stores the entry and dialect in the superclass; every build method below reads them on
		// each call, so one instance builds statements for exactly one entry.
		super(dataEntry, dialect);
	}

	/**
	 * 生产插入语句
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildInsertSql() throws DAOException {
		// 获取更新or插入字段
		Record<String, Object> columns = dataEntry.getUpdateColumns();
		// Insert needs at least one column; a null or empty record ends here with ORM-0009 before
		// any SQL is built.
		if (CollectionUtils.isEmpty(columns)) {
			// 更新或插入数据字段不能为空！
			throw new DAOException("ORM-0009");
		}

		// The alias argument is null because an INSERT target takes no alias.
		String tableName = VariableUtils.getTableFullName(dataEntry.getDatabaseName(), dataEntry.getTableName(), null);
		// 创建sql
		SQL sqlBuilder = new SQL();
		sqlBuilder.INSERT_INTO(tableName);
		String varName = null;
		Record<String, Object> params = new RecordImpl();
		// Each column gets a freshly generated parameter name, so the SQL refers only to generated
		// names and params maps each name to that column's value; e.g. columns {NAME=a, AGE=3}
		// yield two VALUES pairs and two params entries under two different generated names.
		for (String columnName : columns.keySet()) {
			varName = VariableUtils.generateRandomParamName();
			sqlBuilder.VALUES(columnName, VariableUtils.getParamExpression(varName));
			params.setColumn(varName, columns.get(columnName));
		}
		String sql = sqlBuilder.toString();
		logger.debug(LogFormatUtils.formatFrameMessage("生成一条插入语句!", sql, params));
		return new SqlResult(sql, params);
	}

	/**
	 * 生产更新语句
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildUpdateSql() throws DAOException {
		// 获取更新or插入字段
		Record<String, Object> columns = dataEntry.getUpdateColumns();
		// Same empty-column rule as insert, but reported as ORM-0010.
		if (CollectionUtils.isEmpty(columns)) {
			// 更新或插入数据字段不能为空！
			throw new DAOException("ORM-0010");
		}

		// 生成表名
		String tableName = VariableUtils.getTableFullName(dataEntry.getDatabaseName(), dataEntry.getTableName(), null);
		// 创建sql
		SQL sqlBuilder = new SQL();
		sqlBuilder.UPDATE(tableName);
		String varName = null;
		Record<String, Object> params = new RecordImpl();
		// 生成sql && 参数
		for (String columnName : columns.keySet()) {
			varName = VariableUtils.generateRandomParamName();
			// SET takes one "column = expression" fragment per column; the value goes into params
			// under the generated name, exactly as in the insert.
			sqlBuilder.SET(columnName + " = " + VariableUtils.getParamExpression(varName));
			params.setColumn(varName, columns.get(columnName));
		}
		// 条件变量
		String cnds = null;
		Record<String, Object> constraintParams = null;
		// 条件校验标志
		boolean hasCondition = false;
		// AND STATIC条件拼装
		BaseConstraint constraint = dataEntry.getAndStatic();
		if (constraint != null) {
			// Static groups use buildFlushCondition and add no parameters, so their condition text
			// is expected to carry no bound variables.
			cnds = constraint.buildFlushCondition();
			sqlBuilder.WHERE(cnds);
			hasCondition = true;
		}
		// AND DYNA条件拼装
		constraint = dataEntry.getAndDyna();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			sqlBuilder.WHERE(cnds);
			// A dynamic group's parameters are merged into the same params record as the SET
			// values; a key already present would be overwritten by putAll.
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
			hasCondition = true;
		}
		// OR STATIC条件拼装
		constraint = dataEntry.getOrStatic();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			// MyBatis's SQL builder joins consecutive WHERE calls with AND, and OR() makes the
			// next WHERE be joined with OR instead, so the result reads (AND static) AND (AND
			// dyna) OR (OR static) OR (OR dyna) when all four groups exist.
			sqlBuilder.OR().WHERE(cnds);
			hasCondition = true;
		}
		// OR DYNA条件拼装
		constraint = dataEntry.getOrDyna();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			sqlBuilder.OR().WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
			hasCondition = true;
		}
		// 判断是否有条件
		if (!hasCondition) {
			// 没有条件不能生成更新语句！
			throw new DAOException("ORM-0011");
		}
		// Unlike insert, the finished update text passes through replaceLikePlaceholder before it
		// is logged and returned.
		String sql = sqlBuilder.toString();
		sql = replaceLikePlaceholder(sql);
		logger.debug(LogFormatUtils.formatFrameMessage("生成一条修改语句!", sql, params));
		return new SqlResult(sql, params);
	}

	/**
	 * 生产删除语句
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildDeleteSql() throws DAOException {
		// 生成表名
		String tableName = VariableUtils.getTableFullName(dataEntry.getDatabaseName(), dataEntry.getTableName(), null);
		// Delete has no column check; the only guard is the condition check below.
		SQL sqlBuilder = new SQL();
		sqlBuilder.DELETE_FROM(tableName);
		// 保存参数
		Record<String, Object> params = new RecordImpl();
		// 条件变量
		String cnds = null;
		Record<String, Object> constraintParams = null;
		// 条件校验标志
		boolean hasCondition = false;
		// AND STATIC条件拼装
		BaseConstraint constraint = dataEntry.getAndStatic();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			// Condition assembly here matches buildUpdateSql step for step, including use of
			// buildFlushCondition rather than buildQueryCondition.
			sqlBuilder.WHERE(cnds);
			hasCondition = true;
		}
		// AND DYNA条件拼装
		constraint = dataEntry.getAndDyna();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			sqlBuilder.WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
			hasCondition = true;
		}
		// OR STATIC条件拼装
		constraint = dataEntry.getOrStatic();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			sqlBuilder.OR().WHERE(cnds);
			hasCondition = true;
		}
		// OR DYNA条件拼装
		constraint = dataEntry.getOrDyna();
		if (constraint != null) {
			cnds = constraint.buildFlushCondition();
			sqlBuilder.OR().WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
			hasCondition = true;
		}
		// 判断是否有条件
		if (!hasCondition) {
			// 没有条件不能生成删除语句！
			throw new DAOException("ORM-0011");
		}
		// If none of the four groups was set, ORM-0011 was already thrown above, so a delete
		// without a WHERE clause is never produced.
		String sql = sqlBuilder.toString();
		sql = replaceLikePlaceholder(sql);
		logger.debug(LogFormatUtils.formatFrameMessage("生成一条删除语句!", sql, params));
		return new SqlResult(sql, params);
	}

	/**
	 * 生产查询列表语句
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildSelectListSql() throws DAOException {
		// Select statements pass the table alias so column names and ORDER BY keys below can be
		// qualified with it.
		String tableName = VariableUtils.getTableFullName(dataEntry.getDatabaseName(), dataEntry.getTableName(), dataEntry.getTableAlias());
		// 创建sql
		SQL sqlBuilder = new SQL();
		// 获取列
		Record<String, String> columns = dataEntry.getQueryColumns();
		if (!CollectionUtils.isEmpty(columns)) {
			// 保存列名
			String columnName = null;
			for (String cn : columns.keySet()) {
				// Each query column is qualified with the alias and combined with its own string
				// value from the record; with no query columns the select falls back to
				// alias-qualified "*".
				columnName = VariableUtils.getColumnFullName(dataEntry.getTableAlias(), cn, columns.getString(cn));
				sqlBuilder.SELECT(columnName);
			}
		} else {
			String allColumnName = VariableUtils.getColumnFullName(dataEntry.getTableAlias(), "*", null);
			sqlBuilder.SELECT(allColumnName);
		}
		sqlBuilder.FROM(tableName);
		// 保存参数
		Record<String, Object> params = new RecordImpl();
		// 条件
		String cnds = null;
		// 条件参数
		Record<String, Object> constraintParams = null;
		// AND STATIC条件拼装
		BaseConstraint constraint = dataEntry.getAndStatic();
		if (constraint != null) {
			// Queries use buildQueryCondition, and unlike update and delete there is no condition
			// check, so no constraint groups means every row is selected.
			cnds = constraint.buildQueryCondition();
			sqlBuilder.WHERE(cnds);
		}
		// AND DYNA条件拼装
		constraint = dataEntry.getAndDyna();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
		}
		// OR STATIC条件拼装
		constraint = dataEntry.getOrStatic();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.OR().WHERE(cnds);
		}
		// OR DYNA条件拼装
		constraint = dataEntry.getOrDyna();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.OR().WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
		}
		// 添加排序字段
		Map<String, String> orderByKeys = dataEntry.getOrderByKeys();
		if (!CollectionUtils.isEmpty(orderByKeys)) {
			for (Map.Entry<String, String> entry : orderByKeys.entrySet()) {
				// Order keys are appended in the map's iteration order, so the map's ordering
				// decides the ORDER BY sequence.
				sqlBuilder.ORDER_BY(getOrderByString(dataEntry.getTableAlias(), entry.getKey(), entry.getValue()));
			}
		}
		String sql = sqlBuilder.toString();
		sql = replaceLikePlaceholder(sql);
		logger.debug(LogFormatUtils.formatFrameMessage("生成一条查询列表语句!", sql, params));
		return new SqlResult(sql, params);
	}

	/**
	 * 生产查询单条语句
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildSelectOneSql() throws DAOException {
		// Builds exactly the list query; no row limit is added here.
		return this.buildSelectListSql();
	}

	/**
	 * 生成查询记录总数sql
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildSelectCountSql() throws DAOException {
		String tableName = VariableUtils.getTableFullName(dataEntry.getDatabaseName(), dataEntry.getTableName(), dataEntry.getTableAlias());
		// 创建sql
		SQL sqlBuilder = new SQL();
		// The count query reuses the list query's conditions but takes no columns or ORDER BY.
		sqlBuilder.SELECT("COUNT(*)").FROM(tableName);
		// 保存参数
		Record<String, Object> params = new RecordImpl();
		// 条件
		String cnds = null;
		// 条件参数
		Record<String, Object> constraintParams = null;
		// AND STATIC条件拼装
		BaseConstraint constraint = dataEntry.getAndStatic();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.WHERE(cnds);
		}
		// AND DYNA条件拼装
		constraint = dataEntry.getAndDyna();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
		}
		// OR STATIC条件拼装
		constraint = dataEntry.getOrStatic();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.OR().WHERE(cnds);
		}
		// OR DYNA条件拼装
		constraint = dataEntry.getOrDyna();
		if (constraint != null) {
			cnds = constraint.buildQueryCondition();
			sqlBuilder.OR().WHERE(cnds);
			constraintParams = constraint.getParams();
			if (constraintParams != null) {
				params.putAll(constraintParams);
			}
		}
		String sql = sqlBuilder.toString();
		sql = replaceLikePlaceholder(sql);
		logger.debug(LogFormatUtils.formatFrameMessage("生成一条查询记录数语句!", sql, params));
		return new SqlResult(sql, params);
	}

	/**
	 * 生产分页查询记录数语句
	 * 
	 * @SELECT COUNT(*) FROM KAFKA_TOPIC_MESSAGE WHERE TOPIC = ? AND MSGLEV > ?
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildSelectPageCountSql() throws DAOException {
		// Page count is the plain count query, with no paging terms.
		return this.buildSelectCountSql();
	}

	/**
	 * 生产分页查询语句
	 * 
	 * @SELECT * FROM (SELECT ROW_NUMBER() OVER(ORDER BY TEMP_ROW_NUM)
	 *         ROW_NUM, AEOLUS_0.* FROM (SELECT TOP 10 TEMP_ROW_NUM = 0 , * FROM
	 *         KAFKA_TOPIC_MESSAGE WHERE TOPIC = ? AND MSGLEV > ?) AEOLUS_0)
	 *         AEOLUS_1 WHERE ROW_NUM > 0
	 * 
	 *         SQL-SERVER 2012支持OFFSET \ FETCH
	 * 
	 *         Oracle rowNum的使用:
	 *         SELECT * FROM (SELECT ROWNUM AS LINENUM, T1.*
	 *         FROM (qrySql) T1 WHERE ROWNUM <= 10) WHERE
	 *         LINENUM > 0
	 * 
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildSelectPageListSql() throws DAOException {
		// 获取原sql
		SqlResult srs = this.buildSelectListSql();
		// The paged statement wraps or extends the list SQL, so its conditions, order and
		// parameters carry over unchanged.
		String sql = srs.getSql();
		Record<String, Object> params = srs.getParams();
		// Guarantees a non-null record for the SqlResult; this method adds no paging values to it,
		// so offset, size, start and end must be supplied by whoever runs the statement.
		if (params == null) {
			params = new RecordImpl();
		}
		if (Dialect.MYSQL == dialect || Dialect.H2 == dialect) {
			StringBuilder sb = new StringBuilder(sql);
			// MySQL and H2 page by appending LIMIT to the list query with offset and size as bound
			// parameters.
			sb.append(" LIMIT #{offset} ,#{size}");
			logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("生成一条").append(dialect).append("分页查询语句!").toString(), sb.toString(), params));
			return new SqlResult(sb.toString(), params);
		} else if (Dialect.ORACLE == dialect) {
			// 拼装sql
			StringBuilder sb = new StringBuilder("SELECT * FROM (");
			// Oracle numbers rows in an outer query: the inner filter keeps ROWNUM up to end and
			// the outer one keeps LINENUM above start, so start 10 and end 20 return rows 11
			// through 20.
			sb.append("SELECT ROWNUM AS LINENUM, T1.* ").append(LINE_SEPARATOR).append(" FROM (").append(sql).append(" ) T1 ").append(LINE_SEPARATOR)
					.append(" WHERE ROWNUM <= #{end})").append(LINE_SEPARATOR).append(" WHERE LINENUM > #{start} ").append(LINE_SEPARATOR);
			// 获取orderby,
			Map<String, String> orderByKeys = dataEntry.getOrderByKeys();
			if (!CollectionUtils.isEmpty(orderByKeys)) {
				sb.append(" ORDER BY ");
				Set<Map.Entry<String, String>> entrys = orderByKeys.entrySet();
				int index = 0;
				for (Map.Entry<String, String> entry : entrys) {
					// A comma follows every key except the last; with two keys, index 0 is below
					// size minus 1 and gets ", ", while index 1 does not.
					if (index < entrys.size() - 1) {
						sb.append(getOrderByString(null, entry.getKey(), entry.getValue())).append(", ");
					} else {
						sb.append(getOrderByString(null, entry.getKey(), entry.getValue()));
					}
					index++;
				}
			}
			logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("生成一条").append(dialect).append("分页查询语句!").toString(), sb.toString(), params));
			return new SqlResult(sb.toString(), params);
		} else if (Dialect.SQL_SERVER == dialect) {
			StringBuilder sb = new StringBuilder("SELECT * FROM ");
			// Removing only the first "SELECT" leaves the list query's column list and FROM clause
			// to follow TEMP_ROW_NUM = 0, so the TOP end rows are numbered by ROW_NUMBER and
			// filtered by ROW_NUM above start; end is written as ${} text substitution while start
			// is a bound #{} parameter.
			sb.append("(SELECT ROW_NUMBER() OVER(ORDER BY TEMP_ROW_NUM) ROW_NUM, AEOLUS_0.* FROM (SELECT TOP ${end} TEMP_ROW_NUM = 0, ")
					.append(StringUtils.replace(sql, "SELECT", "", 1)).append(") AEOLUS_0 ) AEOLUS_1 WHERE ROW_NUM > #{start}");
			logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("生成一条").append(dialect).append("分页查询语句!").toString(), sb.toString(), params));
			return new SqlResult(sb.toString(), params);
		} else {
			// 目前不支持该分页数据库方言!
			throw new DAOException("ORM-0012");
		}
	}

	/**
	 * 生产查询顶部语句
	 * 
	 * @SELECT * FROM KAFKA_TOPIC_MESSAGE WHERE TOPIC = ? AND MSGLEV > ?
	 *         LIMIT #{rows}
	 * @SQL-SERVER: SELECT TOP N columns FROM tableName
	 * @ORACLE: SELECT * FROM ( select sql ) T1 WHERE ROWNUM <= #{rows}
	 * @return SqlResult
	 * @throws DAOException
	 */
	@Override
	SqlResult buildSelectTopListSql() throws DAOException {
		// 获取原sql
		SqlResult srs = this.buildSelectListSql();
		// Top-N starts from the same list query; rows, like the paging values, is not placed in
		// params here.
		String sql = srs.getSql();
		Record<String, Object> params = srs.getParams();
		if (params == null) {
			params = new RecordImpl();
		}
		if (Dialect.MYSQL == dialect || Dialect.H2 == dialect) {
			StringBuilder sb = new StringBuilder(sql);
			// MySQL and H2 take the first rows with LIMIT bound to rows.
			sb.append(" LIMIT #{rows}");
			logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("生成一条").append(dialect).append("查询顶部语句!").toString(), sb.toString(), params));
			return new SqlResult(sb.toString(), params);
		} else if (Dialect.ORACLE == dialect) {
			StringBuilder sb = new StringBuilder("SELECT * FROM (");
			// Oracle wraps the list query and filters on ROWNUM, so the inner ORDER BY is applied
			// before the cut.
			sb.append(sql).append(" ) T1 ").append(LINE_SEPARATOR).append(" WHERE ROWNUM <= #{rows}");
			logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("生成一条").append(dialect).append("查询顶部语句!").toString(), sb.toString(), params));
			return new SqlResult(sb.toString(), params);
		} else if (Dialect.SQL_SERVER == dialect) {
			StringBuilder sb = new StringBuilder();
			// SQL Server strips the leading SELECT and puts TOP ${rows} in its place, with rows
			// inserted as text rather than bound.
			sb.append("SELECT TOP ${rows} ").append(StringUtils.replace(sql, "SELECT", "", 1));
			logger.debug(LogFormatUtils.formatFrameMessage(new StringBuilder("生成一条").append(dialect).append("查询顶部语句!").toString(), sb.toString(), params));
			return new SqlResult(sb.toString(), params);
		} else {
			// 目前不支持该分页数据库方言!
			throw new DAOException("ORM-0013");
		}
	}
}
