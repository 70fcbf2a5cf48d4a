/*
 * Builds SQL statements fluently on top of MyBatis's AbstractSQL and runs them through a MyBatis
 * session looked up by data source id. Each value or condition method appends a clause. Unless the
 * value is itself a #{...} or ${...} expression, it stores the value in the instance's single
 * parameter record under a random name and writes #{name} into the SQL. The execution methods
 * render the accumulated text with getSql and pass it, with that same parameter record, to Sql.
 * Set the dialect before adding LIKE-style conditions or calling page or top, because it picks the
 * concatenation syntax and the paging parameter names.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.PageImpl;
import com.evvino.aeolus.dao.data.PageRequest;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.dao.sql.generator.SQLGenerator;
import com.evvino.aeolus.dao.sql.generator.SQLGeneratorFactory;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;
import com.evvino.aeolus.ext.util.SQLFormatter;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.SqlParserUtil;
import com.evvino.aeolus.util.TimestampUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.jdbc.AbstractSQL;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pandora extends AbstractSQL<Pandora> {

    /**
     * Matches a whole string that is exactly one #{...} or ${...} placeholder with non-empty
     * content and no '/', '{' or '}' inside. "#{userId}" matches; "#{a} + 1" does not, because
     * isExpression uses matches(), which requires the pattern to cover the entire string.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("(#\\{[^/{}]+?\\})|(\\$\\{[^/{}]+?\\})");
    /**
     * These three markers are written into LIKE clauses at build time, and replaceLikePlaceholder
     * swaps them for the dialect's concatenation syntax.
     */
    private static final String LIKE_PREFIX = "@LIKE_PREFIX@";
    private static final String LIKE_SUFFIX = "@LIKE_SUFFIX@";
    private static final String LIKE_SPLIT = "@LIKE_SPLIT@";
    private static final String DATE_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    private static Logger logger = LoggerFactory.getLogger(Pandora.class);

    /**
     * Starts as null. A null dialect takes the standard || branch in replaceLikePlaceholder and
     * the offset/size branch in page.
     */
    private Dialect dialect = null;
    private String dbid = null;
    private SqlSession session;
    /**
     * A single record that collects every bound value for the life of this builder. Every
     * execution method passes all of it, so values added for earlier clauses remain available to
     * later queries run on the same instance.
     */
    private Record<String, Object> parameters = null;

    public Pandora(String dbid) {
        // Takes the session that MybatisSqlSessionContext holds for this data source id, so the
        // builder runs on whatever session that context returns at construction time.
        this(dbid, MybatisSqlSessionContext.getSqlSession(dbid));
    }

    protected Pandora(String dbid, SqlSession session) {
        this.dbid = dbid;
        this.session = session;
        this.parameters = new RecordImpl<String, Object>();
    }

    private String getParamExpression(String paramName) {
        return new StringBuilder("#{").append(paramName).append("}").toString();
    }

    private String generateRandomParamName() {
        // Gives each bound value its own key, for example P$_ followed by 17 random letters and
        // digits. Several clauses on the same column therefore do not overwrite each other's
        // values in the shared parameter record.
        return new StringBuilder("P$_").append(RandomStringUtils.randomAlphanumeric(17)).toString();
    }

    // 值本身为 #{...} 或 ${...} 形式的表达式时直接拼入SQL
    private boolean isExpression(final Object value) {
        // Only String values can be expressions. Numbers, dates and any other types are always
        // bound as parameters.
        if (value == null || String.class != value.getClass()) {
            return false;
        }
        Matcher m = VARIABLE_PATTERN.matcher((String) value);
        return m.matches();
    }

    public Pandora SELECT_ALL_FROM(final String tableName) {
        Table table = null;
        try {
            // Expands the table's metadata into an explicit column list. If the metadata lookup
            // throws ValidateException, the method logs a warning and falls back to SELECT *.
            table = DBMetadataContext.getTableMetadata(dbid, tableName);
            for (Column column : table.getColumns()) {
                SELECT(column.getName());
            }
            return FROM(tableName);
        } catch (ValidateException e) {
            logger.warn(LogFormatUtils.formatFrameMessage(new StringBuilder("系统中未在数据源ID为:[").append(dbid).append("]的数据源中找到[").append(tableName).append("]的表信息").toString(), tableName), e);
            return SELECT("*").FROM(tableName);
        }
    }

    public Pandora SELECT_ALL_FROM(final String tableName, final String alias) {
        Table table = null;
        try {
            table = DBMetadataContext.getTableMetadata(dbid, tableName);
            for (Column column : table.getColumns()) {
                // Each column is qualified with the alias, for example alias t and column id give
                // t.id, and the table is rendered as "table AS t".
                SELECT(new StringBuilder(String.valueOf(alias)).append(".").append(column.getName()).toString());
            }
            return FROM(new StringBuilder(String.valueOf(tableName)).append(" AS ").append(alias).toString());
        } catch (ValidateException e) {
            logger.warn(LogFormatUtils.formatFrameMessage(new StringBuilder("系统中未在数据源ID为:[").append(dbid).append("]的数据源中找到[").append(tableName).append("]的表信息").toString(), tableName), e);
            return SELECT(new StringBuilder(String.valueOf(alias)).append(".*").toString()).FROM(new StringBuilder(String.valueOf(tableName)).append(" AS ").append(alias).toString());
        }
    }

    public Pandora SELECT_COUNT_FROM(final String tableName) {
        return SELECT("COUNT(1)").FROM(tableName);
    }

    public Pandora VALUES(Record<String, Object> columns) {
        // An empty or absent record adds nothing and leaves the statement unchanged.
        if (CollectionUtils.isEmpty(columns)) {
            return this;
        }
        String columnName = null;
        Object value = null;
        String pn = null;
        String pe = null;
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            // 遍历键值对
            columnName = entry.getKey();
            value = entry.getValue();
            // Entries with an empty column name or a null value are skipped entirely, so a null is
            // never inserted through this method. This differs from SET, which writes "= NULL".
            if (StringUtils.isEmpty(columnName) || value == null) {
                continue;
            }
            if (isExpression(value)) {
                // An expression value such as "#{createdBy}" goes into the SQL as written. Its
                // value must then be supplied separately through setParam or setParams.
                VALUES(columnName, (String) value);
            } else {
                pn = generateRandomParamName();
                pe = getParamExpression(pn);
                parameters.put(pn, value);
                VALUES(columnName, pe);
            }
        }
        return this;
    }

    public Pandora SET(Record<String, Object> columns) {
        if (CollectionUtils.isEmpty(columns)) {
            return this;
        }
        String columnName = null;
        Object value = null;
        String pn = null;
        String pe = null;
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            // 遍历键值对
            columnName = entry.getKey();
            value = entry.getValue();
            if (StringUtils.isEmpty(columnName)) {
                continue;
            }
            // A null value turns into a literal "col = NULL" assignment rather than a bound
            // parameter.
            if (value == null) {
                SET(new StringBuilder(columnName).append(" = NULL").toString());
            } else if (isExpression(value)) {
                SET(new StringBuilder(columnName).append(" = ").append(value).toString());
            } else {
                pn = generateRandomParamName();
                pe = getParamExpression(pn);
                parameters.put(pn, value);
                SET(new StringBuilder(columnName).append(" = ").append(pe).toString());
            }
        }
        return this;
    }

    private Pandora setConstraint(String columnName, String operator, Object value) {
        if (isExpression(value)) {
            // Shared by all comparison methods. For example, EQUAL("age", 30) adds "age =
            // #{P$_...}" and binds 30 under that random name, while EQUAL("age", "#{minAge}") adds
            // "age = #{minAge}" unchanged.
            return WHERE(new StringBuilder(String.valueOf(columnName)).append(" ").append(operator).append(" ").append(value).toString());
        } else {
            String pn = generateRandomParamName();
            String pe = getParamExpression(pn);
            parameters.put(pn, value);
            return WHERE(new StringBuilder(String.valueOf(columnName)).append(" ").append(operator).append(" ").append(pe).toString());
        }
    }

    public Pandora EQUAL(String columnName, Object value) {
        return setConstraint(columnName, "=", value);
    }

    public Pandora NOT_EQUAL(String columnName, Object value) {
        return setConstraint(columnName, "!=", value);
    }

    public Pandora GREATER_THAN(String columnName, Object value) {
        return setConstraint(columnName, ">", value);
    }

    public Pandora GREATER_THAN_OR_EQUAL(String columnName, Object value) {
        return setConstraint(columnName, ">=", value);
    }

    public Pandora LESS_THAN(String columnName, Object value) {
        return setConstraint(columnName, "<", value);
    }

    public Pandora LESS_THAN_OR_EQUAL(String columnName, Object value) {
        return setConstraint(columnName, "<=", value);
    }

    public Pandora IS_NULL(String columnName) {
        return WHERE(new StringBuilder(String.valueOf(columnName)).append(" IS NULL").toString());
    }

    public Pandora IS_NOT_NULL(String columnName) {
        return WHERE(new StringBuilder(String.valueOf(columnName)).append(" IS NOT NULL").toString());
    }

    public Pandora BETWEEN(String columnName, Object start, Object end) {
        // Each bound is handled separately, so one can be a literal expression and the other a
        // bound value, for example "col BETWEEN #{from} AND #{P$_...}".
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" BETWEEN ");
        if (isExpression(start)) {
            sb.append(start);
        } else {
            String startPN = generateRandomParamName();
            String startPE = getParamExpression(startPN);
            parameters.put(startPN, start);

            sb.append(startPE);
        }
        sb.append(" AND ");
        if (isExpression(end)) {
            sb.append(end);
        } else {
            String endPN = generateRandomParamName();
            String endPE = getParamExpression(endPN);
            parameters.put(endPN, end);

            sb.append(endPE);
        }
        return WHERE(sb.toString());
    }

    public Pandora NOT_BETWEEN(String columnName, Object start, Object end) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" NOT BETWEEN ");
        if (isExpression(start)) {
            sb.append(start);
        } else {
            String startPN = generateRandomParamName();
            String startPE = getParamExpression(startPN);
            parameters.put(startPN, start);

            sb.append(startPE);
        }
        sb.append(" AND ");
        if (isExpression(end)) {
            sb.append(end);
        } else {
            String endPN = generateRandomParamName();
            String endPE = getParamExpression(endPN);
            parameters.put(endPN, end);

            sb.append(endPE);
        }
        return WHERE(sb.toString());
    }

    /**
     * A null array throws NullPointerException at values.length. The List overload has the same
     * behaviour, because toArray is called on the list.
     */
    public Pandora IN(String columnName, Object[] values) {
        StringBuilder sb = new StringBuilder();
        if (values.length == 0) {
            // An empty list cannot form valid "IN ()" SQL, so the method adds an always-false
            // condition and the query matches no rows.
            return WHERE("1 = 0");
        }
        sb.append(columnName).append(" IN (");
        String paramName = null;
        Object value = null;
        for (int index = 0; index < values.length; index++) {
            value = values[index];
            if (isExpression(value)) {
                // The separator is added after every element except the last. For example, {1,
                // "#{x}", 3} gives "col IN (#{P$_a}, #{x}, #{P$_b})".
                if (index < values.length - 1) {
                    sb.append(value).append(", ");
                } else {
                    sb.append(value);
                }
            } else {
                paramName = generateRandomParamName();
                if (index < values.length - 1) {
                    sb.append(getParamExpression(paramName)).append(", ");
                } else {
                    sb.append(getParamExpression(paramName));
                }
                parameters.setColumn(paramName, value);
            }
        }
        sb.append(")");
        return WHERE(sb.toString());
    }

    public Pandora IN(String columnName, List<Object> values) {
        return IN(columnName, values.toArray());
    }

    public Pandora NOT_IN(String columnName, Object[] values) {
        StringBuilder sb = new StringBuilder();
        if (values.length == 0) {
            // An empty exclusion list excludes nothing, so the method adds an always-true
            // condition in place of invalid "NOT IN ()".
            return WHERE("1 = 1");
        }
        sb.append(columnName).append(" NOT IN (");
        String paramName = null;
        Object value = null;
        for (int index = 0; index < values.length; index++) {
            value = values[index];
            if (isExpression(value)) {
                if (index < values.length - 1) {
                    sb.append(value).append(", ");
                } else {
                    sb.append(value);
                }
            } else {
                paramName = generateRandomParamName();
                if (index < values.length - 1) {
                    sb.append(getParamExpression(paramName)).append(", ");
                } else {
                    sb.append(getParamExpression(paramName));
                }
                parameters.setColumn(paramName, value);
            }
        }
        sb.append(")");
        return WHERE(sb.toString());
    }

    public Pandora NOT_IN(String columnName, List<Object> values) {
        return NOT_IN(columnName, values.toArray());
    }

    /**
     * The dialect is read when each LIKE clause is built, not when the query runs. Changing the
     * dialect afterwards does not rewrite clauses that were already added.
     */
    private String replaceLikePlaceholder(String sql) {
        if (Dialect.MYSQL == dialect || Dialect.H2 == dialect) {
            // For example, the LIKE built text becomes "col LIKE CONCAT( '%' , #{P$_x},  '%' )" on
            // MySQL or H2. The || and + branches produce "col LIKE  '%'  || #{P$_x} ||  '%' " and
            // the same with +.
            sql = StringUtils.replace(sql, LIKE_PREFIX, "CONCAT(");
            sql = StringUtils.replace(sql, LIKE_SPLIT, ", ");
            sql = StringUtils.replace(sql, LIKE_SUFFIX, ")");
        } else if (Dialect.SQL_SERVER != dialect && Dialect.Access != dialect) {
            // Oracle, and any other or unset dialect, take the standard SQL ||
            sql = StringUtils.replace(sql, LIKE_PREFIX, "");
            sql = StringUtils.replace(sql, LIKE_SPLIT, " || ");
            sql = StringUtils.replace(sql, LIKE_SUFFIX, "");
        } else {
            // SQL Server and Access concatenate strings with +.
            sql = StringUtils.replace(sql, LIKE_PREFIX, "");
            sql = StringUtils.replace(sql, LIKE_SPLIT, " + ");
            sql = StringUtils.replace(sql, LIKE_SUFFIX, "");
        }
        return sql;
    }

    public Pandora LIKE(String columnName, Object value) {
        StringBuilder sb = new StringBuilder();
        // Contains-match: the value is wrapped with '%' on both sides. ENDS_WITH adds only the
        // leading '%' and STARTS_WITH only the trailing one.
        sb.append(columnName).append(" LIKE ").append(LIKE_PREFIX).append(" '%' ").append(LIKE_SPLIT);
        if (isExpression(value)) {
            sb.append(value);
        } else {
            String pn = generateRandomParamName();
            String pe = getParamExpression(pn);
            parameters.put(pn, value);
            sb.append(pe);
        }
        sb.append(LIKE_SPLIT).append(" '%' ").append(LIKE_SUFFIX);
        return WHERE(replaceLikePlaceholder(sb.toString()));
    }

    public Pandora ENDS_WITH(String columnName, Object value) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" LIKE ").append(LIKE_PREFIX).append(" '%' ").append(LIKE_SPLIT);
        if (isExpression(value)) {
            sb.append(value);
        } else {
            String pn = generateRandomParamName();
            String pe = getParamExpression(pn);
            parameters.put(pn, value);
            sb.append(pe);
        }
        sb.append(LIKE_SUFFIX);
        return WHERE(replaceLikePlaceholder(sb.toString()));
    }

    public Pandora STARTS_WITH(String columnName, Object value) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" LIKE ").append(LIKE_PREFIX);
        if (isExpression(value)) {
            sb.append(value);
        } else {
            String pn = generateRandomParamName();
            String pe = getParamExpression(pn);
            parameters.put(pn, value);
            sb.append(pe);
        }
        sb.append(LIKE_SPLIT).append(" '%' ").append(LIKE_SUFFIX);
        return WHERE(replaceLikePlaceholder(sb.toString()));
    }

    /**
     * Widens a partial date-time to the first second of the period it names. The format is chosen
     * purely by string length: "2023" becomes "2023-01-01 00:00:00", "2023-05" becomes "2023-05-01
     * 00:00:00", and "2023-05-06 14" becomes "2023-05-06 14:00:00". The result is then parsed with
     * the yyyy-MM-dd HH:mm:ss pattern.
     */
    private long getStartTimestamp(final String value) throws ValidateException {
        if (StringUtils.isEmpty(value)) {
            throw new ValidateException("0041");
        }
        String time = null;
        int length = StringUtils.length(value);
        if ("yyyy".length() == length) {
            time = new StringBuilder(value).append("-01-01 00:00:00").toString();
        } else if ("yyyy-MM".length() == length) {
            time = new StringBuilder(value).append("-01 00:00:00").toString();
        } else if ("yyyy-MM-dd".length() == length) {
            time = new StringBuilder(value).append(" 00:00:00").toString();
        } else if ("yyyy-MM-dd HH".length() == length) {
            time = new StringBuilder(value).append(":00:00").toString();
        } else if ("yyyy-MM-dd HH:mm".length() == length) {
            time = new StringBuilder(value).append(":00").toString();
        } else if ("yyyy-MM-dd HH:mm:ss".length() == length) {
            time = value;
        }
        return TimestampUtils.getTimestamp(time, DATE_YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * Widens a partial date-time to the last second of the period it names. "2023" becomes
     * "2023-12-31 23:59:59", "2023-02" becomes "2023-02-28 23:59:59" by way of getLastDayOfMonth,
     * and "2023-05-06 14:30" becomes "2023-05-06 14:30:59".
     */
    private long getEndTimestamp(final String value) throws ValidateException {
        if (StringUtils.isEmpty(value)) {
            throw new ValidateException("0041");
        }
        String time = null;
        int length = StringUtils.length(value);
        if ("yyyy".length() == length) {
            time = new StringBuilder(value).append("-12-31 23:59:59").toString();
        } else if ("yyyy-MM".length() == length) {
            time = new StringBuilder(getLastDayOfMonth(value)).append(" 23:59:59").toString();
        } else if ("yyyy-MM-dd".length() == length) {
            time = new StringBuilder(value).append(" 23:59:59").toString();
        } else if ("yyyy-MM-dd HH".length() == length) {
            time = new StringBuilder(value).append(":59:59").toString();
        } else if ("yyyy-MM-dd HH:mm".length() == length) {
            time = new StringBuilder(value).append(":59").toString();
        } else if ("yyyy-MM-dd HH:mm:ss".length() == length) {
            time = value;
        }
        return TimestampUtils.getTimestamp(time, DATE_YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * Expects "yyyy-MM". A string that does not split into exactly two parts raises
     * ValidateException, and non-numeric parts raise NumberFormatException from parseInt.
     */
    private String getLastDayOfMonth(String yyyyMM) throws ValidateException {
        String[] ss = StringUtils.split(yyyyMM, '-');
        if (2 != ss.length) {
            throw new ValidateException("0042");
        }
        int year = Integer.parseInt(ss[0]);
        int month = Integer.parseInt(ss[1]);
        Calendar cal = Calendar.getInstance();
        // 先设为1日，避免月份溢出
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // 设置年份
        cal.set(Calendar.YEAR, year);
        // 设置月份
        cal.set(Calendar.MONTH, month - 1);
        // 获取某月最大天数
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 设置日历中月份的最大天数
        cal.set(Calendar.DAY_OF_MONTH, lastDay);
        // 格式化日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(cal.getTime());
    }

    /**
     * Strictly after the whole period, so its end is used. TIMESTAMP_GREATER_THAN(col, "2023")
     * keeps only values after 2023-12-31 23:59:59.
     */
    public Pandora TIMESTAMP_GREATER_THAN(String columnName, String value) throws ValidateException {
        return GREATER_THAN(columnName, getEndTimestamp(value));
    }

    /**
     * Includes the whole period, so the comparison starts at its first second. For "2023" that is
     * 2023-01-01 00:00:00.
     */
    public Pandora TIMESTAMP_GREATER_THAN_OR_EQUAL(String columnName, String value) throws ValidateException {
        return GREATER_THAN_OR_EQUAL(columnName, getStartTimestamp(value));
    }

    /**
     * Strictly before the period begins, so its start is used. For "2023-05" the condition is col
     * < 2023-05-01 00:00:00.
     */
    public Pandora TIMESTAMP_LESS_THAN(String columnName, String value) throws ValidateException {
        return LESS_THAN(columnName, getStartTimestamp(value));
    }

    /**
     * Up to and including the period's last second. For "2023-05" that is 2023-05-31 23:59:59.
     */
    public Pandora TIMESTAMP_LESS_THAN_OR_EQUAL(String columnName, String value) throws ValidateException {
        return LESS_THAN_OR_EQUAL(columnName, getEndTimestamp(value));
    }

    public Pandora TIMESTAMP_BETWEEN(String columnName, String start, String end) throws ValidateException {
        // Covers both named periods completely. From "2023-01" to "2023-03" gives 2023-01-01
        // 00:00:00 through 2023-03-31 23:59:59.
        return BETWEEN(columnName, getStartTimestamp(start), getEndTimestamp(end));
    }

    public Pandora TIMESTAMP_NOT_BETWEEN(String columnName, String start, String end) throws ValidateException {
        return NOT_BETWEEN(columnName, getStartTimestamp(start), getEndTimestamp(end));
    }

    /**
     * Supplies the value for a #{name} expression written directly into a clause or passed as an
     * expression value. A later call with the same name replaces the earlier value.
     */
    public Pandora setParam(String paramName, Object paramValue) {
        parameters.setColumn(paramName, paramValue);
        return this;
    }

    public Pandora setParams(Record<String, Object> params) {
        parameters.putAll(params);
        return this;
    }

    public int excute() throws DAOException {
        // Runs the rendered statement as an update or insert style call and returns the integer
        // that Sql.flush reports.
        return Sql.flush(session, getSql(), parameters);
    }

    public long count() throws DAOException {
        return Sql.count(session, getSql(), parameters);
    }

    public List<Record<String, Object>> list() throws DAOException {
        return Sql.list(session, getSql(), parameters);
    }

    public Record<String, Object> get() throws DAOException {
        // Runs the full query without adding any row limit, then keeps only the first row. It
        // returns null when no row comes back.
        List<Record<String, Object>> result = Sql.list(session, getSql(), parameters);
        if (result == null || result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Produces a count query that still uses named #{...} placeholders. MyBatis first resolves the
     * #{...} names into ? markers and a list of parameter mappings in the order they appear.
     * SqlParserUtil then rewrites that plain SQL into a count. Finally each ? is replaced left to
     * right with #{property}, one at a time, so that Sql.count can bind the values by name again.
     */
    private String getSmartCountSql(String listSql) throws ValidateException {
        // 构建动态SQL处理类
        SqlSourceBuilder sqlBuilder = new SqlSourceBuilder(session.getConfiguration());
        // 创建动态SQL对象
        SqlSource sqlSource = sqlBuilder.parse(listSql, Record.class, null);
        BoundSql boundSql = sqlSource.getBoundSql(parameters);
        String countSQL = boundSql.getSql();
        countSQL = SqlParserUtil.getSmartCountSql(countSQL);
        Object parameterObject = boundSql.getParameterObject();
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        // With nothing to bind, the count SQL is returned as the parser produced it, with no
        // placeholder restoration.
        if (parameterMappings == null || parameterMappings.isEmpty() || parameterObject == null) {
            return countSQL;
        }
        // 替换原生的参数占位符
        for (ParameterMapping parameterMapping : parameterMappings) {
            // 获取当前的参数名称
            String propertyName = parameterMapping.getProperty();
            // The last argument limits the replacement to the first remaining "?". Because the
            // mappings are visited in order, the n-th mapping restores the n-th marker.
            countSQL = StringUtils.replace(countSQL, "?", new StringBuilder("#{").append(propertyName).append("}").toString(), 1);
        }
        return countSQL;
    }

    public Page<Record<String, Object>> page(Pageable pageable) throws DAOException {
        SQLGenerator generator = SQLGeneratorFactory.getSQLGenerator(dialect);
        // These entries are written into the shared parameter record before the count and page
        // queries run. Oracle and SQL Server receive a start/end range, for example offset 20 with
        // size 10 gives start 20 and end 30. Any other dialect receives offset and size.
        if (Dialect.ORACLE == dialect) {
            parameters.setColumn("start", pageable.getOffset());
            parameters.setColumn("end", pageable.getOffset() + pageable.getPageSize());
        } else if (Dialect.SQL_SERVER == dialect) {
            parameters.setColumn("start", pageable.getOffset());
            parameters.setColumn("end", pageable.getOffset() + pageable.getPageSize());
        } else {
            parameters.setColumn("offset", pageable.getOffset());
            parameters.setColumn("size", pageable.getPageSize());
        }

        // The count is built from the unpaged statement, and the list query wraps the same
        // statement with the generator's paging SQL. Both calls run with the same parameters.
        String countSql = getSmartCountSql(getSql());
        String listSql = generator.generateSelectPageListSql(getSql());

        int count = Sql.count(session, countSql, parameters);

        List<Record<String, Object>> records = new LinkedList<Record<String, Object>>();

        // When the count is below 1, the list query is skipped and the page holds an empty list.
        records = 1 > count ? records : Sql.list(session, listSql, parameters);

        return new PageImpl<Record<String, Object>>(records, pageable, count);
    }

    public Page<Record<String, Object>> page(int pageNum, int pageSize) throws DAOException {
        return page(new PageRequest(pageNum, pageSize));
    }

    public List<Record<String, Object>> top(int rows) throws DAOException {
        // The row limit is stored under the name "rows" in the shared parameters, and then the
        // generator wraps the current statement.
        parameters.setColumn("rows", rows);
        SQLGenerator generator = SQLGeneratorFactory.getSQLGenerator(dialect);
        String topSql = generator.generateSelectTopSql(getSql());
        return Sql.list(session, topSql, parameters);
    }

    public String getSql() {
        // The raw SQL text that AbstractSQL builds from the accumulated clauses. Every execution
        // method uses this, not the formatted toString.
        return super.toString();
    }

    @Override
    public Pandora getSelf() {
        return this;
    }

    @Override
    public String toString() {
        // Only for display: the SQL is passed through SQLFormatter and wrapped in a label.
        // Execution never uses this string.
        String sql = super.toString();
        sql = new SQLFormatter().format(sql);
        return new StringBuilder("Pandora Box Excute SQL:[").append(sql).append("\r\n]").toString();
    }

    public void setDialect(Dialect dialect) {
        this.dialect = dialect;
    }
}
