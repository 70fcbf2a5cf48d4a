package com.evvino.aeolus.dao.validate;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;

import java.util.List;

/**
 * Record校验接口，对Record中的值进行数据校验
 */
public abstract class RecordValidator {
    /**
     * 校验Record
     * @param dbid 数据库实例
     * @param tableName 表名称
     * @param record 记录
     * @throws ValidateException 校验失败，抛异常
     */
    public static void validateRecord(String dbid,String tableName,Record<String,Object> record) throws ValidateException {
        // A table with no column metadata (a null column list) is not validated, and the record
        // passes as is.
        List<Column> columns= DBMetadataContext.getTableColumns(dbid,tableName);
        if(columns==null){
            return;
        }
        for(Column column:columns){
            // Stops at the first column whose value fails. Columns missing from the record are
            // still checked, using whatever getColumn returns for them.
            column.validateColumnValue(record.getColumn(column.getName()));
        }
    }

    /**
     * 校验Record
     * @param tableName 表名称
     * @param record 记录
     * @throws ValidateException 校验失败，抛异常
     */
    public static void validateRecord(String tableName,Record<String,Object> record) throws ValidateException {
        // Same as the dbid overload, but passes null as the database instance to
        // DBMetadataContext.
        List<Column> columns= DBMetadataContext.getTableColumns(null,tableName);
        if(columns==null){
            return;
        }
        for(Column column:columns){
            column.validateColumnValue(record.getColumn(column.getName()));
        }
    }

    /**
     * 校验Record
     * @param dbid 数据库实例
     * @param tableName 表名称
     * @param records 记录
     * @throws ValidateException 校验失败，抛异常
     */
    public static void validateRecords(String dbid,String tableName,List<Record<String,Object>> records) throws ValidateException {
        List<Column> columns= DBMetadataContext.getTableColumns(dbid,tableName);
        if(columns==null){
            return;
        }
        // Columns are the outer loop, so every record is checked against one column before the
        // next. The first failure reported follows column order, not record order.
        for(Column column:columns){
            for(Record<String,Object> record:records){
                column.validateColumnValue(record.getColumn(column.getName()));
            }
        }
    }

    /**
     * 校验Record
     * @param tableName 表名称
     * @param records 记录
     * @throws ValidateException 校验失败，抛异常
     */
    public static void validateRecords(String tableName,List<Record<String,Object>> records) throws ValidateException {
        List<Column> columns= DBMetadataContext.getTableColumns(null,tableName);
        if(columns==null){
            return;
        }
        for(Column column:columns){
            for(Record<String,Object> record:records){
                column.validateColumnValue(record.getColumn(column.getName()));
            }
        }
    }

}
