/*
 * Builds MyBatis dynamic-SQL script text from a table name and column metadata for single-table
 * insert, update, delete and select-by-key statements. Each method joins plain SQL with <if> and
 * <trim> tags and binds values through the #{name} placeholders that getColumnValueExpression
 * returns, so the result must be evaluated as a MyBatis script, not run as is. Update, delete and
 * select share one WHERE pattern. Each key is tested for null and joined with AND, an optional raw
 * fragment named by SQL_CONDITION_KEY is appended, and the trim drops a leading AND or OR.
 * Subclasses supply the list, paging and top-N statements.
 */
package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.util.CollectionUtils;

import java.util.List;

import org.apache.ibatis.jdbc.SQL;

public abstract class SingleTableSQLGenerator implements SQLGenerator {
    /**
     * Separates generated fragments so the script reads line by line; SQL treats the break as
     * whitespace.
     */
    protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Returns a MyBatis bound-parameter placeholder: a column named price gives #{price}, so the
     * value goes to the driver as a JDBC parameter and is not pasted into the SQL text.
     */
    protected String getColumnValueExpression(Column column) {
        StringBuilder sb = new StringBuilder("#{");
        sb.append(column.getName()).append("}");
        return sb.toString();
    }

    /**
     * Key and NOT NULL columns are always written. Every other column sits inside an <if>, so it
     * is left out of both the column list and the value list when its property is null.
     */
    @Override
    public String generateInsertSql(String tableName, List<Column> columns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(tableName).append('(');
        sql.append(LINE_SEPARATOR);
        StringBuilder csb = new StringBuilder();
        StringBuilder vsb = new StringBuilder();
        int index = 0;
        for (Column column : columns) {
            // The first column gets no leading comma, and later optional columns put their comma
            // inside the <if>, so a skipped column leaves no stray comma. Example: id (key), name
            // (optional, null), age (NOT NULL) give id, age.
            if (index++ == 0) {
                if (!column.isKey() && !column.isNotNull()) {
                    csb.append("<if test=\"").append(column.getName()).append("!=null\">").append(column.getName()).append("</if>");
                    vsb.append("<if test=\"").append(column.getName()).append("!=null\">").append(getColumnValueExpression(column)).append("</if>");
                } else {
                    csb.append(column.getName());
                    vsb.append(getColumnValueExpression(column));
                }
            } else {
                if (!column.isKey() && !column.isNotNull()) {
                    csb.append(LINE_SEPARATOR).append("<if test=\"").append(column.getName()).append("!=null\">").append(',').append(column.getName()).append("</if>");
                    vsb.append(LINE_SEPARATOR).append("<if test=\"").append(column.getName()).append("!=null\">").append(',').append(getColumnValueExpression(column)).append("</if>");
                } else {
                    csb.append(',').append(LINE_SEPARATOR).append(column.getName());
                    vsb.append(',').append(LINE_SEPARATOR).append(getColumnValueExpression(column));
                }
            }
        }
        // If the first column is optional and null, the next column's leading comma would open the
        // list; prefixOverrides strips it, and the value list gets the same treatment.
        sql.append("<trim prefixOverrides=\",\">").append(csb).append("</trim>");
        sql.append(LINE_SEPARATOR).append(')');
        sql.append(" VALUES (").append(LINE_SEPARATOR).append("<trim prefixOverrides=\",\">").append(vsb).append("</trim>");
        sql.append(LINE_SEPARATOR).append(')');
        return sql.toString();
    }

