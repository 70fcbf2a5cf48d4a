/*
 * Adds SQL Server list, paging, count and top-N statements to the shared single-table generator.
 * The table-based methods build a filter over every column with generatePageCondition, then either
 * fill the PAGE or TOP template markers or append to MyBatis SQL builder output. Their optional
 * ORDER BY is taken raw from the sort and order parameters. The String overloads rewrite a query
 * supplied by the caller: counting wraps it as a derived table, and paging and top-N insert TOP
 * after its first SELECT. Paging runs a TOP ${end} inner query, numbers its rows with ROW_NUMBER
 * and keeps ROW_NUM > #{start} in the outer query.
 */
package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.metadata.Column;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SQL;

public class SqlServerSQLGenerator extends SingleTableSQLGenerator {
    /**
     * TOP ${end} keeps the first end rows, and ROW_NUMBER numbers them over the constant
     * TEMP_ROW_NUM column. The outer filter keeps the rows numbered above start, so start=20 and
     * end=30 return rows 21 to 30. The > is written as the XML entity &gt;, which the script
     * parser turns back into >.
     */
    private static final String PAGE_SQL_TEMPLATE = "SELECT #COLUMNS# FROM (SELECT ROW_NUMBER() OVER(ORDER BY TEMP_ROW_NUM) ROW_NUM, AEOLUS_0.* FROM (SELECT TOP ${end} TEMP_ROW_NUM = 0, #COLUMNS# FROM #TABLE_NAME# #CONDITION# #ORDER_CONDITION#) AEOLUS_0 ) AEOLUS_1 WHERE ROW_NUM &gt; #{start}";
    /**
     * The #-delimited markers are replaced by plain string substitution, and ${rows} is left for
     * MyBatis to fill.
     */
    private static final String TOP_SQL_TEMPLATE = "SELECT TOP ${rows} #COLUMNS# FROM #TABLE_NAME# #CONDITION# #ORDER_CONDITION#";

