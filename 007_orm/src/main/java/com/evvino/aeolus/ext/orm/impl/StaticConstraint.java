/*
 * Builds SQL WHERE-clause text by writing each condition's value straight into the text instead of
 * binding it as a parameter. Every condition method appends the same condition to two buffers
 * inherited from the base class, then returns this so calls can be chained. In query the column is
 * qualified with the table alias, and in flush it is the bare name. Each fragment starts with
 * linkeKey, and the build methods strip the first one so the result does not begin with a
 * connector.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.orm.Constraint;
import com.evvino.aeolus.ext.orm.utils.VariableUtils;
import com.evvino.aeolus.util.CollectionUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 静态约束组装类，条件值直接拼入语句
 */
class StaticConstraint extends BaseConstraint {

    /**
     * 构造函数--链接符&表别名
     * 
     * @param linkeKey 链接符
     * @param tableAlias 表别名
     */
    protected StaticConstraint(String linkeKey, String tableAlias) {
        // The link key and alias are handed to the base class, whose linkeKey and tableAlias
        // fields every condition method below reads.
        super(linkeKey, tableAlias);
    }

    /**
     * With tableAlias "T_A", equalTo("id", 5) appends linkeKey + "T_A.id = 5" to query and
     * linkeKey + "id = 5" to flush; with an empty alias both use plain "id".
     */
    @Override
    public Constraint equalTo(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" = ").append(value);
        // flush gets the same fragment as query but with the bare name, so the two buffers keep
        // the same conditions in the same order.
        flush.append(linkeKey).append(name).append(" = ").append(value);

