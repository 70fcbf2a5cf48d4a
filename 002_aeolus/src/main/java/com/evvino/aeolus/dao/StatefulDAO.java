package com.evvino.aeolus.dao;

import com.evvino.aeolus.exception.DAOException;

/**
 * <p>
 * 封装了数据库操作，让应用能够透明的与数据库对话<br/>
 * 有状态的数据库操作，必须执行 {@link #close()} 方法，否则会导致数据库连接泄露
 * </p>
 * @see Sql
 * @see Statement
 * @see Auto
 * @see Jdbc
 * @see Pandora
 */
public interface StatefulDAO{
    /**
     * 动态SQL操作
     *
     * @param sql 动态SQL
     * @return SQL执行器 {@link Sql}
     */
    Sql sql(String sql);

    /**
     * 静态SQL操作
     *
     * @return SQL执行器 {@link Statement}
     */
    Statement statement();

    /**
     * 针对表的映射操作
     *
     * @return SQL执行器 {@link Auto}
     */
    Auto auto();

    /**
     * JDBC SQL 执行操作
     *
     * @return {@link Jdbc}
     */
    Jdbc jdbc();

    /**
     * 使用Pandora DAO
     * @return {@link Pandora}
     * @throws DAOException 当发生数据库操作异常时由DAO层抛出
     */
    Pandora pandora() throws DAOException;

    /**
     * 关闭连接
     */
    void close();

    /**
     * 手工提交
     */
    void commit();

    /**
     * 手工回滚
     */
    void rollback();
}
