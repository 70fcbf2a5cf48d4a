/*
 * Starts the MyBatis session context and then the database metadata context for every scan config
 * in an AeolusConfig. Each working entry point first builds the per-scan-id session factories. It
 * then walks the scan configs, picks a metadata scanner by dialect, scans tables over one newly
 * opened session and runs a SQL setup step over another. The tables are collected by scan id and
 * the whole map goes to DBMetadataContext.init in one call. The File and path overloads load the
 * Aeolus configuration from disk and end in the URL form.
 */
package com.evvino.aeolus.ext.dao;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.config.AeolusConfigFactory;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.dao.sql.SQLContext;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;
import com.evvino.aeolus.ext.metadata.scanner.DBMetadataScanner;
import com.evvino.aeolus.ext.metadata.scanner.DBMetadataScannerFactory;
import com.evvino.aeolus.util.ResourceUtils;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MybatisSqlSession启动入口<br>
 * springmybatis 启动<br>
 */
public class MybatisEnvironmentEntry {

	/**
	 * springmybatis 启动<br>
	 * <p>
	 * 参数<br>
	 * <li>configuration Mybatis配置文件</li>
	 * <li>aeolusConfig Aeolus配置</li>
	 * </p>
	 * 
	 * @throws Exception
	 */
	@Deprecated
	public static void startMybatis(URL configuration, AeolusConfig aeolusConfig) throws Exception {

		/** 初始化Mybatis上下文 **/
		MybatisSqlSessionContext.init(configuration, aeolusConfig);

		Collection<AeolusConfig.ScanConfig> scanConfigs = aeolusConfig.getScanConfigs();

		DBMetadataScanner dbmScanner = null;

		List<Table> tables = null;

		// Keyed by scan id, so if two configs share an id only the tables of the later one are
		// kept.
		Map<String, List<Table>> dataSourceMetadatas = new HashMap<String, List<Table>>();

		// This must run after init above, because openSqlSession needs the factories init builds;
		// with no scan configs the metadata context is initialized with an empty map.
		for (AeolusConfig.ScanConfig scf : scanConfigs) {

			/** 数据库基础元数据扫描器 **/
			dbmScanner = DBMetadataScannerFactory.getDBMetadataScanner(scf.getDialect());

			/** 数据库基础元数据扫描 **/
			tables = dbmScanner.scanMetadata(MybatisSqlSessionContext.openSqlSession(scf.getId()), scf);

			/** 数据库基础元数据二次加工，以及基础SQL构造 **/
			SQLContext.buildSql(MybatisSqlSessionContext.openSqlSession(scf.getId()), scf, tables);

			/** 放入结果元数据集合 **/
			dataSourceMetadatas.put(scf.getId(), tables);
		}

		/** 初始化基础元数据上下文 **/
		DBMetadataContext.init(dataSourceMetadatas);
	}

	/**
	 * spring mybatis 启动<br>
	 * <p>
	 * 参数<br>
	 * <li>configuration Mybatis配置文件内容</li>
	 * <li>aeolusConfig Aeolus配置</li>
	 * </p>
	 * @throws Exception 
	 */
	public static void startMybatis(String configuration, AeolusConfig aeolusConfig) throws Exception {
		/** 初始化Mybatis环境线程Session上下文 **/
		MybatisSqlSessionContext.init(configuration, aeolusConfig);
		
		// Unlike the overload taking two Strings, configuration here is the MyBatis XML content
		// itself, not a path, and it is handed to the context as text.
		Collection<AeolusConfig.ScanConfig> scanConfigs = aeolusConfig.getScanConfigs();

		DBMetadataScanner dbmScanner = null;

		List<Table> tables = null;

		Map<String, List<Table>> dataSourceMetadatas = new HashMap<String, List<Table>>();

		// Same loop as the URL form, except that addDynamicSql takes the place of buildSql as the
		// SQL step, and it is given no tables.
		for(AeolusConfig.ScanConfig scf : scanConfigs){
			
			/** 数据库基础元数据扫描器 **/
			dbmScanner = DBMetadataScannerFactory.getDBMetadataScanner(scf.getDialect());

			/** 数据库基础元数据扫描 **/
			tables = dbmScanner.scanMetadata(MybatisSqlSessionContext.openSqlSession(scf.getId()), scf);

			/** 添加动态SQL **/
			SQLContext.addDynamicSql(MybatisSqlSessionContext.openSqlSession(scf.getId()), scf);

			/** 放入结果元数据集合 **/
			dataSourceMetadatas.put(scf.getId(), tables);
		}
		
		/** 初始化基础元数据上下文 **/
		DBMetadataContext.init(dataSourceMetadatas);
	}
	
	/**
	 * spring mybatis 启动<br>
	 * <p>
	 * 参数<br>
	 * <li>mybatisConfig Mybatis配置文件</li>
	 * <li>aeolusConfig  Aeolus配置文件</li>
	 * </p>
	 * 
	 * @throws Exception 
	 */
	@Deprecated
	public static void startMybatis(File mybatisConfig, File aeolusConfig) throws Exception {
		// getPath yields two Strings, so this call resolves to the path overload below, not to the
		// overload that takes configuration content.
		startMybatis(mybatisConfig.getPath(), aeolusConfig.getPath());
	}
	
	/**
	 * spring mybatis 启动<br>
	 * <p>
	 * 参数<br>
	 * <li>mybatisConfigPath Mybatis配置文件路径</li>
	 * <li>aeolusConfigPath  Aeolus配置文件路径</li>
	 * </p>
	 * 
	 * @throws Exception
	 */
	@Deprecated
	public static void startMybatis(String mybatisConfigPath, String aeolusConfigPath) throws Exception {

		// Both paths are turned into URLs through ResourceUtils before the Aeolus file is parsed
		// into an AeolusConfig.
		URL mybatisConfigUrl = ResourceUtils.getURL(mybatisConfigPath);
		URL aeolusConfigUrl = ResourceUtils.getURL(aeolusConfigPath);

		AeolusConfig aeolusConfigValue = AeolusConfigFactory.build(aeolusConfigUrl);
		// Hands off to the URL form, which opens and reads the MyBatis file itself rather than
		// receiving its content.
		startMybatis(mybatisConfigUrl, aeolusConfigValue);
	}

}
