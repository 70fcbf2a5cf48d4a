/*
 * Reads tables, views, columns and primary keys through JDBC DatabaseMetaData. scanMetadata first
 * lists matching tables with getTables. It then fills each table with scanTableColumns, which
 * resolves the stored table name, fetches key names through the overridable getTablePrimaryKeys,
 * and sorts the columns. The SqlSession overload wraps this, turns failures into a null result,
 * and commits and closes the session.
 */
package com.evvino.aeolus.ext.metadata.scanner;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源元数据扫描器
 */
public class DefaultDBMetadataScanner implements DBMetadataScanner {

	private static Logger logger = LoggerFactory.getLogger(DefaultDBMetadataScanner.class);
	
	/**
	 * Orders primary-key columns first, then NOT NULL columns, then the rest, each group by
	 * ordinal position. Example: ID (1, key), NAME (2, nullable), CODE (3, not null) sorts to ID,
	 * CODE, NAME.
	 */
	protected static class ColumnComparator implements Comparator<Column> {

        /**
         * Equal positions never compare as equal: they fall through to the else branch and return
         * 1.
         */
        public int compare(Column c1, Column c2) {
        	//都是主键,主键顺序优先
        	if(c1.isKey() && c2.isKey()) {
        		if(c1.getIndex() < c2.getIndex()) {
        			return -1;
        		}else {
        			return 1;
        		}
        	}
        	
        	//c1主键优先级高,排列在前面
        	if(c1.isKey() && !c2.isKey()) {
        		return -1;
        	}
        	
        	//c2主键优先级高,排列在前面
        	if(!c1.isKey() && c2.isKey()) {
        		return 1;
        	}
        	
        	//都是非空字段,非空字段顺序优先
        	if(c1.isNotNull() && c2.isNotNull()) {
        		if(c1.getIndex() < c2.getIndex()) {
        			return -1;
        		}else {
        			return 1;
        		}
        	}
        	
        	//c1非空优先级高,排列在前面
        	if(c1.isNotNull() && !c2.isNotNull()) {
        		return -1;
        	}
        	
        	//c2非空优先级高,排列在前面
        	if(!c1.isNotNull() && c2.isNotNull()) {
        		return 1;
        	}
        	
        	//都是普通字段,按字段顺序排列
    		if(c1.getIndex() < c2.getIndex()) {
    			return -1;
    		}else {
    			return 1;
    		}
        }
    }

