/*
 * Scans Oracle metadata by overriding both the table listing and the column scan of the default
 * scanner. getTables runs one JDBC table query per name prefix, upper-cases the names, skips
 * recycle-bin entries and hands the combined list to the inherited distinct step. scanTableColumns
 * then reads the primary-key names, the JDBC column list and a map of column comments from the
 * ALL_COL_COMMENTS view. It joins them by upper-cased column name and stores sorted column and key
 * lists on the table.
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
 * Oracle数据库元数据扫描器
 */
public class OracleDBMetadataScanner extends DefaultDBMetadataScanner {
    private static Logger logger = LoggerFactory.getLogger(OracleDBMetadataScanner.class);
    /** ORACLE获取字段注释SQL */
    private static final String GET_ORACLE_COLUMN_COMMENTS = "SELECT COLUMN_NAME AS KEY, COMMENTS FROM " +
            "ALL_COL_COMMENTS WHERE COMMENTS IS NOT NULL AND OWNER LIKE ? AND TABLE_NAME = ? ORDER BY COLUMN_NAME";
    /** ORACLE临时表的名称前缀 */
    private static final String ORACLE_TEMP_TABLE_PREFIX = "BIN$";
    /** ORACLE临时表名称的后缀 */
    private static final String ORACLE_TEMP_TABLE_SUFFIX = "==$0";
    
    /**
     * 按表名前缀获取表和视图列表
     * 
     * @param dbMetaData 数据库元数据
     * @param schemaPattern 模式匹配
     * @param tableNamePrefixs 表名前缀
     * @return 去重后的表列表
     * @throws SQLException
     */
    @Override
    protected List<Table> getTables(DatabaseMetaData dbMetaData, 
            String schemaPattern, String... tableNamePrefixs) throws SQLException {
        ResultSet resultSet = null;
        List<Table> tables = new LinkedList<Table>();
        Table table = null;
        String tableName = null;
        for (String tableNamePrefix : tableNamePrefixs) {
            // An empty or null prefix is widened to "%", so a prefix array of {"T_", ""} lists the
            // T_ tables and then every table, leaving duplicates for the distinct step.
            if (StringUtils.isEmpty(tableNamePrefix)) {
                tableNamePrefix = "%";
            }
            try {
                resultSet = dbMetaData.getTables(
                        null, schemaPattern, tableNamePrefix, DefaultDBMetadataScanner.DEFAULT_SCAN_TABLE_TYPES);
                while (resultSet.next()) {
                    // Names are upper-cased before filtering, and this form is later passed back
                    // as the table pattern for the column and comment queries.
                    tableName = StringUtils.upperCase(resultSet.getString("TABLE_NAME"));
                    // 过滤掉已删除的临时表
                    if (isDropTempTable(tableName)) {
                        continue;
                    }
                    table = new Table();
                    table.setTableName(tableName);
                    table.setTableRemarks(resultSet.getString("REMARKS"));
                    table.setTableType(resultSet.getString("TABLE_TYPE"));
                    tables.add(table);
                }
            } finally {
                // Each prefix's result set is closed before the next query runs, even when reading
                // its rows throws.
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }
        // 去除重复表
        return distinct(tables);
    }

    /**
     * 判断是否为已删除的临时表
     * 
     * @param tableName 表名
     * @return 是否为已删除的临时表
     */
    private boolean isDropTempTable(String tableName) {
        // Both tests ignore case and must hold together: "BIN$X1==$0" is skipped, while "BIN$X1"
        // or "X1==$0" is kept. A null name fails both tests and is also kept.
        if (StringUtils.startsWithIgnoreCase(tableName, ORACLE_TEMP_TABLE_PREFIX) 
                && StringUtils.endsWithIgnoreCase(tableName, ORACLE_TEMP_TABLE_SUFFIX)) {
            return true;
        }
        return false;
    }
    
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
            // Comments are read once per table into a map on the same connection, so each row
            // needs only a map lookup. The query drops null comments, so a column without one gets
            // null from the map.
            Map<String, String> comments = getColumnComments(dbMetaData.getConnection(), schemaPattern, table.getTableName());
            while (resultSet.next()) {
                column = new Column();
                column.setEncoding(AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding());
                column.setTableName(table.getTableName());
                columnName = StringUtils.upperCase(resultSet.getString("COLUMN_NAME"));
                column.setName(columnName);
                column.setSqlType(resultSet.getInt("DATA_TYPE"));
                // Only the exact value "NO" marks a column NOT NULL; "YES" and the empty string
                // for unknown both leave it nullable.
                column.setNotNull(StringUtils.equals("NO", resultSet.getString("IS_NULLABLE")));
                column.setSize(resultSet.getInt("COLUMN_SIZE"));
                column.setTypeName(resultSet.getString("TYPE_NAME"));
                column.setIndex(resultSet.getInt("ORDINAL_POSITION"));
                column.setComment(comments.get(columnName));
                columns.add(column);
                // The same Column object goes into both lists, so the key flag set here is visible
                // through either list.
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
     * @return 列名到注释的映射
     * @throws SQLException
     */
    private Map<String, String> getColumnComments(Connection connection, 
            String schemaPattern, String tableName) throws SQLException {
        logger.debug(LogFormatUtils.formatFrameMessage("获取表" + tableName + "的列注释"));
        PreparedStatement pstmt = connection.prepareStatement(GET_ORACLE_COLUMN_COMMENTS);
        ResultSet result = null;
        Map<String, String> comments = new HashMap<String, String>();
        try {
            // The schema pattern is bound to the LIKE on OWNER and the exact table name to
            // TABLE_NAME; results are keyed by COLUMN_NAME as the view returns it.
            pstmt.setString(1, schemaPattern);
            pstmt.setString(2, tableName);
            result = pstmt.executeQuery();
            while (result.next()) {
                comments.put(result.getString("KEY"), result.getString("COMMENTS"));
            }
        } finally {
            if (result != null) {
                result.close();
            }
            // The statement is closed after its result set on every path out of the query.
            pstmt.close();
        }
        logger.debug(LogFormatUtils.formatFrameMessage("表" + tableName + "的列注释获取完成", comments));
        return comments;
    }
}
