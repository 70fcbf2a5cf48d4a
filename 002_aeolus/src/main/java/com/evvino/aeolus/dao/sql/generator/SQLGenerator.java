package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.metadata.Column;

import java.util.List;
import java.util.UUID;

/**
 * 基础sql构建器，定义了基本的sql构建规则接口
 * 如果有生成特殊的sql需求，请尝试继承后覆盖对应的方法
 *
 */
public interface SQLGenerator {
	
	static final String NULL_VALUE_STRING="A$NVL";
	final static String SQL_ORDER_KEY="ORDER_KEY_"+UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
	final static String SQL_SORT_KEY="SORT_KEY_"+UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
	public final static String SQL_CONDITION_KEY="SQL_CONDITION_"+UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");

	/**
	 * 构建插入DB的sql
	 * @return
	 */
	String generateInsertSql(String tableName,List<Column> columns);
	
	/**
	 * 构建更新DB的sql
	 * @param tableName 表名称
	 * @param columns 所有列
	 * @param primaryKeys 主键列
	 * @return
	 */
	String generateUpdateSql(String tableName,List<Column> columns,List<Column> primaryKeys);
	
	String generateDeleteSql(String tableName,List<Column> columns,List<Column> primaryKeys);
	
	/**
	 * 构建分页查询的总数sql
	 * @param tableName 表名称
	 * @param columns 要分页查询的列
	 * @return 查询总数的sql
	 */
	public String generateSelectPageCountSql(String tableName,List<Column> columns);
	
	/**
	 * 构建分页查询数据的sql
	 * @param tableName 表名称
	 * @param columns 要分页查询的列
	 * @return 带分页条件的sql
	 */
	public String generateSelectPageListSql(String tableName,List<Column> columns);
	
	/**
	 * 根据指定的主键构建select one的sql
	 * @param tableName 表名称
	 * @param columns 要查询的字段集合
	 * @param primaryKeys 主键集合
	 * @return
	 */
	String generateSelectOneByPrimaryKeys(String tableName,List<Column> columns,List<Column> primaryKeys);
	
	/**
	 * 构建查询某个表所有属性数据的条件SQL结构，参数的名字与属性的名字对应
	 * @param tableName 表名称
	 * @param columns 所有列
	 * @return 查询实体的集合的sql
	 */
	public String generateSelectListSql(String tableName,List<Column> columns);
	
	/**
	 * 自定义查询语句分页方法
	 * @param sql
	 * @return
	 */
	public String generateSelectPageCountSql(String sql);
	
	/**
	 * 自定义查询语句分页方法
	 * @param sql
	 * @return
	 */
	public String generateSelectPageListSql(String sql);
	
	/**
	 * 查询前n条数据：匹配单表多对象
	 * @param tableName
	 * @param columns
	 * @return
	 */
	public String generateSelectTopSql(String tableName,List<Column> columns);
	
	/**
	 * 查询前n条数据：自定义查询
	 * @param sql
	 * @return
	 */
	public String generateSelectTopSql(String sql);
	
}