        // Returning this lets callers chain conditions, each one adding another linkeKey-prefixed
        // fragment.
        return this;
    }

    @Override
    public Constraint notEqualTo(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" != ").append(value);
        flush.append(linkeKey).append(name).append(" != ").append(value);

        return this;
    }

    @Override
    public Constraint greaterThan(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" > ").append(value);
        flush.append(linkeKey).append(name).append(" > ").append(value);

        return this;
    }

    @Override
    public Constraint greaterThanOrEqualTo(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" >= ").append(value);
        flush.append(linkeKey).append(name).append(" >= ").append(value);

        return this;
    }

    @Override
    public Constraint lessThan(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" < ").append(value);
        flush.append(linkeKey).append(name).append(" < ").append(value);

        return this;
    }

    @Override
    public Constraint lessThanOrEqualTo(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" <= ").append(value);
        flush.append(linkeKey).append(name).append(" <= ").append(value);

        return this;
    }

    @Override
    public Constraint between(String name, Object start, Object end) throws DAOException {

        // The name is checked before the bounds, so a bad name is reported ahead of a null bound.
        validateColumnName(name);

        // Either bound being null fails with ORM-0002 before anything is appended, so neither
        // buffer is left half written.
        if (start == null || end == null) {
            throw new DAOException("ORM-0002");
        }

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" BETWEEN ").append(start).append(" AND ").append(end);
        // between("age", 18, 30) writes "age BETWEEN 18 AND 30", with both bounds placed in the
        // text as is.
        flush.append(linkeKey).append(name).append(" BETWEEN ").append(start).append(" AND ").append(end);

        return this;
    }

    @Override
    public Constraint notBetween(String name, Object start, Object end) throws DAOException {

        validateColumnName(name);

        if (start == null || end == null) {
            throw new DAOException("ORM-0002");
        }

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" NOT BETWEEN ").append(start).append(" AND ").append(end);
        flush.append(linkeKey).append(name).append(" NOT BETWEEN ").append(start).append(" AND ").append(end);

        return this;
    }

    @Override
    public Constraint isNull(String name) throws DAOException {

        // 验证属性名称
        validateColumnName(name);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" IS NULL");
        flush.append(linkeKey).append(name).append(" IS NULL");

        return this;
    }

    @Override
    public Constraint isNotNull(String name) throws DAOException {

        // 验证属性名称
        validateColumnName(name);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" IS NOT NULL");
        flush.append(linkeKey).append(name).append(" IS NOT NULL");

        return this;
    }

    @Override
    public Constraint like(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" LIKE ").append("@LIKE_PREFIX@").append(" '%' ").append("@LIKE_SPLIT@")
                .append(value).append("@LIKE_SPLIT@").append(" '%' ").append("@LIKE_SUFFIX@");
        flush.append(linkeKey).append(name).append(" LIKE ").append("@LIKE_PREFIX@").append(" '%' ").append("@LIKE_SPLIT@").append(value).append("@LIKE_SPLIT@").append(" '%' ")
                .append("@LIKE_SUFFIX@");

        return this;
    }

    /**
     * Only a leading '%' piece is placed before the value, so the pattern matches columns that end
     * with the value.
     */
    @Override
    public Constraint likeLeft(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" LIKE ").append("@LIKE_PREFIX@").append(" '%' ").append("@LIKE_SPLIT@")
                .append(value).append("@LIKE_SUFFIX@");
        flush.append(linkeKey).append(name).append(" LIKE ").append("@LIKE_PREFIX@").append(" '%' ").append("@LIKE_SPLIT@").append(value).append("@LIKE_SUFFIX@");

        return this;
    }

    /**
     * The value comes first and the '%' piece after it, so the pattern matches columns that start
     * with the value.
     */
    @Override
    public Constraint likeRight(String name, Object value) throws DAOException {

        // 验证属性
        validateCondition(name, value);

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" LIKE ").append("@LIKE_PREFIX@").append(value).append("@LIKE_SPLIT@")
                .append(" '%' ").append("@LIKE_SUFFIX@");
        flush.append(linkeKey).append(name).append(" LIKE ").append("@LIKE_PREFIX@").append(value).append("@LIKE_SPLIT@").append(" '%' ").append("@LIKE_SUFFIX@");

        return this;
    }

    /**
     * An empty or null array fails with ORM-0003 because "IN ()" would be an empty list.
     */
    @Override
    public Constraint in(String name, Object[] values) throws DAOException {

        // 验证属性名称
        validateColumnName(name);

        if (values == null || values.length == 0) {
            throw new DAOException("ORM-0003");
        }

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" IN ").append("(");
        flush.append(linkeKey).append(name).append(" IN ").append("(");

        // 构造变量名称
        StringBuilder sb = new StringBuilder();
        // Every element but the last gets a trailing ", ", so values {1, 2, 3} become "1, 2, 3"
        // and the clause reads "IN (1, 2, 3)".
        for (int index = 0; index < values.length; index++) {
            if (index < values.length - 1) {
                sb.append(values[index]).append(", ");

            } else {
                sb.append(values[index]);
            }
        }

        // 拼装语句
        query.append(sb).append(")");
        flush.append(sb).append(")");

        return this;
    }

    @Override
    public Constraint in(String name, List<Object> values) throws DAOException {

        // The list is checked here, but the column name is checked only by the array overload it
        // delegates to.
        if (CollectionUtils.isEmpty(values)) {
            throw new DAOException("ORM-0003");
        }

        // The list is converted to an array so the array overload builds the clause.
        return in(name, values.toArray());
    }

    @Override
    public Constraint notIn(String name, Object[] values) throws DAOException {

        // 验证属性名称
        validateColumnName(name);

        if (values == null || values.length == 0) {
            throw new DAOException("ORM-0003");
        }

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" NOT IN ").append("(");
        flush.append(linkeKey).append(name).append(" NOT IN ").append("(");

        // 构造变量名称
        StringBuilder sb = new StringBuilder();
        // Same joining as in: a single value {7} gives "NOT IN (7)" with no separator.
        for (int index = 0; index < values.length; index++) {
            if (index < values.length - 1) {
                sb.append(values[index]).append(", ");

            } else {
                sb.append(values[index]);
            }
        }

        // 拼装语句
        query.append(sb).append(")");
        flush.append(sb).append(")");

        return this;
    }

    @Override
    public Constraint notIn(String name, List<Object> values) throws DAOException {

        if (CollectionUtils.isEmpty(values)) {
            throw new DAOException("ORM-0003");
        }

        return notIn(name, values.toArray());
    }

    /**
     * Timestamp comparisons reuse the plain operators, so the string is written into the condition
     * unchanged, with no conversion.
     */
    @Override
    public Constraint timestampGreaterThan(String name, String value) throws DAOException {
        return greaterThan(name, value);
    }

    @Override
    public Constraint timestampGreaterThanOrEqualTo(String name, String value) throws DAOException {
        return greaterThanOrEqualTo(name, value);
    }

    @Override
    public Constraint timestampLessThan(String name, String value) throws DAOException {
        return lessThan(name, value);
    }

    @Override
    public Constraint timestampLessThanOrEqualTo(String name, String value) throws DAOException {
        return lessThanOrEqualTo(name, value);
    }

    @Override
    public Constraint timestampBetween(String name, String start, String end) throws DAOException {
        return between(name, start, end);
    }

    @Override
    public Constraint timestampNotBetween(String name, String start, String end) throws DAOException {
        return notBetween(name, start, end);
    }

    /**
     * Unlike the like methods, no '%' pieces are added; the caller supplies every part of the
     * pattern.
     */
    @Override
    public Constraint likeAppend(String name, Object... values) throws DAOException {

        // 验证属性名称
        validateColumnName(name);

        if (values == null || values.length == 0) {
            throw new DAOException("ORM-0014");
        }

        // 构造条件语句
        query.append(linkeKey).append(VariableUtils.getColumnFullName(tableAlias, name, null)).append(" LIKE ").append("@LIKE_PREFIX@");
        flush.append(linkeKey).append(name).append(" LIKE ").append("@LIKE_PREFIX@");

        // 构造变量名称
        StringBuilder sb = new StringBuilder();
        // Values are joined by @LIKE_SPLIT@ markers, so {"a", "b"} becomes "a@LIKE_SPLIT@b"
        // between the prefix and suffix markers.
        for (int index = 0; index < values.length; index++) {
            if (index < values.length - 1) {
                sb.append(values[index]).append("@LIKE_SPLIT@");

            } else {
                sb.append(values[index]);
            }
        }

        // 拼装语句
        query.append(sb).append("@LIKE_SUFFIX@");
        flush.append(sb).append("@LIKE_SUFFIX@");

        return this;
    }

    /**
     * Values are already in the condition text, so this class produces no parameter map and
     * returns null.
     */
    @Override
    protected Record<String, Object> getParams() {
        return null;
    }

    @Override
    protected String buildQueryCondition() {

        String result = query.toString();
        // Removing only the first linkeKey occurrence drops the connector before the first
        // condition. With key " AND ", " AND T_A.id = 5 AND T_A.age < 30" becomes "T_A.id = 5 AND
        // T_A.age < 30". With no conditions the empty string comes back unchanged.
        result = StringUtils.replace(result, linkeKey, "", 1);

        return result;
    }

    @Override
    protected String buildFlushCondition() {

        String result = flush.toString();
        // The same single replacement turns the flush text into an unaliased condition, so "id = 5
        // AND age < 30" is the result for the example above.
        result = StringUtils.replace(result, linkeKey, "", 1);

        return result;
    }
}
