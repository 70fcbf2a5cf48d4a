/*
 * Wraps one SQL text, which may hold MyBatis dynamic tags, together with a named parameter record,
 * and runs it on an injected MyBatis SqlSession. A caller gets an instance whose session and
 * dialect are already set, adds parameters, may call build to expand the dynamic tags into #{name}
 * placeholders, and then calls one execution method. Every execution goes through the static list,
 * count or flush helpers. These substitute ${name} text, copy the parameters into a fresh record,
 * store the final SQL under SQLContext.DYNAMIC_SQL_KEY and run a fixed statement id. page and top
 * add paging keys to the shared param record, so later calls on the same instance still carry
 * those keys.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.PageImpl;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.dao.sql.SQLContext;
import com.evvino.aeolus.dao.sql.generator.SQLGenerator;
import com.evvino.aeolus.dao.sql.generator.SQLGeneratorFactory;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.util.SQLHandler;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.SqlParserUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.scripting.xmltags.XMLScriptBuilder;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 根据动态SQL执行业务持久化操作，能够基于标准的SQL/XML规范，为开发人员提供一种灵活方便的操作数据库的方式
 * </p>
 * @see StatefulDAO
 * @see com.evvino.aeolus.dao.data.Record
 * @see com.evvino.aeolus.dao.data.RecordImpl
 */
@Deprecated
public class Sql {
    /**
     * SQL日志记录器
     */
    private static Logger logger = LoggerFactory.getLogger(Sql.class);

    /**
     * SQL执行对应的方言
     */
    protected Dialect dialect = null;

    /**
     * Mybatis SQL会话
     */
    private SqlSession session = null;

    /**
     * 动态SQL
     */
    private String sql = null;

    /**
     * SQL执行参数信息
     */
    private Record<String, Object> param = null;

    /**
     * 构造方法
     *
     * @param sql 动态SQL
     */
    public Sql(String sql) {
        // Starts with an empty record so that setParam and the paging methods can add keys at
        // once.
        this.sql = sql;
        this.param = new RecordImpl<String, Object>();
    }

    /**
     * 设置参数
     *
     * @param name  参数名
     * @param value 参数值
     * @return 当前执行SQL动态操作
     */
    public Sql setParam(String name, Object value) {
        // build replaces param with the caller's record, which may be null. This check recreates
        // an empty record instead of failing on setColumn.
        if (null == this.param) {
            this.param = new RecordImpl<String, Object>();
        }

        this.param.setColumn(name, value);
        return this;
    }

    /**
     * 设置参数
     *
     * @param params 参数集合，参数名作为键
     * @return 当前执行SQL动态操作
     */
    public Sql setParams(Record<String, Object> params) {
        if (null == this.param) {
            this.param = new RecordImpl<String, Object>();
        }

        // Merges the given entries into the current record rather than replacing it.
        this.param.putAll(params);
        return this;
    }

    /**
     * 预构建执行SQL，解析动态SQL并绑定参数
     *
     * @param params 参数列表
     * @return 当前执行SQL动态操作
     */
    public Sql build(Record<String, Object> params) {
        // 动态SQL增加Script节点
        StringBuilder builder = new StringBuilder("<script>");
        // The wrapping script element turns the text into one XML element, so tags such as if or
        // foreach can be parsed. A literal < in the SQL must therefore be escaped or placed in
        // CDATA.
        builder.append(this.sql);
        builder.append("</script>");
        String script = builder.toString();

        //根据动态SQL生成BoundSql
        XPathParser parser = new XPathParser(script, false, null, new XMLMapperEntityResolver());
        // Needs the session to be set already, because it reads the MyBatis configuration.
        // Record.class is passed as the parameter type.
        XMLScriptBuilder xmlScriptBuilder = new XMLScriptBuilder(session.getConfiguration(), parser.evalNode("/script"), Record.class);
        SqlSource sqlSource = xmlScriptBuilder.parseScriptNode();
        // Evaluates the dynamic tags against params and yields SQL with ? marks plus ordered
        // parameter mappings.
        BoundSql boundSql = sqlSource.getBoundSql(params);

        //设置参数,并带上<bind>/<foreach>生成的参数
        this.param = params;
        // Copies the generated names from bind and foreach into params, so that the #{name}
        // placeholders written back below can still be resolved.
        SQLHandler.putAdditionalParameters(boundSql, params);
        //生成Native SQL
        this.sql = buildSql(boundSql);

        return this;
    }