	@Override
	public List<Table> scanMetadata(Connection connection, AeolusConfig.ScanConfig scanConfig) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage(
				(new StringBuilder("开始扫描数据源[")).append(scanConfig.getId()).append("]中的元数据信息!").toString(), scanConfig));
		String[] tableNamePrefixs = scanConfig.getTableNamePrefixs();
		String schemaPattern = scanConfig.getSchemaPattern();
		if (!StringUtils.isEmpty(schemaPattern)) {
			// The schema is upper-cased before use, so it matches only databases that report
			// schema names in upper case.
			schemaPattern = StringUtils.upperCase(schemaPattern);
		}

		if (ArrayUtils.isEmpty(tableNamePrefixs)) {
			// With no prefixes configured, the single pattern "%" lists every table and view in
			// the schema.
			tableNamePrefixs = new String[]{"%"};
		}
		List<Table> tables = null;
		try {
			DatabaseMetaData dbMetaData = connection.getMetaData();
			tables = getTables(dbMetaData, schemaPattern, tableNamePrefixs);
			for (Table t : tables) {
				scanTableColumns(dbMetaData, schemaPattern, t);
			}
		} catch (SQLException e) {
			logger.error(LogFormatUtils
					.formatFrameMessage((new StringBuilder("扫描数据源[")).append(scanConfig.getId()).append("]中的元数据信息发生异常!").toString(), tables), e);
			throw new AeolusException("0033", ErrorCodeUtils.formatErroDescByErrorCode("0033", scanConfig.getId()), e);
		}
		logger.info(LogFormatUtils
				.formatFrameMessage(new StringBuilder("数据源[").append(scanConfig.getId()).append("]元数据信息扫描结束!").append("共扫描了[").append(tables.size())
						.append("]张表和视图!").toString()));
		logger.debug(LogFormatUtils.formatFrameMessage("表信息", tables));
		return tables;
	}

	/**
	 * 获得所有表的基础信息
	 * @param dbMetaData 数据源描述信息
	 * @param schemaPattern 二级模式
	 * @param tableNamePrefixs 需要扫描的表名前缀
	 * @return
	 * @throws SQLException SQLException
	 */
	protected List<Table> getTables(DatabaseMetaData dbMetaData, String schemaPattern, String... tableNamePrefixs)
			throws SQLException {
		ResultSet resultSet = null;
		List<Table> tables = new LinkedList<Table>();
		Table table = null;
		// Each entry is passed unchanged as a JDBC name pattern, so "%" and "_" in it act as
		// wildcards. Tables matched by several entries are collected more than once until distinct
		// runs.
		for (String tableNamePrefix : tableNamePrefixs) {
			if (StringUtils.isEmpty(tableNamePrefix)) {
				tableNamePrefix = "%";
			}
			try {
				resultSet = dbMetaData.getTables(null, schemaPattern, tableNamePrefix, DEFAULT_SCAN_TABLE_TYPES);
				while (resultSet.next()) {
					table = new Table();
					// Names are stored upper-cased. scanTableColumns therefore has to look up the
					// real stored name before querying columns.
					table.setTableName(StringUtils.upperCase(resultSet.getString("TABLE_NAME")));
					table.setTableRemarks(resultSet.getString("REMARKS"));
					table.setTableType(resultSet.getString("TABLE_TYPE"));
					tables.add(table);
				}
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
			}
		}
		// Duplicates are removed through Table's equals and hashCode. The resulting order follows
		// the HashSet, not the JDBC order.
		return distinct(tables);
	}
	

	/**
	 * 扫描表的列信息
	 * @param dbMetaData 数据源描述信息
	 * @param schemaPattern 二级模式
	 * @param table 需要扫描的表
	 * @return
	 * @throws SQLException SQLException
	 */
	protected Table scanTableColumns(DatabaseMetaData dbMetaData, String schemaPattern, Table table)
			throws SQLException {
		ResultSet resultSet = null;
		Column column = null;
		String columnName = null;
		List<Column> columns = new LinkedList<Column>();
		List<Column> pks = new LinkedList<Column>();
		// Column and key lookups use the name as stored, because databases with case-sensitive
		// names would find nothing under the upper-cased form.
		String lookupName = resolveTableName(dbMetaData, schemaPattern, table.getTableName());
		List<String> pkns = getTablePrimaryKeys(dbMetaData, schemaPattern, lookupName);
		try {
			resultSet = dbMetaData.getColumns(null, schemaPattern, lookupName, null);
			while (resultSet.next()) {
				column = new Column();
				// Every column takes the application encoding from the default Aeolus context, so
				// that context must exist before scanning.
				column.setEncoding(AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding());
				column.setTableName(table.getTableName());
				columnName = StringUtils.upperCase(resultSet.getString("COLUMN_NAME"));
				column.setName(columnName);
				column.setSqlType(resultSet.getInt("DATA_TYPE"));
				// Only an explicit "NO" marks a column NOT NULL. An empty string, meaning unknown,
				// is treated as nullable.
				column.setNotNull(StringUtils.equals("NO", resultSet.getString("IS_NULLABLE")));
				column.setSize(resultSet.getInt("COLUMN_SIZE"));
				column.setTypeName(resultSet.getString("TYPE_NAME"));
				column.setIndex(resultSet.getInt("ORDINAL_POSITION"));
				column.setComment(resultSet.getString("REMARKS"));
				columns.add(column);
				// Both sides are upper-cased, so key names match column names whatever case the
				// driver reports.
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
		// 字段按照主键,非空,普通字段的顺序排列
		Collections.sort(columns, new ColumnComparator());
		// The key list is sorted too, so its first element is the key column with the lowest
		// ordinal position.
		Collections.sort(pks, new ColumnComparator());
		table.setColumns(columns);
		table.setPrimaryKeys(pks);
		return table;
	}

	/**
	 * 获得表的主键
	 * @param dbMetaData 数据源描述
	 * @param schemaPattern 二级模式
	 * @param tableName 表名
	 * @return 主键名称
	 * @throws SQLException
	 */
	protected List<String> getTablePrimaryKeys(DatabaseMetaData dbMetaData, String schemaPattern, String tableName)
			throws SQLException {
		ResultSet rs = null;
		List<String> pkcs = new LinkedList<String>();
		try {
			// Subclasses override this when a driver cannot report keys. The caller uses the
			// returned names only for a contains check, so their order does not matter.
			rs = dbMetaData.getPrimaryKeys(null, schemaPattern, tableName);
			String columnName = null;
			while (rs.next()) {
				columnName = rs.getString("COLUMN_NAME");
				columnName = StringUtils.upperCase(columnName);
				pkcs.add(columnName);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return distinct(pkcs);
	}

	/**
	 * Returns the table name as the database stores it, matching the upper-cased name; the given
	 * name if none matches.
	 */
	private String resolveTableName(DatabaseMetaData dbMetaData, String schemaPattern, String tableName)
			throws SQLException {
		// First tries the exact upper-cased name as the pattern, which works where stored names
		// are upper case. It then lists every table and compares names case-insensitively.
		// Example: stored "user_info" is missed by the pattern "USER_INFO" on a case-sensitive
		// database and found on the "%" pass.
		for (String pattern : new String[]{tableName, "%"}) {
			ResultSet rs = dbMetaData.getTables(null, schemaPattern, pattern, DEFAULT_SCAN_TABLE_TYPES);
			try {
				while (rs.next()) {
					String name = rs.getString("TABLE_NAME");
					if (StringUtils.equals(StringUtils.upperCase(name), tableName)) {
						return name;
					}
				}
			} finally {
				rs.close();
			}
		}
		// With no match, the upper-cased name is used as is.
		return tableName;
	}

	/**
	 * Works in place: the given list is cleared and refilled from a HashSet, so the caller's list
	 * loses its order and the same instance is returned. A null or empty list comes back
	 * untouched.
	 */
	protected <T> List<T> distinct(List<T> input) {
		if (input == null || input.isEmpty()) {
			return input;
		}
		Set<T> set = new HashSet<T>();
		set.addAll(input);
		input.clear();
		input.addAll(set);
		return input;
	}

	@Override
	public List<Table> scanMetadata(SqlSession session, AeolusConfig.ScanConfig scanConfig) {
		try {
			Connection connection = session.getConnection();
			return scanMetadata(connection, scanConfig);
		} catch (Exception e) {
			logger.error(LogFormatUtils.formatFrameMessage(
					(new StringBuilder("数据源[")).append(scanConfig.getId()).append("]元数据信息扫描失败,系统将无法对该数据源使用持久层自动SQL功能!").toString()), e);
			return null;
		} finally {
			// The session is committed and closed on every path, so the caller cannot reuse it
			// after a scan.
			session.commit();
			session.close();
		}
	}
}