    /**
     * Each column produces two mutually exclusive <if> tests on its property, and a null property
     * skips the column entirely. The toString comparison means the marker is matched by its text,
     * whatever the property's type.
     */
    @Override
    public String generateUpdateSql(String tableName, List<Column> columns, List<Column> primaryKeys) {
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(tableName).append(LINE_SEPARATOR);
        sql.append("<trim prefix=\"SET\" suffixOverrides=\",\">").append(LINE_SEPARATOR);
        int index = 0;
        // a value of "A$NVL" sets the column to null
        for (Column c : columns) {
            // Every column but the last ends its value assignment with a comma, and the null
            // assignment always ends with one. suffixOverrides removes the trailing comma, so with
            // columns a and b and b null the SET becomes a=#{a}.
            if (index++ < columns.size() - 1) {
                sql.append("<if test='").append(c.getName()).append(" != null and \"").append("A$NVL").append("\" == ").append(c.getName()).append(".toString()'>")
                        .append(c.getName()).append(" = null").append(',').append("</if>").append(LINE_SEPARATOR);
                sql.append("<if test='").append(c.getName()).append(" != null and \"").append("A$NVL").append("\" != ").append(c.getName()).append(".toString()'>")
                        .append(c.getName()).append('=').append(getColumnValueExpression(c)).append(',').append("</if>").append(LINE_SEPARATOR);
            } else {
                sql.append("<if test='").append(c.getName()).append(" != null and \"").append("A$NVL").append("\" == ").append(c.getName()).append(".toString()'>")
                        .append(c.getName()).append(" = null").append(',').append("</if>").append(LINE_SEPARATOR);
                sql.append("<if test='").append(c.getName()).append(" != null and \"").append("A$NVL").append("\" != ").append(c.getName()).append(".toString()'>")
                        .append(c.getName()).append('=').append(getColumnValueExpression(c)).append("</if>").append(LINE_SEPARATOR);
            }
        }
        sql.append("</trim>").append(LINE_SEPARATOR);
        sql.append("<trim prefix=\"WHERE\" prefixOverrides=\"AND |OR \">").append(LINE_SEPARATOR);
        // With no primary keys, or all of them null, the WHERE holds only the optional condition
        // fragment. If that is also absent, the trim emits no WHERE clause at all.
        if (!CollectionUtils.isEmpty(primaryKeys)) {
            index = 0;
            for (Column pk : primaryKeys) {
                if (index++ == 0) {
                    sql.append("<if test=\"").append(pk.getName()).append("!=null\">").append(pk.getName()).append('=').append(getColumnValueExpression(pk)).append("</if>").append(LINE_SEPARATOR);
                } else {
                    sql.append("<if test=\"").append(pk.getName()).append("!=null\">").append(" AND ").append(pk.getName()).append('=').append(getColumnValueExpression(pk)).append("</if>").append(LINE_SEPARATOR);
                }
            }
        }
        // The parameter named by SQL_CONDITION_KEY is spliced in as raw text through ${}, not
        // bound. A leading AND or OR in it is stripped when no key test comes before it.
        sql.append("<if test=\"").append(SQL_CONDITION_KEY).append("!=null\">").append(" ${").append(SQL_CONDITION_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        sql.append("</trim>").append(LINE_SEPARATOR);
        return sql.toString();
    }

    /**
     * Deletes the rows matched by the non-null key properties plus the optional raw condition,
     * with the same WHERE construction as the update.
     */
    @Override
    public String generateDeleteSql(String tableName, List<Column> columns, List<Column> primaryKeys) {
        StringBuilder sql = new StringBuilder("DELETE FROM ");
        sql.append(tableName).append(LINE_SEPARATOR);
        sql.append("<trim prefix=\"WHERE\" prefixOverrides=\"AND |OR \">").append(LINE_SEPARATOR);
        if (!CollectionUtils.isEmpty(primaryKeys)) {
            int index = 0;
            for (Column pk : primaryKeys) {
                if (index++ == 0) {
                    sql.append("<if test=\"").append(pk.getName()).append("!=null\">").append(pk.getName()).append('=').append(getColumnValueExpression(pk)).append("</if>").append(LINE_SEPARATOR);
                } else {
                    sql.append("<if test=\"").append(pk.getName()).append("!=null\">").append(" AND ").append(pk.getName()).append('=').append(getColumnValueExpression(pk)).append("</if>").append(LINE_SEPARATOR);
                }
            }
        }
        sql.append("<if test=\"").append(SQL_CONDITION_KEY).append("!=null\">").append(" ${").append(SQL_CONDITION_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        sql.append("</trim>").append(LINE_SEPARATOR);
        return sql.toString();
    }

    @Override
    public String generateSelectOneByPrimaryKeys(String tableName, List<Column> columns, List<Column> primaryKeys) {
        // The MyBatis SQL builder joins the repeated SELECT calls into one comma-separated column
        // list before FROM. The WHERE trim is then appended as script text.
        SQL select = new SQL();
        for (Column column : columns) {
            select.SELECT(column.getName());
        }
        select.FROM(tableName);
        StringBuilder sql = new StringBuilder(select.toString());
        sql.append(LINE_SEPARATOR).append("<trim prefix=\"WHERE\" prefixOverrides=\"AND |OR \">").append(LINE_SEPARATOR);
        if (!CollectionUtils.isEmpty(primaryKeys)) {
            int index = 0;
            for (Column pk : primaryKeys) {
                // Key tests after the first carry a leading AND. If the first key is null, the
                // trim drops the AND of the next key that is present.
                if (index++ == 0) {
                    sql.append("<if test=\"").append(pk.getName()).append("!=null\">").append(pk.getName()).append('=').append(getColumnValueExpression(pk)).append("</if>").append(LINE_SEPARATOR);
                } else {
                    sql.append("<if test=\"").append(pk.getName()).append("!=null\">").append(" AND ").append(pk.getName()).append('=').append(getColumnValueExpression(pk)).append("</if>").append(LINE_SEPARATOR);
                }
            }
        }
        sql.append("<if test=\"").append(SQL_CONDITION_KEY).append("!=null\">").append(" ${").append(SQL_CONDITION_KEY).append("} ").append("</if>").append(LINE_SEPARATOR);
        sql.append("</trim>").append(LINE_SEPARATOR);
        return sql.toString();
    }
}
