/*
 * Reuses the SQL Server generator for Access, but both paged-list methods throw a
 * RuntimeException; all other inherited methods work exactly as in the parent.
 */
package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.metadata.Column;

import java.util.List;

/**
 * @Description: 不支持Access数据库
 */
public class AccessSQLGenerator extends SqlServerSQLGenerator {

    @Override
    public String generateSelectPageListSql(String tableName, List<Column> columns) {
        throw new RuntimeException("无法支持Access数据库生成分页语句!");
    }

    @Override
    public String generateSelectPageListSql(String sql) {
        throw new RuntimeException("无法支持Access数据库生成分页语句!");
    }
}
