/*
 * Hands out Sql, Statement, Auto and Jdbc executors that all share one caller-supplied SqlSession
 * and the dialect of one scan configuration. A new executor is built on every call, so several
 * executors can run on the same session. The pandora methods are different: they look up scan
 * configurations in the default context rather than using the held one, and they give Pandora only
 * a config id and a dialect.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.exception.DAOException;

import org.apache.ibatis.session.SqlSession;

/**
 * <p>
 * {@link ActiveRecordDAO} 实现
 * </p>
 */
@Deprecated
public class StatefulActiveRecordDAOImpl implements ActiveRecordDAO {
    /**
     * myBatis SQL会话
     */
    protected SqlSession sqlSession = null;

    /**
     * DAO配置
     */
    protected AeolusConfig.ScanConfig scanConfig = null;

    /**
     * 构造方法
     *
     * @param sqlSession myBatis SQL会话
     * @param scanConfig DAO层对应的数据
     * @throws DAOException 配置为空时抛出
     */
    @Deprecated
    public StatefulActiveRecordDAOImpl(SqlSession sqlSession, AeolusConfig.ScanConfig scanConfig) throws DAOException {
        // The session is stored without any check; only a null config is rejected, with 0031.
        this.sqlSession = sqlSession;
        if (null == scanConfig) {
            throw new DAOException("0031");
        }
        this.scanConfig = scanConfig;
    }

    /**
     * 构造方法
     *
     * @param sqlSession myBatis SQL会话
     * @param dbid       DAO层对应的数据库标识
     * @throws DAOException 找不到对应配置时抛出
     */
    @Deprecated
    public StatefulActiveRecordDAOImpl(SqlSession sqlSession, String dbid) throws DAOException {
        // Resolves dbid through the default context. If the lookup yields null, the delegated
        // constructor throws 0031.
        this(sqlSession, AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(dbid));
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
        // Auto is the only executor here that also receives the configuration id.
        Auto auto = new Auto(this.scanConfig.getId());
        auto.setDialect(this.scanConfig.getDialect());
        auto.setSession(this.sqlSession);
        return auto;
    }

    @Override
    public Jdbc jdbc() {
        // Jdbc receives only the session and no dialect.
        return new Jdbc(this.sqlSession);
    }

    @Override
    public Sql sql(String id, String sql) throws DAOException {
        return null;
    }

    @Override
    public Statement statement(String id) throws DAOException {
        return null;
    }

    @Override
    public Auto auto(String id) throws DAOException {
        return null;
    }

    @Override
    public Jdbc jdbc(String id) throws DAOException {
        return null;
    }

    @Override
    public Pandora pandora() throws DAOException {
        // Uses the default scan configuration from the global context, not this instance's, and
        // passes no session to Pandora.
        AeolusConfig.ScanConfig dscf = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanConfig();
        Pandora pandora = new Pandora(dscf.getId());
        pandora.setDialect(dscf.getDialect());
        return pandora;
    }

    @Override
    public Pandora pandora(String id) throws DAOException {
        AeolusConfig.ScanConfig scf = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfig(id);
        // An unknown id is reported as 0031, just as in the constructors.
        if (null == scf) {
            throw new DAOException("0031");
        }

        Pandora pandora = new Pandora(scf.getId());
        pandora.setDialect(scf.getDialect());
        return pandora;
    }
}
