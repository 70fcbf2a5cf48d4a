/*
 * Builds MyBatis dynamic-SQL script text for MySQL queries, either over one table or over a
 * statement the caller supplies. The table-based methods select the given columns and share one
 * WHERE block built by generatePageCondition. They then add an optional ORDER BY and, for paged or
 * top queries, a LIMIT clause. The raw-statement methods either wrap the statement as a derived
 * table for counting or append a LIMIT to it. The output still holds <if>, <trim> and #{}/${}
 * placeholders, so MyBatis must parse it as a script, with a parameter object supplying the named
 * values.
 */
package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.metadata.Column;

import java.util.List;

import org.apache.ibatis.jdbc.SQL;

public class MySqlSQLGenerator extends SingleTableSQLGenerator {

    @Override
    public String generateSelectPageCountSql(String tableName, List<Column> columns) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(");
        // Counts the values of the first listed column, so columns must be non-empty (get(0)
        // throws otherwise) and rows where that column is null are not counted. The filters are
        // the same ones the list queries use, so the total and the pages agree.
        Column key = columns.get(0);
        sql.append(key.getName()).append(") FROM ").append(tableName).append(LINE_SEPARATOR);
        sql.append(generatePageCondition(columns));
        return sql.toString();
    }

    /**
     * Produces a <trim> WHERE block with <if> tests for each column, chosen by the first kind that
     * matches: key, string, number, then date. Columns of any other kind add nothing. MyBatis trim
     * removes a leading AND or OR from whatever tests survive, and it emits no WHERE at all when
     * every test is false.
     */
    private String generatePageCondition(List<Column> columns) {
        StringBuilder condition = new StringBuilder();
        condition.append("<trim prefix=\"WHERE\" prefixOverrides=\"AND |OR \">").append(LINE_SEPARATOR);
        int index = 0;
        for (Column column : columns) {
            // Only the first column takes this branch, so its opening test carries no leading AND;
            // tests that do start with AND rely on the trim if they end up first.
            if (index++ == 0) {
                if (column.isKey()) {
                    condition.append("<if test=\"").append(column.getName()).append("!=null\">").append(column.getName())
                            .append('=').append(getColumnValueExpression(column)).append("</if>").append(LINE_SEPARATOR);
                } else if (column.isStringType()) {
                    // A string filter matches by substring, and a null or empty value skips it;
                    // for example, a value of ab matches a stored xaby.
                    condition.append("<if test=\"").append(column.getName()).append("!=null and ")
                            .append(column.getName()).append("!=''\">").append(column.getName())
                            .append(" LIKE CONCAT('%', ").append(getColumnValueExpression(column)).append(", '%')")
                            .append("</if>").append(LINE_SEPARATOR);
                } else if (column.isNumberType()) {
                    // 如果在范围内
                    condition.append("<if test=\"").append("MIN_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(column.getName()).append(">=").append("#{MIN_")
                            .append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    // A number column reads up to three optional parameters: MIN_<name> as a lower
                    // bound, MAX_<name> as an upper bound and <name> for an exact match. For
                    // example, MIN_age=18 and MAX_age=30 give age>=18 AND age<=30. CDATA stops the
                    // < and > from being read as XML markup.
                    condition.append("<if test=\"").append("MAX_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=")
                            .append("#{MAX_").append(column.getName()).append('}').append("]]></if>")
                            .append(LINE_SEPARATOR);
                    // 如果固定值
                    condition.append("<if test=\"").append(column.getName()).append("!=null\"><![CDATA[")
                            .append(" AND ").append(column.getName()).append("=").append("#{")
                            .append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                } else if (column.isDateType()) {
                    // A date column filters by START_<name> as an inclusive lower bound and
                    // ENT_<name> as an inclusive upper bound, and either one may be given alone.
                    condition.append("<if test=\"").append("START_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(column.getName()).append(">=").append("#{START_")
                            .append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("ENT_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=")
                            .append("#{ENT_").append(column.getName()).append('}').append("]]></if>")
                            .append(LINE_SEPARATOR);
                }
            } else {
                // Every later column repeats the same tests, each prefixed with AND so it joins
                // the conditions before it.
                if (column.isKey()) {
                    condition.append("<if test=\"").append(column.getName()).append("!=null\">").append(" AND ")
                            .append(column.getName()).append('=').append(getColumnValueExpression(column)).append("</if>")
                            .append(LINE_SEPARATOR);
                } else if (column.isStringType()) {
                    condition.append("<if test=\"").append(column.getName()).append("!=null and ")
                            .append(column.getName()).append("!=''\">").append(" AND ").append(column.getName())
                            .append(" LIKE CONCAT('%', ").append(getColumnValueExpression(column)).append(", '%')")
                            .append("</if>").append(LINE_SEPARATOR);
                } else if (column.isNumberType()) {
                    // 如果在范围内
                    condition.append("<if test=\"").append("MIN_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append(">=")
                            .append("#{MIN_").append(column.getName()).append('}').append("]]></if>")
                            .append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("MAX_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=")
                            .append("#{MAX_").append(column.getName()).append('}').append("]]></if>")
                            .append(LINE_SEPARATOR);
                    // 如果固定值
                    condition.append("<if test=\"").append(column.getName()).append("!=null\"><![CDATA[")
                            .append(" AND ").append(column.getName()).append("=").append("#{")
                            .append(column.getName()).append('}').append("]]></if>").append(LINE_SEPARATOR);
                } else if (column.isDateType()) {
                    condition.append("<if test=\"").append("START_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append(">=")
                            .append("#{START_").append(column.getName()).append('}').append("]]></if>")
                            .append(LINE_SEPARATOR);
                    condition.append("<if test=\"").append("ENT_").append(column.getName())
                            .append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append("<=")
                            .append("#{ENT_").append(column.getName()).append('}').append("]]></if>")
                            .append(LINE_SEPARATOR);
                }
            }
        }
        // 其他条件
        condition.append("<if test=\"").append(SQLGenerator.SQL_CONDITION_KEY).append("!=null\">")
                .append(" ${").append(SQLGenerator.SQL_CONDITION_KEY).append("} ").append("</if>")
                .append(LINE_SEPARATOR);
        // The raw SQL_CONDITION_KEY fragment added just above stays inside the trim, so a fragment
        // starting with AND still forms a valid WHERE when no column filter applies.
        condition.append("</trim>").append(LINE_SEPARATOR);
        return condition.toString();
    }

    @Override
    public String generateSelectPageListSql(String tableName, List<Column> columns) {
        // The MyBatis SQL builder joins the names into SELECT col1, col2 FROM table, keeping the
        // list order.
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        select.FROM(tableName);
        StringBuilder sql = new StringBuilder(select.toString());
        sql.append(LINE_SEPARATOR);
        sql.append(generatePageCondition(columns));
        // ORDER BY is added only when the sort value is non-null, and the sort and order values
        // are pasted in through ${}, because column names and ASC/DESC cannot be bound as JDBC
        // parameters.
        sql.append("<if test=\"").append(SQLGenerator.SQL_SORT_KEY).append("!=null\"> ORDER BY ${")
                .append(SQLGenerator.SQL_SORT_KEY).append("} ${").append(SQLGenerator.SQL_ORDER_KEY).append("} </if>")
                .append(LINE_SEPARATOR);
        // MySQL reads LIMIT as offset, count: offset 20 and size 10 return rows 21 through 30 of
        // the filtered, sorted result.
        sql.append(" LIMIT #{offset} ,#{size} ");
        return sql.toString();
    }

    @Override
    public String generateSelectListSql(String tableName, List<Column> columns) {
        // Works like the paged list but with no LIMIT, so every matching row is returned.
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        select.FROM(tableName);
        StringBuilder sql = new StringBuilder(select.toString());
        sql.append(LINE_SEPARATOR);
        sql.append(generatePageCondition(columns));
        sql.append("<if test=\"").append(SQLGenerator.SQL_SORT_KEY).append("!=null\"> ORDER BY ${")
                .append(SQLGenerator.SQL_SORT_KEY).append("} ${").append(SQLGenerator.SQL_ORDER_KEY).append("} </if>")
                .append(LINE_SEPARATOR);
        return sql.toString();
    }

    @Override
    public String generateSelectPageCountSql(String sql) {
        // Wraps the caller's statement as a derived table named AEOLUS_0, since MySQL requires an
        // alias on a subquery in FROM; this lets it count the rows of any statement, including
        // grouped ones.
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
        sb.append(getSafeSql(sql)).append("AEOLUS_0");
        return sb.toString();
    }

    private String getSafeSql(String sql) {
        // Line breaks put each parenthesis on its own line, so a trailing -- comment in the
        // caller's SQL cannot swallow the closing parenthesis.
        return new StringBuilder(String.valueOf(LINE_SEPARATOR)).append("( ").append(LINE_SEPARATOR).append(sql)
                .append(LINE_SEPARATOR).append(" )").append(LINE_SEPARATOR).toString();
    }

    @Override
    public String generateSelectPageListSql(String sql) {
        // The caller's statement must not already end in a LIMIT or a semicolon, because the
        // paging clause is appended after it.
        StringBuilder sqlFull = new StringBuilder(sql);
        sqlFull.append(" ").append(LINE_SEPARATOR).append(" LIMIT #{offset} ,#{size} ");
        return sqlFull.toString();
    }

    @Override
    public String generateSelectTopSql(String tableName, List<Column> columns) {
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        select.FROM(tableName);
        StringBuilder sql = new StringBuilder(select.toString());
        sql.append(LINE_SEPARATOR);
        sql.append(generatePageCondition(columns));
        sql.append("<if test=\"").append(SQLGenerator.SQL_SORT_KEY).append("!=null\"> ORDER BY ${")
                .append(SQLGenerator.SQL_SORT_KEY).append("} ${").append(SQLGenerator.SQL_ORDER_KEY).append("} </if>")
                .append(LINE_SEPARATOR);
        // A single LIMIT value keeps the first rows after sorting; for example, rows=5 returns the
        // top five.
        sql.append(" LIMIT #{rows} ");
        return sql.toString();
    }

    @Override
    public String generateSelectTopSql(String sql) {
        // Applies the same top-N cut to a statement the caller supplies, so that statement must
        // not already carry a LIMIT.
        StringBuilder sqlFull = new StringBuilder(sql);
        sqlFull.append(" ").append(LINE_SEPARATOR).append(" LIMIT #{rows} ");
        return sqlFull.toString();
    }
}
