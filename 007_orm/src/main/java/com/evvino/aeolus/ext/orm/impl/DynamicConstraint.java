/*
 * Accumulates a filter condition one call at a time. Each comparison appends the link key and a
 * clause to two inherited buffers: query, where the column is qualified through the table alias,
 * and flush, which uses the bare column name. The bound value goes into params under a generated
 * parameter name that both buffers reference. LIKE clauses carry @LIKE_PREFIX@, @LIKE_SPLIT@ and
 * @LIKE_SUFFIX@ markers, which SqlBuilder.replaceLikePlaceholder rewrites into the dialect's
 * string concatenation. Timestamp methods widen a partial date-time string to the first or last
 * second of its period and delegate to the plain comparisons.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.orm.Constraint;
import com.evvino.aeolus.ext.orm.utils.VariableUtils;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.TimestampUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 约束.
 */
class DynamicConstraint extends BaseConstraint {
	/**
	 * linkeKey is written before every clause and removed once from the front when a condition is
	 * built; tableAlias only qualifies columns in the query buffer, never in flush.
	 */
	protected DynamicConstraint(String linkeKey, String tableAlias) {
		super(linkeKey, tableAlias);
	}

	/** {@inheritDoc} */
	@Override
	public Constraint equalTo(String name, Object value) throws DAOException {
		// A new parameter name is generated per call and shared by both buffers, so the query and
		// flush fragments bind to the single params entry set below.
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" = ")
				.append(VariableUtils.getParamExpression(pn));
		this.flush.append(linkeKey).append(name).append(" = ").append(VariableUtils.getParamExpression(pn));
		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint notEqualTo(String name, Object value) throws DAOException {
		// Same steps as equalTo; only the operator differs.
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" != ")
				.append(VariableUtils.getParamExpression(pn));
		this.flush.append(linkeKey).append(name).append(" != ").append(VariableUtils.getParamExpression(pn));
		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint greaterThan(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" > ").append(VariableUtils.getParamExpression(pn));
		this.flush.append(linkeKey).append(name).append(" > ").append(VariableUtils.getParamExpression(pn));
		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint greaterThanOrEqualTo(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" >= ").append(VariableUtils.getParamExpression(pn));
		this.flush.append(linkeKey).append(name).append(" >= ").append(VariableUtils.getParamExpression(pn));
		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint lessThan(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" < ").append(VariableUtils.getParamExpression(pn));
		this.flush.append(linkeKey).append(name).append(" < ").append(VariableUtils.getParamExpression(pn));
		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint lessThanOrEqualTo(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" <= ").append(VariableUtils.getParamExpression(pn));
		this.flush.append(linkeKey).append(name).append(" <= ").append(VariableUtils.getParamExpression(pn));
		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint between(String name, Object start, Object end) throws DAOException {
		validateColumnName(name);
		// Both bounds must be non-null, and the check runs before any append, so a rejected call
		// leaves query, flush and params untouched.
		if ((null == start) || (null == end)) {
			throw new DAOException("ORM-0002"/* 传入参数错误 */);
		}

		// Start and end get separate names and are appended in BETWEEN start AND end order, so the
		// lower bound must be passed first for the range to match anything.
		String startName = VariableUtils.generateRandomParamName();
		String endName = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" BETWEEN ").append(VariableUtils.getParamExpression(startName))
				.append(" AND ").append(VariableUtils.getParamExpression(endName));
		this.flush.append(linkeKey).append(name).append(" BETWEEN ").append(VariableUtils.getParamExpression(startName))
				.append(" AND ").append(VariableUtils.getParamExpression(endName));
		this.params.setColumn(startName, start);
		this.params.setColumn(endName, end);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint notBetween(String name, Object start, Object end) throws DAOException {
		// Same construction as between, with NOT BETWEEN, so values equal to either bound are
		// excluded.
		validateColumnName(name);
		if ((null == start) || (null == end)) {
			throw new DAOException("ORM-0002"/* 传入参数错误 */);
		}

		String startName = VariableUtils.generateRandomParamName();
		String endName = VariableUtils.generateRandomParamName();

		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" NOT BETWEEN ").append(VariableUtils.getParamExpression(startName))
				.append(" AND ").append(VariableUtils.getParamExpression(endName));
		this.flush.append(linkeKey).append(name).append(" NOT BETWEEN ")
				.append(VariableUtils.getParamExpression(startName))
				.append(" AND ").append(VariableUtils.getParamExpression(endName));
		this.params.setColumn(startName, start);
		this.params.setColumn(endName, end);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint isNull(String name) throws DAOException {
		// IS NULL needs only the column, so no parameter is generated and params is not touched.
		validateColumnName(name);
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" IS NULL");
		this.flush.append(linkeKey).append(name).append(" IS NULL");
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint isNotNull(String name) throws DAOException {
		validateColumnName(name);
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" IS NOT NULL");
		this.flush.append(linkeKey).append(name).append(" IS NOT NULL");
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint like(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();

		// For MySQL or H2 the markers become LIKE CONCAT( '%' , param, '%' ), otherwise '%' ||
		// param || '%' or '%' + param + '%', so the value matches anywhere in the column;
		// wildcards inside the value itself are bound unchanged.
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" LIKE ")
				.append("@LIKE_PREFIX@")
				.append(" '%' ")
				.append("@LIKE_SPLIT@")
				.append(VariableUtils.getParamExpression(pn))
				.append("@LIKE_SPLIT@")
				.append(" '%' ")
				.append("@LIKE_SUFFIX@");

