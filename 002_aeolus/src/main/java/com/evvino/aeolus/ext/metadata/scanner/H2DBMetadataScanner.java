/*
 * Reads the tables and views of an H2 connection, then fills each one's columns through the
 * inherited column scan. Prefix patterns come from the scan config, and the schema argument stays
 * null throughout, so no schema narrowing applies. Any SQLException from either step is logged and
 * rethrown as an AeolusException with error code 0033.
 */
package com.evvino.aeolus.ext.metadata.scanner;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * H2DB元数据扫描器实现
 */
public class H2DBMetadataScanner extends DefaultDBMetadataScanner {
    private static Logger logger = LoggerFactory.getLogger(H2DBMetadataScanner.class);

    /**
     * 扫描H2数据库中的表、视图及其字段元数据
     */
    @Override
    public List<Table> scanMetadata(Connection connection, AeolusConfig.ScanConfig scanConfig) throws AeolusException {
        logger.debug(LogFormatUtils.formatFrameMessage("开始扫描数据源[" + scanConfig.getId() + "]中的元数据信息!", scanConfig));
        // 获取表名前缀
        String[] tableNamePrefixs = scanConfig.getTableNamePrefixs();
        // A null or empty prefix array becomes the single pattern "%", which matches every table
        // name, so a source with no prefixes configured scans all its tables.
        if (ArrayUtils.isEmpty(tableNamePrefixs)) {
            tableNamePrefixs = new String[] { "%" };
        }
        List<Table> tables = null;
        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            tables = getTables(dbMetaData, null, tableNamePrefixs);
            for (Table t : tables) {
               // The returned table is not kept because the same Table object is filled in place.
               scanTableColumns(dbMetaData, null, t);
            }
        } catch (SQLException e) {
            // tables is still null here if getMetaData or getTables failed before the list was
            // built.
            logger.error(LogFormatUtils.formatFrameMessage("扫描数据源[" + scanConfig.getId() + "]中的元数据信息发生异常!", tables), e);
            throw new AeolusException("0033", 
                    ErrorCodeUtils.formatErroDescByErrorCode("0033", scanConfig.getId()), e);
        }
        logger.info(LogFormatUtils.formatFrameMessage("数据源[" + scanConfig.getId() + "]元数据信息扫描结束!" 
                + "共扫描了[" + tables.size() + "]张表和视图!", tables));
        return tables;
    }
}
