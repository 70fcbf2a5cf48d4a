/*
 * Chooses a metadata scanner by SQL dialect from a static registry of scanner classes. The
 * registry is pre-filled for MySQL, Oracle, SQL Server, H2 and Access. addScanner can add or
 * replace a mapping. Each lookup creates a new scanner instance.
 */
package com.evvino.aeolus.ext.metadata.scanner;

import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.AeolusException;

import java.util.HashMap;
import java.util.Map;

/**
 * 元数据扫描器工厂
 */
public class DBMetadataScannerFactory {

	/**
	 * 元数据扫描器列表缓存
	 */
	private static final Map<Dialect, Class<? extends DBMetadataScanner>> SCANNER_LIST = new HashMap<Dialect, Class<? extends DBMetadataScanner>>();

	static {
		DBMetadataScannerFactory.SCANNER_LIST.put(Dialect.MYSQL, DefaultDBMetadataScanner.class);
		DBMetadataScannerFactory.SCANNER_LIST.put(Dialect.ORACLE, OracleDBMetadataScanner.class);
		DBMetadataScannerFactory.SCANNER_LIST.put(Dialect.SQL_SERVER, SqlServerDBMetadataScanner.class);
		DBMetadataScannerFactory.SCANNER_LIST.put(Dialect.H2, H2DBMetadataScanner.class);
		DBMetadataScannerFactory.SCANNER_LIST.put(Dialect.Access, AccessDBMetadataScanner.class);
	}

	/**
	 * 添加指定的元数据扫描器
	 * @param dialect 数据源类型
	 * @param scnnnerClass 元数据扫描器类
	 */
	public static void addScanner(Dialect dialect, Class<? extends DBMetadataScanner> scnnnerClass) {
		// put replaces an existing mapping, so a later registration for the same dialect wins over
		// the built-in one.
		DBMetadataScannerFactory.SCANNER_LIST.put(dialect, scnnnerClass);
	}

	/**
	 * 根据数据源类型 获取指定的元数据扫描器
	 * @param dialect 数据源类型
	 * @return 元数据扫描器
	 * @throws AeolusException
	 */
	public static DBMetadataScanner getDBMetadataScanner(Dialect dialect) throws AeolusException {
		Class<? extends DBMetadataScanner> clazz = DBMetadataScannerFactory.SCANNER_LIST.get(dialect);
		if (clazz != null) {
			try {
				// newInstance needs an accessible no-argument constructor. Any failure becomes
				// AeolusException "0034" and the cause is not kept.
				return clazz.newInstance();
			} catch (Exception e) {
				throw new AeolusException("0034");
			}
		}
		// An unregistered dialect, including null, silently gets the default scanner instead of an
		// error.
		return new DefaultDBMetadataScanner();
	}

}