		this.flush.append(linkeKey)
		.append(name).append(" LIKE ")
		.append("@LIKE_PREFIX@")
		.append(" '%' ")
		.append("@LIKE_SPLIT@")
		.append(VariableUtils.getParamExpression(pn))
		.append("@LIKE_SPLIT@")
		.append(" '%' ")
		.append("@LIKE_SUFFIX@");

		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint likeLeft(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();
		// Only a leading '%' is concatenated, giving CONCAT( '%' , param) on MySQL, so the column
		// must end with the bound value.
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" LIKE ")
				.append("@LIKE_PREFIX@")
				.append(" '%' ")
				.append("@LIKE_SPLIT@")
				.append(VariableUtils.getParamExpression(pn))
				.append("@LIKE_SUFFIX@");

		this.flush.append(linkeKey)
		.append(name).append(" LIKE ")
		.append("@LIKE_PREFIX@")
		.append(" '%' ")
		.append("@LIKE_SPLIT@")
		.append(VariableUtils.getParamExpression(pn))
		.append("@LIKE_SUFFIX@");

		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint likeRight(String name, Object value) throws DAOException {
		validateCondition(name, value);
		String pn = VariableUtils.generateRandomParamName();
		// Only a trailing '%' is concatenated after the parameter, so the column must start with
		// the bound value.
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" LIKE ")
				.append("@LIKE_PREFIX@")
				.append(VariableUtils.getParamExpression(pn))
				.append("@LIKE_SPLIT@")
				.append(" '%' ")
				.append("@LIKE_SUFFIX@");

		this.flush.append(linkeKey)
		.append(name).append(" LIKE ")
		.append("@LIKE_PREFIX@")
		.append(VariableUtils.getParamExpression(pn))
		.append("@LIKE_SPLIT@")
		.append(" '%' ")
		.append("@LIKE_SUFFIX@");