    /**
     * 生成Native SQL
     *
     * @param boundSql Mybatis动态SQL
     * @return 能够在JDBC执行的SQL
     */
    private static String buildSql(BoundSql boundSql) {
        //获取参数值
        final Object parameterObject = boundSql.getParameterObject();
        //解析取参名,#{name}
        final List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();

        //获取BoundSql中的SQL
        String sql = boundSql.getSql();
        // Replaces the first remaining ? with each mapping's property in turn. For example, "a = ?
        // and b = ?" with mappings a and b becomes "a = #{a} and b = #{b}". With no mappings or a
        // null parameter object, the ? marks are left in place.
        if (null != parameterMappings && !parameterMappings.isEmpty() && null != parameterObject) {
            for (ParameterMapping parameterMapping : parameterMappings) {
                String propertyName = parameterMapping.getProperty();
                sql = StringUtils.replace(sql, "?", "#{" + propertyName + "}", 1);
            }
        }

        return sql;
    }

    /**
     * 生成Count SQL
     *
     * @param listSql 返回列表SQL
     * @return 获取行数SQL
     */
    private String getSmartCountSql(String listSql) throws ValidateException {
        // Parsing turns the #{name} placeholders back into ? so the SQL parser works on plain SQL
        // bound against the current param record.
        SqlSourceBuilder builder = new SqlSourceBuilder(this.session.getConfiguration());
        SqlSource sqlSource = builder.parse(listSql, Record.class, null);
        BoundSql boundSql = sqlSource.getBoundSql(this.param);
        String countSQL = boundSql.getSql();
        // Derives the row-count statement from the plain list SQL.
        countSQL = SqlParserUtil.getSmartCountSql(countSQL);

        //获取参数值
        final Object parameterObject = boundSql.getParameterObject();
        //解析取参名,#{name}
        final List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        // Puts the placeholders back one ? at a time in mapping order, just as buildSql does.
        if (null != parameterMappings && !parameterMappings.isEmpty() && null != parameterObject) {
            for (ParameterMapping parameterMapping : parameterMappings) {
                String propertyName = parameterMapping.getProperty();
                countSQL = StringUtils.replace(countSQL, "?", "#{" + propertyName + "}", 1);
            }
        }

        return countSQL;
    }