    /**
     * Picks one kind of test per column: keys match exactly, strings use a contains-style LIKE and
     * are skipped when empty, numbers take MIN_ and MAX_ bounds plus an exact value, and dates
     * take START_ and ENT_ bounds. The checks run in that order, so a string key gets equality
     * rather than LIKE. A column of none of these kinds adds nothing.
     */
    private String generatePageCondition(List<Column> columns) {
        StringBuilder condition = new StringBuilder();
        condition.append("<trim prefix=\"WHERE\" prefixOverrides=\"AND |OR \">");
        condition.append(LINE_SEPARATOR);
        int index = 0;
        for (Column column : columns) {
            // Only the first test of the first column omits AND. Every later test carries one, and
            // the trim strips whichever AND ends up first, for instance when MIN_ is absent but
            // MAX_ is set.
            if (index++ == 0) {
                if (column.isKey()) {
                    condition.append("<if test=\"").append(column.getName()).append("!=null\">").append(column.getName()).append('=').append(getColumnValueExpression(column)).append("</if>").append(LINE_SEPARATOR);
                } else if (column.isStringType()) {
                    // In SQL Server, + concatenates strings, so a value of ab matches any column
                    // value containing ab.
                    condition.append("<if test=\"").append(column.getName()).append("!=null and ").append(column.getName()).append("!=''\">").append(column.getName()).append(" LIKE '%' + ")
                            .append(getColumnValueExpression(column)).append(" + '%'").append("</if>").append(LINE_SEPARATOR);
                } else if (column.isNumberType()) {
                    // CDATA stops the < and > comparison signs from being read as XML markup.
                    condition.append("<if test=\"").append("MIN_").append(column.getName()).append("!=null\"><![CDATA[").append(column.getName()).append(">=").append("#{MIN_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("MAX_").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=").append("#{MAX_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("=").append("#{").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                } else if (column.isDateType()) {
                    condition.append("<if test=\"").append("START_").append(column.getName()).append("!=null\"><![CDATA[").append(column.getName()).append(">=").append("#{START_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("ENT_").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=").append("#{ENT_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                }
            } else {
                if (column.isKey()) {
                    condition.append("<if test=\"").append(column.getName()).append("!=null\">").append(" AND ").append(column.getName()).append('=').append(getColumnValueExpression(column)).append("</if>").append(LINE_SEPARATOR);
                } else if (column.isStringType()) {
                    condition.append("<if test=\"").append(column.getName()).append("!=null and ").append(column.getName()).append("!=''\">").append(" AND ").append(column.getName()).append(" LIKE '%' + ")
                            .append(getColumnValueExpression(column)).append(" + '%'").append("</if>").append(LINE_SEPARATOR);
                } else if (column.isNumberType()) {
                    condition.append("<if test=\"").append("MIN_").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append(">=").append("#{MIN_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("MAX_").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=").append("#{MAX_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("=").append("#{").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                } else if (column.isDateType()) {
                    condition.append("<if test=\"").append("START_").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append(">=").append("#{START_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("ENT_").append(column.getName()).append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=").append("#{ENT_").append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                }
            }
        }
        condition.append("<if test=\"").append(SQL_CONDITION_KEY).append("!=null\">").append(" ${").append(SQL_CONDITION_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        condition.append("</trim>").append(LINE_SEPARATOR);
        return condition.toString();
    }

    /**
     * COUNT on the first column counts its non-null values under the same filter as the page list.
     * An empty column list throws IndexOutOfBoundsException at get(0).
     */
    @Override
    public String generateSelectPageCountSql(String tableName, List<Column> columns) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(");
        Column key = columns.get(0);
        sql.append(key.getName()).append(") FROM ").append(tableName).append(LINE_SEPARATOR);
        sql.append(generatePageCondition(columns));
        return sql.toString();
    }

    /**
     * The builder output has no FROM, so removing its first SELECT word leaves only the column
     * list. That list fills #COLUMNS# in both the outer and the inner select of the template.
     */
    @Override
    public String generateSelectPageListSql(String tableName, List<Column> columns) {
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        String clns = select.toString();
        clns = StringUtils.replace(clns, "SELECT", "", 1);
        String condition = this.generatePageCondition(columns);
        StringBuilder sb = new StringBuilder();
        // The sort and order parameters are inserted raw through ${}. The whole ORDER BY is
        // dropped when the sort parameter is null.
        sb.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\"> ORDER BY ${").append(SQL_SORT_KEY).append("} ${").append(SQL_ORDER_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        String order = sb.toString();
        String sql = StringUtils.replace(PAGE_SQL_TEMPLATE, "#COLUMNS#", clns);
        sql = StringUtils.replace(sql, "#TABLE_NAME#", tableName);
        sql = StringUtils.replace(sql, "#CONDITION#", condition);
        sql = StringUtils.replace(sql, "#ORDER_CONDITION#", order);
        return sql;
    }

    @Override
    public String generateSelectListSql(String tableName, List<Column> columns) {
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        select.FROM(tableName);
        StringBuilder sql = new StringBuilder(select.toString());
        sql.append(LINE_SEPARATOR);
        sql.append(generatePageCondition(columns));
        sql.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\"> ORDER BY ${").append(SQL_SORT_KEY).append("} ${").append(SQL_ORDER_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        return sql.toString();
    }

    /**
     * Wraps a query in parentheses on their own lines so it can stand as a derived table; SQL
     * Server requires the alias that the callers append after it.
     */
    private String getSafeSql(String sql) {
        StringBuilder sb = new StringBuilder();
        sb.append(LINE_SEPARATOR).append("( ").append(LINE_SEPARATOR);
        sb.append(sql);
        sb.append(LINE_SEPARATOR).append(" )").append(LINE_SEPARATOR);
        return sb.toString();
    }

    @Override
    public String generateSelectPageCountSql(String sql) {
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
        sb.append(getSafeSql(sql)).append("AEOLUS_0");
        return sb.toString();
    }

    /**
     * Only the first occurrence of exactly select, then of SELECT, is rewritten. Example: select a
     * from t becomes SELECT TOP ${end} TEMP_ROW_NUM = 0,  a from t, inside the same ROW_NUMBER
     * wrapper as the template.
     */
    @Override
    public String generateSelectPageListSql(String sql) {
        StringBuilder sb = new StringBuilder("SELECT * FROM (SELECT ROW_NUMBER() OVER(ORDER BY TEMP_ROW_NUM) ROW_NUM, AEOLUS_0.* FROM (");
        sql = StringUtils.replace(sql, "select", "SELECT", 1);
        sql = StringUtils.replace(sql, "SELECT", "SELECT TOP ${end} TEMP_ROW_NUM = 0, ", 1);
        sb.append(sql).append(" ) AEOLUS_0 ) AEOLUS_1 WHERE ROW_NUM > #{start}");
        return sb.toString();
    }

    /**
     * Same filter and ORDER BY as the page list, but fills the TOP template with ${rows}, so no
     * row numbering is involved.
     */
    @Override
    public String generateSelectTopSql(String tableName, List<Column> columns) {
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        String clns = select.toString();
        clns = StringUtils.replace(clns, "SELECT", "", 1);
        String condition = this.generatePageCondition(columns);
        StringBuilder sb = new StringBuilder();
        sb.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\"> ORDER BY ${").append(SQL_SORT_KEY).append("} ${").append(SQL_ORDER_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        String order = sb.toString();
        String sql = StringUtils.replace(TOP_SQL_TEMPLATE, "#COLUMNS#", clns);
        sql = StringUtils.replace(sql, "#TABLE_NAME#", tableName);
        sql = StringUtils.replace(sql, "#CONDITION#", condition);
        sql = StringUtils.replace(sql, "#ORDER_CONDITION#", order);
        return sql;
    }

    @Override
    public String generateSelectTopSql(String sql) {
        sql = StringUtils.replace(sql, "select", "SELECT", 1);
        sql = StringUtils.replace(sql, "SELECT", "SELECT TOP ${rows} ", 1);
        return sql;
    }
}