		this.params.setColumn(pn, value);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	protected Record<String, Object> getParams() {
		// Returns the record every clause writes into, which holds a value for each parameter name
		// referenced in query and flush.
		return this.params;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint in(String name, List<Object> values) throws DAOException {
		// A null or empty list is rejected with ORM-0003; otherwise the list is converted to an
		// array and handed to the array overload, which validates the name and appends the clause.
		if (CollectionUtils.isEmpty(values)) {
			throw new DAOException("ORM-0003"/* IN 操作符的参数列表不能为空 */);
		}
		return in(name, values.toArray());
	}

	/** {@inheritDoc} */
	@Override
	public Constraint notIn(String name, List<Object> values) throws DAOException {
		// Same guard and delegation as the list form of in.
		if (CollectionUtils.isEmpty(values)) {
			throw new DAOException("ORM-0003"/* IN 操作符的参数列表不能为空 */);
		}
		return notIn(name, values.toArray());
	}

	/**
	 * Pads a value of 4, 7, 10, 13, 16 or 19 characters with the earliest remaining fields, then
	 * parses it with the one full pattern. For example, a 7-character year-month gets "-01
	 * 00:00:00" appended. Only the length is checked, not the separators.
	 */
	private long getStartTimestamp(String value) throws DAOException {
		if (StringUtils.isEmpty(value)) {
			throw new DAOException("ORM-0002"/* 传入参数错误 */);
		}

		String time = null;
		int length = StringUtils.length(value);
		// The pattern strings serve only as length references.
		if ("yyyy".length() == length) {
			time = value + "-01-01 00:00:00";
		} else if ("yyyy-MM".length() == length) {
			time = value + "-01 00:00:00";
		} else if ("yyyy-MM-dd".length() == length) {
			time = value + " 00:00:00";
		} else if ("yyyy-MM-dd HH".length() == length) {
			time = value + ":00:00";
		} else if ("yyyy-MM-dd HH:mm".length() == length) {
			time = value + ":00";
		} else if ("yyyy-MM-dd HH:mm:ss".length() == length) {
			time = value;
		}
		return TimestampUtils.getTimestamp(time, new String[] { "yyyy-MM-dd HH:mm:ss" });
	}

	/**
	 * Mirrors getStartTimestamp but pads with the latest remaining fields, ending at second 59.
	 * The year-month case needs getLastDayOfMonth because the last day ranges from 28 to 31.
	 */
	private long getEndTimestamp(String value) throws DAOException {
		if (StringUtils.isEmpty(value)) {
			throw new DAOException("ORM-0002"/* 传入参数错误 */);
		}

		String time = null;
		int length = StringUtils.length(value);
		if ("yyyy".length() == length) {
			time = value + "-12-31 23:59:59";
		} else if ("yyyy-MM".length() == length) {
			time = getLastDayOfMonth(value) + " 23:59:59";
		} else if ("yyyy-MM-dd".length() == length) {
			time = value + " 23:59:59";
		} else if ("yyyy-MM-dd HH".length() == length) {
			time = value + ":59:59";
		} else if ("yyyy-MM-dd HH:mm".length() == length) {
			time = value + ":59";
		} else if ("yyyy-MM-dd HH:mm:ss".length() == length) {
			time = value;
		}
		return TimestampUtils.getTimestamp(time, new String[] { "yyyy-MM-dd HH:mm:ss" });
	}

	/**
	 * Expects year and month separated by '-'; any other part count throws ORM-0004, and
	 * non-numeric parts make Integer.parseInt throw NumberFormatException. The result is the
	 * yyyy-MM-dd text of the month's last day.
	 */
	private String getLastDayOfMonth(String yyyyMM) throws ValidateException {
		String[] ss = StringUtils.split(yyyyMM, '-');
		if (2 != ss.length) {
			throw new ValidateException("ORM-0004");
		}

		int year = Integer.parseInt(ss[0]);
		int month = Integer.parseInt(ss[1]);
		// Only year, month and day are overwritten on the current-time calendar, and the formatter
		// below drops the time of day.
		Calendar cal = Calendar.getInstance();
		// 先置为月初, 避免当前日期超出目标月份天数时月份溢出
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, year);
		// Calendar months start at 0, so a month entered as 1 becomes 0.
		cal.set(Calendar.MONTH, month - 1);
		// getActualMaximum follows the calendar, giving 29 for month 2 of a leap year and 28
		// otherwise.
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, lastDay);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String lastDayOfMonth = sdf.format(cal.getTime());

		return lastDayOfMonth;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint timestampGreaterThan(String name, String value) throws DAOException {
		// Compares against the end of the period, so strictly greater means after the whole
		// period; for a year-only value, no instant inside that year matches.
		return greaterThan(name, getEndTimestamp(value));
	}

	/** {@inheritDoc} */
	@Override
	public Constraint timestampGreaterThanOrEqualTo(String name, String value) throws DAOException {
		// Compares against the start of the period, so the whole named period is included.
		return greaterThanOrEqualTo(name, getStartTimestamp(value));
	}

	/** {@inheritDoc} */
	@Override
	public Constraint timestampLessThan(String name, String value) throws DAOException {
		// Compares against the start of the period, so the whole named period is excluded.
		return lessThan(name, getStartTimestamp(value));
	}

	/** {@inheritDoc} */
	@Override
	public Constraint timestampLessThanOrEqualTo(String name, String value) throws DAOException {
		// Compares against the end of the period, so the whole named period is included.
		return lessThanOrEqualTo(name, getEndTimestamp(value));
	}

	/** {@inheritDoc} */
	@Override
	public Constraint timestampBetween(String name, String start, String end) throws DAOException {
		// Two date-only strings cover 00:00:00 of the first day through 23:59:59 of the last, so
		// both named periods are included. Both strings are converted before between runs, so a
		// bad end value fails before anything is appended.
		return between(name, getStartTimestamp(start), getEndTimestamp(end));
	}

	/** {@inheritDoc} */
	@Override
	public Constraint timestampNotBetween(String name, String start, String end) throws DAOException {
		// Excludes both whole periods, the complement of timestampBetween on the same inputs.
		return notBetween(name, getStartTimestamp(start), getEndTimestamp(end));
	}