    /**
     * 分页查询
     *
     * @param pageable 分页条件
     * @return Page 包含查询结果和分页信息的Page对象
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public Page<Record<String, Object>> page(Pageable pageable) throws DAOException {
        // The generator chosen by the dialect produces the paging wrapper around the list SQL.
        SQLGenerator sqlGenerator = SQLGeneratorFactory.getSQLGenerator(this.dialect);
        // Oracle and SQL Server get start and end bounds, while other dialects get offset and
        // size. For offset 20 and page size 10, that gives start 20 and end 30, or offset 20 and
        // size 10.
        if (Dialect.ORACLE == this.dialect) {
            this.param.setColumn("start", pageable.getOffset());
            this.param.setColumn("end", pageable.getOffset() + pageable.getPageSize());
        } else if (Dialect.SQL_SERVER == this.dialect) {
            this.param.setColumn("start", pageable.getOffset());
            this.param.setColumn("end", pageable.getOffset() + pageable.getPageSize());
        } else {
            this.param.setColumn("offset", pageable.getOffset());
            this.param.setColumn("size", pageable.getPageSize());
        }

        // The count is derived from the unpaged SQL, so it reports the total across all pages.
        String countSql = this.getSmartCountSql(this.sql);
        String listSql = sqlGenerator.generateSelectPageListSql(this.sql);
        // Runs the count first, with the same parameters that the list query uses.
        int count = count(this.session, countSql, this.param);

        List<Record<String, Object>> records = new LinkedList<>();
        // When the count is below 1, the list query is skipped and the empty LinkedList is
        // returned.
        records = 1 > count ? records : list(this.session, listSql, this.param);

        return new PageImpl<Record<String, Object>>(records, pageable, count);
    }

    /**
     * 插入
     *
     * @return 受影响的行数
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public int insert() throws DAOException {
        // insert, update and delete are identical: each runs the current SQL through flush and
        // returns the affected row count.
        return flush(this.session, this.sql, this.param);
    }

    /**
     * 更新
     *
     * @return 受影响的行数
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public int update() throws DAOException {
        return flush(this.session, this.sql, this.param);
    }

    /**
     * 删除
     *
     * @return 受影响的行数
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public int delete() throws DAOException {
        return flush(this.session, this.sql, this.param);
    }

    /**
     * 统计行数
     *
     * @return 统计数
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public int count() throws DAOException {
        // Runs the current SQL as it stands on the count statement id, so it must already be a
        // query that yields a single number.
        return count(this.session, this.sql, this.param);
    }

    /**
     * 获取第一条记录
     *
     * @return 第一条记录，无记录时返回null
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public Record<String, Object> get() throws DAOException {
        // Fetches the full list and keeps only its first row; an empty or null result gives null.
        List<Record<String, Object>> result = list(this.session, this.sql, this.param);
        if (null != result && !result.isEmpty()) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * 获取list
     *
     * @return 列表记录
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public List<Record<String, Object>> list() throws DAOException {
        return list(this.session, this.sql, this.param);
    }

    /**
     * 获取Top rows
     *
     * @param rows 返回前 rows 条数据
     * @return 列表记录
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    public List<Record<String, Object>> top(int rows) throws DAOException {
        // Adds the row limit to param before generating the top SQL around the current text.
        this.param.setColumn("rows", rows);
        SQLGenerator sqlGenerator = SQLGeneratorFactory.getSQLGenerator(this.dialect);
        String topSql = sqlGenerator.generateSelectTopSql(this.sql);

        return list(this.session, topSql, this.param);
    }

    /**
     * 执行查询列表，以当前绑定的参数执行动态SQL
     *
     * @param sqlSession {@link SqlSession}
     * @param sql        动态SQL
     * @param param      参数
     * @return 列表记录
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    static List<Record<String, Object>> list(SqlSession sqlSession, String sql, Record<String, Object> param) throws DAOException {
        // Logs the SQL before ${name} substitution, alongside the parameters.
        logger.debug(LogFormatUtils.formatSqlMessage(sql, param));
        // Text substitution happens before MyBatis sees the SQL, so ${name} values become part of
        // the statement itself.
        sql = replaceStaticParam(sql, param);

        SQLContext.existSqlID("AEOLUS-SELECT-SQL-ID");
        // Copies the parameters into a new record so that DYNAMIC_SQL_KEY is never added to the
        // caller's record.
        Record<String, Object> record = new RecordImpl<String, Object>();
        if (!CollectionUtils.isEmpty(param)) {
            record.putAll(param);
        }
        // The fixed statement id runs with this record, which carries the SQL text under
        // DYNAMIC_SQL_KEY next to the values its #{name} placeholders need.
        record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);

        try {
            logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询列表的语句!"));
            // Any failure is logged and wrapped as DAOException 0010.
            return sqlSession.selectList("AEOLUS-SELECT-SQL-ID", record);
        } catch (Exception e) {
            logger.error(LogFormatUtils.formatFrameMessage("查询列表失败!"), e);
            throw new DAOException("0010", e);
        }
    }

    /**
     * 执行查询单条记录语句,以当前绑定的参数
     *
     * @param sqlSession {@link SqlSession}
     * @param sql        动态SQL
     * @param param      参数
     * @return 单条记录
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    static Record<String, Object> get(SqlSession sqlSession, String sql, Record<String, Object> param) throws DAOException {
        logger.debug(LogFormatUtils.formatSqlMessage(sql, param));
        sql = replaceStaticParam(sql, param);

        SQLContext.existSqlID("AEOLUS-SELECT-SQL-ID");
        Record<String, Object> record = new RecordImpl<String, Object>();
        if (!CollectionUtils.isEmpty(param)) {
            record.putAll(param);
        }
        record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);

        try {
            logger.debug(LogFormatUtils.formatFrameMessage("执行一条获取单条记录的SQL语句!"));
            // MyBatis selectOne throws when more than one row comes back, and that error surfaces
            // here as DAOException 0011.
            return sqlSession.selectOne("AEOLUS-SELECT-SQL-ID", record);
        } catch (Exception e) {
            logger.error(LogFormatUtils.formatFrameMessage("执行获取单条记录的SQL语句失败!"), e);
            throw new DAOException("0011", e);
        }
    }

    /**
     * 执行一条统计SQL语句,以当前绑定的参数
     *
     * @param sqlSession {@link SqlSession}
     * @param sql        count动态SQL
     * @param param      参数
     * @return 统计数
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    static int count(SqlSession sqlSession, String sql, Record<String, Object> param) throws DAOException {
        logger.debug(LogFormatUtils.formatSqlMessage(sql, param));
        sql = replaceStaticParam(sql, param);

        SQLContext.existSqlID("AEOLUS-COUNT-SQL-ID");
        Record<String, Object> record = new RecordImpl<String, Object>();
        if (!CollectionUtils.isEmpty(param)) {
            record.putAll(param);
        }
        record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);

        try {
            logger.debug(LogFormatUtils.formatFrameMessage("执行一条统计SQL语句!"));
            // The selectOne result is unboxed to int inside the try, so a null result also
            // surfaces as DAOException 0011.
            return sqlSession.selectOne("AEOLUS-COUNT-SQL-ID", record);
        } catch (Exception e) {
            logger.error(LogFormatUtils.formatFrameMessage("执行统计SQL语句失败!"), e);
            throw new DAOException("0011", e);
        }
    }

    /**
     * 执行一条修改语句,以当前绑定的参数
     *
     * @param sqlSession {@link SqlSession}
     * @param sql        动态SQL
     * @param param      参数
     * @return 受影响的行数
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    static int flush(SqlSession sqlSession, String sql, Record<String, Object> param) throws DAOException {
        logger.debug(LogFormatUtils.formatSqlMessage(sql, param));
        sql = replaceStaticParam(sql, param);

        SQLContext.existSqlID("AEOLUS-UPDATE-SQL-ID");
        Record<String, Object> record = new RecordImpl<String, Object>();
        if (!CollectionUtils.isEmpty(param)) {
            record.putAll(param);
        }
        record.setColumn(SQLContext.DYNAMIC_SQL_KEY, sql);

        try {
            logger.debug(LogFormatUtils.formatFrameMessage("执行一条修改语句!"));
            // update returns the affected row count; failures become DAOException 0012.
            return sqlSession.update("AEOLUS-UPDATE-SQL-ID", record);
        } catch (Exception e) {
            logger.error(LogFormatUtils.formatFrameMessage("执行修改失败!"), e);
            throw new DAOException("0012", e);
        }
    }

    /**
     * 静态替换
     *
     * @param sql   操作SQL
     * @param param 参数对象
     * @return 替换后的SQL
     */
    private static String replaceStaticParam(String sql, Record<String, Object> param) {
        // With no parameters, the SQL is returned unchanged.
        if (CollectionUtils.isEmpty(param)) {
            return sql;
        }

        Set<String> paramNames = param.keySet();
        String paramValue = null;
        for (String paramName : paramNames) {
            // Each value is inserted as its string form. For example, table set to t_user turns
            // "from ${table}" into "from t_user". A null string leaves the ${name} text in place,
            // because StringUtils.replace returns the input unchanged when the replacement is
            // null.
            paramValue = param.getString(paramName);
            sql = StringUtils.replace(sql, "${" + paramName + "}", paramValue);
        }

        return sql;
    }

    /**
     * 设置session
     *
     * @param session Mybatis SQL会话
     */
    void setSession(SqlSession session) {
        // Package-private, so only the DAO classes in this package inject the session.
        this.session = session;
    }

    /**
     * After build, this returns the expanded text with #{name} placeholders rather than the
     * original source.
     */
    public String getSql() {
        return sql;
    }

    /**
     * 设置数据库方言
     *
     * @param dialect 数据库方言
     */
    public void setDialect(Dialect dialect) {
        // The dialect picks both the SQL generator and the paging parameter names used in page.
        this.dialect = dialect;
    }
}
