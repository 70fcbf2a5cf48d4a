/*
 * Declares the condition calls that filter a query or change: comparisons, IN and NOT IN, BETWEEN,
 * null tests, LIKE variants and timestamp comparisons on a column. Every method returns a
 * Constraint, so conditions chain one after another on the group that DataEntry.and(), or(),
 * andSql() or orSql() hands out.
 */
package com.evvino.aeolus.ext.orm;

import com.evvino.aeolus.exception.DAOException;

import java.util.List;

public interface Constraint {

	Constraint equalTo(String column, Object condition) throws DAOException;

	Constraint notEqualTo(String column, Object condition) throws DAOException;

	Constraint greaterThan(String column, Object condition) throws DAOException;

	Constraint greaterThanOrEqualTo(String column, Object condition) throws DAOException;

	Constraint lessThan(String column, Object condition) throws DAOException;

	Constraint lessThanOrEqualTo(String column, Object condition) throws DAOException;

	/**
	 * IN and NOT IN each take either an array or a List of values for the same column.
	 */
	Constraint in(String column, Object[] conditions) throws DAOException;

	Constraint in(String column, List<Object> conditions) throws DAOException;

	Constraint notIn(String column, Object[] conditions) throws DAOException;

	Constraint notIn(String column, List<Object> conditions) throws DAOException;

	Constraint between(String column, Object condition1, Object condition2) throws DAOException;

	Constraint notBetween(String column, Object condition1, Object condition2) throws DAOException;

	Constraint isNull(String column) throws DAOException;

	Constraint isNotNull(String column) throws DAOException;

	Constraint like(String column, Object condition) throws DAOException;

	Constraint likeAppend(String column, Object... conditions) throws DAOException;

	Constraint likeLeft(String column, Object condition) throws DAOException;

	Constraint likeRight(String column, Object condition) throws DAOException;

	/**
	 * The timestamp calls take the time as a string expression rather than as an Object value.
	 */
	Constraint timestampGreaterThan(String column, String timeExpression) throws DAOException;

	Constraint timestampGreaterThanOrEqualTo(String column, String timeExpression) throws DAOException;

	Constraint timestampLessThan(String column, String timeExpression) throws DAOException;

	Constraint timestampLessThanOrEqualTo(String column, String timeExpression) throws DAOException;

	/**
	 * Unlike every other method here, the column is the last argument, after both time
	 * expressions; timestampNotBetween keeps the same order.
	 */
	Constraint timestampBetween(String timeExpression1, String timeExpression2, String cloumn) throws DAOException;

	Constraint timestampNotBetween(String timeExpression1, String timeExpression2, String cloumn) throws DAOException;
}
