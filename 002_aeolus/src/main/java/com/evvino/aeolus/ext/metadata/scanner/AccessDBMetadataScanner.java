/*
 * Scans Access metadata the same way as the default scanner, except for primary keys. Those are
 * always reported as none, so every scanned Access table has an empty key list and no column
 * flagged as a key.
 */
package com.evvino.aeolus.ext.metadata.scanner;

import com.evvino.aeolus.util.LogFormatUtils;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access数据库元数据扫描器
 */
public class AccessDBMetadataScanner extends DefaultDBMetadataScanner {

	private static Logger logger = LoggerFactory.getLogger(AccessDBMetadataScanner.class);

	@Override
	protected List<String> getTablePrimaryKeys(DatabaseMetaData dbMetaData, String schemaPattern, String tableName)
			throws SQLException {
		// Logs a warning naming the table, so an update without explicit conditions can be traced
		// back to the missing keys.
		logger.warn(LogFormatUtils.formatFrameMessage("Access数据库的驱动无法支持获取表的主键信息,所以请在做更新操作时主动添加更新条件!", tableName));
		return Collections.emptyList();
	}


}
