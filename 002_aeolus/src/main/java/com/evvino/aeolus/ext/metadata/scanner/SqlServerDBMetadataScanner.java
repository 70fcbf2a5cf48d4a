/*
 * Scans SQL Server column metadata, keeping the inherited table listing and overriding only the
 * column scan. For each table it reads the primary-key names, the JDBC column list and a comment
 * map built from the sys.tables, sys.columns and sys.extended_properties catalog views. It joins
 * them on the upper-cased column name, then stores sorted column and key lists on the table.
 */
package com.evvino.aeolus.ext.metadata.scanner;

import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.util.LogFormatUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * SQLServer数据库元数据扫描器
 */
public class SqlServerDBMetadataScanner extends DefaultDBMetadataScanner {
    private static Logger logger = LoggerFactory.getLogger(SqlServerDBMetadataScanner.class);
    /** SQLServer获取字段注释SQL */
    private static final String GET_ORACLE_COLUMN_COMMENTS = "SELECT CONVERT(VARCHAR(300), B.NAME) AS _KEY, "
            + "CONVERT(VARCHAR(1000), C.VALUE) AS _COMMENTS FROM SYS.TABLES A INNER JOIN SYS.COLUMNS B ON (B.OBJECT_ID = A.OBJECT_ID) "
            + "LEFT JOIN SYS.EXTENDED_PROPERTIES C ON (C.MAJOR_ID = B.OBJECT_ID AND C.MINOR_ID = B.COLUMN_ID) WHERE A.NAME = ?";

    /**
     * @see com.evvino.aeolus.ext.metadata.scanner.DefaultDBMetadataScanner#scanTableColumns(java.sql.DatabaseMetaData,
     *                                                                                      java.lang.String,
     *                                                                                      com.evvino.aeolus.dao.metadata.Table)
     */
    @Override
    protected Table scanTableColumns(DatabaseMetaData dbMetaData, 
            String schemaPattern, Table table) throws SQLException {
        // 获取字段元数据信息
        ResultSet resultSet = null;
        Column column = null;
        String columnName = null;
        List<Column> columns = new LinkedList<Column>();
        List<Column> pks = new LinkedList<Column>();
        // 获取表主键字段名称列表
        List<String> pkns = getTablePrimaryKeys(dbMetaData, schemaPattern, table.getTableName());
        try {
            resultSet = dbMetaData.getColumns(null, schemaPattern, table.getTableName(), null);
            // The comment map is built once per table on the same connection as the metadata, so
            // the loop does only map lookups.
            Map<String, String> comments = getColumnComments(dbMetaData.getConnection(), schemaPattern, table.getTableName());
            while (resultSet.next()) {
                column = new Column();
                column.setEncoding(AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding());
                column.setTableName(table.getTableName());
                columnName = StringUtils.upperCase(resultSet.getString("COLUMN_NAME"));
                column.setName(columnName);
                column.setSqlType(resultSet.getInt("DATA_TYPE"));
                // NOT NULL is set only for the literal "NO"; "YES", or an empty value meaning
                // unknown, leaves the column nullable.
                column.setNotNull(StringUtils.equals("NO", resultSet.getString("IS_NULLABLE")));
                column.setSize(resultSet.getInt("COLUMN_SIZE"));
                column.setTypeName(resultSet.getString("TYPE_NAME"));
                column.setIndex(resultSet.getInt("ORDINAL_POSITION"));
                column.setComment(comments.get(columnName));
                columns.add(column);
                // Key columns are the same objects held in the column list, so the flag shows in
                // both lists.
                if (pkns.contains(columnName)) {
                    column.setKey(true);
                    pks.add(column);
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        // Columns and keys are ordered by the same comparator before both lists are stored on the
        // passed table, which is also returned.
        Collections.sort(columns, new ColumnComparator());
        Collections.sort(pks, new ColumnComparator());
        table.setColumns(columns);
        table.setPrimaryKeys(pks);
        return table;
    }
    
    /**
     * 获取表的列注释
     * 
     * @param connection 数据库连接
     * @param schemaPattern 模式匹配
     * @param tableName 表名
     * @return 大写列名到注释的映射
     * @throws SQLException
     */
    private Map<String, String> getColumnComments(Connection connection, 
            String schemaPattern, String tableName) throws SQLException {
        logger.debug(LogFormatUtils.formatFrameMessage("获取表" + tableName + "的列注释"));
        PreparedStatement pstmt = connection.prepareStatement(GET_ORACLE_COLUMN_COMMENTS);
        ResultSet result = null;
        Map<String, String> comments = new HashMap<String, String>();
        try {
            // Only the table name is bound, to the query's single parameter.
            pstmt.setString(1, tableName);
            result = pstmt.executeQuery();
            // When several property rows exist for one column, HashMap.put keeps the last one
            // read; for example, two rows for NAME leave only the second comment.
            while (result.next()) {
                // 列名统一转为大写，与扫描出的列名保持一致
                comments.put(StringUtils.upperCase(result.getString("_KEY")), result.getString("_COMMENTS"));
            }
        } finally {
            if (result != null) {
                result.close();
            }
            // The statement is closed after its result set whether the query succeeds or throws.
            pstmt.close();
        }
        logger.debug(LogFormatUtils.formatFrameMessage("表" + tableName + "的列注释获取完成", comments));
        return comments;
    }
}
