package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.DAOException;

import org.apache.commons.lang.StringUtils;

/**
 * SQL语句生成类.
 */
abstract class SqlBuilder {

	/**
	 * Platform-dependent: "\n" on Unix-like systems and "\r\n" on Windows.
	 */
	final static String LINE_SEPARATOR = System.getProperty("line.separator");

	// 方言
	protected Dialect dialect = null;

	// 基础信息
	protected BaseDataEntry dataEntry = null;

	/**
	 * @param dataEntry 数据
	 * @param dialect 方言
	 */
	protected SqlBuilder(BaseDataEntry dataEntry, Dialect dialect) {
		this.dialect = dialect;
		this.dataEntry = dataEntry;
	}

	// 替换 LIKE 关键字符
	protected String replaceLikePlaceholder(String sql) {
		// Turns the markers written by DynamicConstraint into the dialect's string concatenation:
		// CONCAT(a, b) for MySQL and H2, a + b for SQL Server and Access, and the standard SQL
		// a || b for Oracle and any other or unset dialect.
		if ((Dialect.MYSQL == this.dialect) || Dialect.H2 == this.dialect) {
			sql = StringUtils.replace(sql, "@LIKE_PREFIX@", "CONCAT(");
			sql = StringUtils.replace(sql, "@LIKE_SPLIT@", ", ");
			sql = StringUtils.replace(sql, "@LIKE_SUFFIX@", ")");
		} else if (Dialect.SQL_SERVER != this.dialect && Dialect.Access != this.dialect) {
			sql = StringUtils.replace(sql, "@LIKE_PREFIX@", "");
			sql = StringUtils.replace(sql, "@LIKE_SPLIT@", " || ");
			sql = StringUtils.replace(sql, "@LIKE_SUFFIX@", "");
		} else {
			sql = StringUtils.replace(sql, "@LIKE_PREFIX@", "");
			sql = StringUtils.replace(sql, "@LIKE_SPLIT@", " + ");
			sql = StringUtils.replace(sql, "@LIKE_SUFFIX@", "");
		}
		return sql;
	}

	/**
	 * 生成ORDER BY 子句.
	 *
	 * @param tableAlias 表名或表的别名
	 * @param name 字段名
	 * @param key ASC或DESC
	 * @return ORDER BY 子句
	 */
	protected String getOrderByString(String tableAlias, String name, String key) {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotEmpty(tableAlias)) {
			sb.append(tableAlias).append(".");
		}
		sb.append(name);
		if (StringUtils.isNotEmpty(key)) {
			// The direction is upper-cased, and an empty alias or key is left out. For example,
			// ("t", "name", "desc") gives "t.name DESC" and (null, "name", null) gives "name".
			sb.append(" ").append(StringUtils.upperCase(key));
		}
		return sb.toString();
	}

	/**
	 * <h3>生成插入语句.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildInsertSql() throws DAOException;

	/**
	 * <h3>可以根据主建进行更新.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildUpdateSql() throws DAOException;

	/**
	 * <h3>可以根据主建进行删除.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildDeleteSql() throws DAOException;

	/**
	 * <h3>查询某一条件下的所有数据.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildSelectListSql() throws DAOException;

	/**
	 * <h3>可以根据主建进行查询.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildSelectOneSql() throws DAOException;

	/**
	 * <h3>统计查询结果数量.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildSelectCountSql() throws DAOException;

	/**
	 * <h3>统计分页查询结果数量.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildSelectPageCountSql() throws DAOException;

	/**
	 * <h3>分页列表查询.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildSelectPageListSql() throws DAOException;

	/**
	 * <h3>查询前若干个记录.</h3>
	 * @return SQL语句和参数集合
	 * @throws DAOException ORM异常
	 */
	abstract SqlResult buildSelectTopListSql() throws DAOException;

	/**
	 * SQL语句和参数集合.
	 */
	class SqlResult {
		/**
		 * SqlResult is a non-static inner class, so each instance keeps a reference to the
		 * SqlBuilder that created it.
		 */
		private String sql = null;
		private Record<String, Object> params = null;

		/**
		 * @param sql sql
		 * @param params 参数
		 */
		public SqlResult(String sql, Record<String, Object> params) {
			super();
			this.sql = sql;
			this.params = params;
		}

		protected String getSql() {
			return sql;
		}

		protected Record<String, Object> getParams() {
			return params;
		}
	}
}
