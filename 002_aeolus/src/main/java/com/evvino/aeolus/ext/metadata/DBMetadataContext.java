/*
 * Keeps a static, process-wide lookup of scanned table metadata. Entries are keyed by data source
 * id plus table name. init fills the map, and the other static methods read it. Each reader throws
 * ValidateException with a numbered error code when a table or its primary keys are missing. Every
 * reader except getTableMetadata falls back to the default scan id when dbid is null.
 */
package com.evvino.aeolus.ext.metadata;

import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据源元数据信息的存储上下文
 */
public class DBMetadataContext {

	/**
	 * Keys are built by getKey. Lookups are case-sensitive, so callers must pass table names in
	 * the same case as the Table objects given to init.
	 */
	private static final Map<String, Table> DBID_TABLE_MAPPING = new HashMap<String, Table>();
	
	private static String getKey(String dbid, String tableName) {
		// String.valueOf turns a null dbid into "null". For example, dbid "main" and table "USER"
		// give "main.USER".
		return (new StringBuilder(String.valueOf(dbid))).append(".").append(tableName).toString();
	}

	/**
	 * Unlike the methods below, this one does not replace a null dbid with the default id, so a
	 * null dbid looks up "null.<table>".
	 */
	public static Table getTableMetadata(String dbid, String tableName) throws ValidateException {
		String key = getKey(dbid, tableName);
		Table table = DBID_TABLE_MAPPING.get(key);
		if(table == null) {
			throw new ValidateException("0035", ErrorCodeUtils.formatErroDescByErrorCode("0035", dbid));
		}
		return table;
	}

	/**
	 * The map is never cleared. Calling init again adds to it, and a table with a key already
	 * present replaces the earlier entry. A null or empty map, or an empty list for one dbid, adds
	 * nothing.
	 */
	public static void init(Map<String, List<Table>> tables) {
		if (CollectionUtils.isEmpty(tables)) {
			return;
		}
		Set<String> dbids = tables.keySet();
		String key = null;
		List<Table> tbs = null;
		for (String dbid : dbids) {
			tbs = tables.get(dbid);
			if (CollectionUtils.isEmpty(tbs)) {
				continue;
			}
			for (Table t : tbs) {
				key = getKey(dbid, t.getTableName());
				DBID_TABLE_MAPPING.put(key, t);
			}
		}
	}
	
	public static List<Column> getTableColumns(String dbid, String tableName) throws ValidateException {
		if(dbid == null) {
			dbid = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID();
		}
		String key = getKey(dbid, tableName);
		Table table = DBID_TABLE_MAPPING.get(key);
		if(table == null) {
			throw new ValidateException("0035", ErrorCodeUtils.formatErroDescByErrorCode("0035", dbid));
		}
		return table.getColumns();
	}
	
	public static void containsTable(String dbid, String tableName) throws ValidateException {
		if(dbid == null) {
			dbid = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID();
		}
		String key = getKey(dbid, tableName);
		if(DBID_TABLE_MAPPING.containsKey(key)){ 
			return;
		}else {
			// Code 0036 reports a missing table. The methods that need the Table itself report
			// 0035 with the dbid alone.
			throw new ValidateException("0036", ErrorCodeUtils.formatErroDescByErrorCode("0036", dbid, tableName));
		}
	}
	
	public static void hasPrimaryKeys(String dbid, String tableName) throws ValidateException {
		if(dbid == null) {
			dbid = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID();
		}
		String key = getKey(dbid, tableName);
		Table table = DBID_TABLE_MAPPING.get(key);
		if(table == null) {
			throw new ValidateException("0035", ErrorCodeUtils.formatErroDescByErrorCode("0035", dbid));
		}
		// A table present in the map but with an empty key list fails with 0037.
		if(CollectionUtils.isEmpty(table.getPrimaryKeys())){
			throw new ValidateException("0037", ErrorCodeUtils.formatErroDescByErrorCode("0037", dbid, tableName));
		}
	}
	
	public static List<Column> getTablePrimaryKeys(String dbid, String tableName) throws ValidateException {
		if(dbid == null) {
			dbid = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getDefaultScanID();
		}
		String key = getKey(dbid, tableName);
		Table table = DBID_TABLE_MAPPING.get(key);
		if(table == null) {
			throw new ValidateException("0035", ErrorCodeUtils.formatErroDescByErrorCode("0035", dbid));
		}
		List<Column> pks = table.getPrimaryKeys();
		if(CollectionUtils.isEmpty(pks)){
			throw new ValidateException("0037", ErrorCodeUtils.formatErroDescByErrorCode("0037", dbid, tableName));
		}
		return pks;
	}
	
	/**
	 * get(0) cannot fail here, because getTablePrimaryKeys already threw for an empty key list.
	 */
	public static String getFirstPrimaryKeyName(String dbid, String tableName) throws ValidateException {
		List<Column> pks = getTablePrimaryKeys(dbid, tableName);
		return pks.get(0).getName();
	}

}
