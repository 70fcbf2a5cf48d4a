package com.evvino.aeolus.database.dialect;

import java.util.List;

public interface Dialect {
	
	/**
	 * 数据库名称
	 * @return
	 */
	String name();
	/**
	 * 驱动
	 * @return
	 */
	String driver();
	/**
	 * 是否支持分页
	 * @return
	 */
	boolean supportsLimit();
	/**
	 * 获取分页语句
	 * @param sql
	 * @param offset 起始索引
	 * @param limit 每页显示数量
	 * @return
	 */
	String getLimitString(String sql, int offset, int limit);

	/**
	 * 获取自定义数据类型
	 * @param datatypeDefine
	 * @return
	 */
	String getDatatype(DDLDataType datatypeDefine);
	
	/**
	 * 创建表SQL
	 * @param tablename
	 * @param tableComment
	 * @param fields
	 * @return
	 */
	String createTableSQL(String tablename, String tableComment, List<DDLField> fields);
	
	/**
	 * 增加字段SQL
	 * @param tablename
	 * @param field
	 * @return
	 */
	String alterTableAddColumnSQL(String tablename, DDLField field);
	
	/**
	 * 修改字段SQL
	 * @param tablename
	 * @param field
	 * @return
	 */
	String alterTableEditColumnSQL(String tablename, DDLField field);
}
