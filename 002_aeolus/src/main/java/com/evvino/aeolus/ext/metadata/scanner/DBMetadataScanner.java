/*
 * Defines how a data source's tables and views, with their columns and keys, are read into Table
 * objects, given either a raw JDBC Connection or a MyBatis SqlSession. Only the Connection form
 * declares AeolusException.
 */
package com.evvino.aeolus.ext.metadata.scanner;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.exception.AeolusException;

import java.sql.Connection;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * 数据源元数据扫描器接口
 */
public interface DBMetadataScanner {

	/**
	 * Table types passed to DatabaseMetaData.getTables, so scans return base tables and views
	 * only.
	 */
	public static final String[] DEFAULT_SCAN_TABLE_TYPES = new String[] { "TABLE", "VIEW" };

	/**
	 * 扫描数据源的元数据信息
	 * @param connection
	 * @param scanConfig
	 * @return
	 */
	public List<Table> scanMetadata(Connection connection, AeolusConfig.ScanConfig scanConfig) throws AeolusException;

	/**
	 * 扫描数据源的元数据信息
	 * @param session
	 * @param scanConfig
	 * @return
	 */
	public List<Table> scanMetadata(SqlSession session, AeolusConfig.ScanConfig scanConfig);

}
