/*
 * Owns one MyBatis SqlSession for a unit of work and hands out executors that share it and the
 * dialect of one scan configuration. The caller creates the instance and obtains executors, then
 * calls commit or rollback, and finally close, which releases the session. The no-argument and
 * dbid constructors open the session themselves through MybatisSqlSessionContext, while the third
 * constructor adopts a session supplied by the caller.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;

import org.apache.ibatis.session.SqlSession;

/**
 * <p>
 * {@link StatefulDAO} 实现
 * </p>
 */
public class StatefulDAOImpl implements StatefulDAO{
    /**
     * myBatis SQL会话
     */
    protected SqlSession sqlSession = null;

    /**
     * DAO配置
     */
    protected AeolusConfig.ScanConfig scanConfig = null;

    /**
     * 默认构造方法
     */
    public StatefulDAOImpl(){
        // Uses the default scan configuration and opens a session on the default data source.
        this.scanConfig = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanConfig();
        this.sqlSession = MybatisSqlSessionContext.openSqlSession();
    }

    /**
     * 构造方法
     * @param dbid DAO层对应的数据库标识
     */
    public StatefulDAOImpl(String dbid) throws DAOException {
        this.scanConfig = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(dbid);
        // Checks the configuration before any session is opened, so an unknown dbid fails with
        // 0031 without opening one.
        if(null == this.scanConfig){
            throw new DAOException("0031");
        }

        this.sqlSession = MybatisSqlSessionContext.openSqlSession(dbid);
    }

    /**
     * 构造方法
     * @param sqlSession myBatis SQL会话
     * @param scanConfig DAO层对应的数据
     */
    public StatefulDAOImpl(SqlSession sqlSession, AeolusConfig.ScanConfig scanConfig) throws DAOException {
        // The supplied session is adopted as is, so close on this object also closes the caller's
        // session.
        this.sqlSession = sqlSession;
        if(null == scanConfig){
            throw new DAOException("0031");
        }
        this.scanConfig = scanConfig;
    }

    @Override
    public Sql sql(String sql) {
        Sql s = new Sql(sql);
        s.setSession(this.sqlSession);
        s.setDialect(this.scanConfig.getDialect());
        return s;
    }

    @Override
    public Statement statement() {
        Statement statement = new Statement();
        statement.setDialect(this.scanConfig.getDialect());
        statement.setSession(this.sqlSession);
        return statement;
    }

    @Override
    public Auto auto() {
        Auto auto = new Auto(this.scanConfig.getId());
        auto.setDialect(this.scanConfig.getDialect());
        auto.setSession(this.sqlSession);
        return auto;
    }

    @Override
    public Jdbc jdbc() {
        return new Jdbc(this.sqlSession);
    }

    @Override
    public void close() {
        // close, commit and rollback all act on the one shared session, and so affect every
        // executor handed out.
        this.sqlSession.close();
    }

    @Override
    public void commit() {
        this.sqlSession.commit();
    }

    @Override
    public void rollback() {
        this.sqlSession.rollback();
    }

    @Override
    public Pandora pandora() throws DAOException {
        // Unlike the other executors, Pandora receives the session through its constructor,
        // together with the configuration id.
        Pandora pandora = new Pandora(this.scanConfig.getId(), this.sqlSession);
        pandora.setDialect(this.scanConfig.getDialect());
        return pandora;
    }
}