	/** {@inheritDoc} */
	@Override
	protected String buildQueryCondition() {
		String result = this.query.toString();
		// Replace with a max of 1 deletes only the first occurrence of linkeKey, the connector
		// before the first clause, so key c1 key c2 becomes c1 key c2; with no clauses the result
		// is empty.
		result = StringUtils.replace(result, linkeKey, "", 1);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected String buildFlushCondition() {
		String result = this.flush.toString();
		// Same stripping for the flush buffer, whose clauses use bare column names.
		result = StringUtils.replace(result, linkeKey, "", 1);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint likeAppend(String name, Object... values) throws DAOException {
		// No '%' is added here, so any wildcard must be part of the values. Three values give
		// PREFIX p1 SPLIT p2 SPLIT p3 SUFFIX, which becomes CONCAT(p1, p2, p3) on MySQL or p1 ||
		// p2 || p3 elsewhere.
		validateColumnName(name);
		// Null or empty varargs throw ORM-0014 before anything is appended.
		if ((values == null) || (0 == values.length)) {
			throw new DAOException("ORM-0014");
		}

		// 拼接语句
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" LIKE ")
				.append("@LIKE_PREFIX@");
		this.flush.append(linkeKey).append(name).append(" LIKE ").append("@LIKE_PREFIX@");

		// 拼接参数
		StringBuilder sb = new StringBuilder();
		String paramName = null;
		for (int index = 0; index < values.length; index++) {
			paramName = VariableUtils.generateRandomParamName();

			// A separator follows every value but the last, so n values produce n - 1 separators.
			if (index < (values.length - 1)) {
				sb.append(VariableUtils.getParamExpression(paramName)).append("@LIKE_SPLIT@");
			} else {
				sb.append(VariableUtils.getParamExpression(paramName));
			}

			// 设置参数值
			this.params.setColumn(paramName, values[index]);
		}

		// 拼接后缀
		this.query.append(sb).append("@LIKE_SUFFIX@");
		// The same builder is appended to both buffers, so query and flush reference identical
		// parameter names.
		this.flush.append(sb).append("@LIKE_SUFFIX@");
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint in(String name, Object[] values) throws DAOException {
		// Three values yield column IN (p1, p2, p3) with one params entry per generated name;
		// duplicate values are still bound as separate parameters.
		validateColumnName(name);
		if ((values == null) || (0 == values.length)) {
			throw new DAOException("ORM-0003"/* IN 操作符的参数列表不能为空 */);
		}

		// 拼接语句
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" IN (");
		this.flush.append(linkeKey).append(name).append(" IN (");

		// 拼接参数
		StringBuilder sb = new StringBuilder();
		String paramName = null;
		for (int index = 0; index < values.length; index++) {
			paramName = VariableUtils.generateRandomParamName();

			// A comma follows every value but the last, so a single value gives IN (p1).
			if (index < (values.length - 1)) {
				sb.append(VariableUtils.getParamExpression(paramName)).append(", ");
			} else {
				sb.append(VariableUtils.getParamExpression(paramName));
			}

			// 设置参数值
			this.params.setColumn(paramName, values[index]);
		}

		// 拼接后缀
		this.query.append(sb).append(")");
		this.flush.append(sb).append(")");
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Constraint notIn(String name, Object[] values) throws DAOException {
		// Same construction as the array form of in, with NOT IN; the list overload of notIn also
		// routes here.
		validateColumnName(name);
		if ((values == null) || (0 == values.length)) {
			throw new DAOException("ORM-0003");
		}

		// 拼接语句
		this.query.append(linkeKey).append(VariableUtils.getColumnFullName(this.tableAlias, name, null))
				.append(" NOT IN (");
		this.flush.append(linkeKey).append(name).append(" NOT IN (");

		// 拼接参数
		StringBuilder sb = new StringBuilder();
		String paramName = null;
		for (int index = 0; index < values.length; index++) {
			paramName = VariableUtils.generateRandomParamName();

			if (index < (values.length - 1)) {
				sb.append(VariableUtils.getParamExpression(paramName)).append(", ");
			} else {
				sb.append(VariableUtils.getParamExpression(paramName));
			}

			// 设置参数值
			this.params.setColumn(paramName, values[index]);
		}

		// 拼接后缀
		this.query.append(sb).append(")");
		this.flush.append(sb).append(")");
		return this;
	}
}
