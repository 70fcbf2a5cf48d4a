/*
 * Registers MappedStatements built at runtime from raw SQL text into a MyBatis Configuration, with
 * one method for insert, update or delete commands and one for selects. Each method first rejects
 * an id already known to the configuration. It then has the default scripting language driver turn
 * the SQL into an SqlSource, attaches a single result map with no mappings, and adds the statement
 * so it can later be run by that id.
 */
package com.evvino.aeolus.ext.util;

import com.evvino.aeolus.exception.AeolusException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;

/**
 * MappedStatement工具类
 * @ClassName MappedStatementUtils
 */
public abstract class MappedStatementUtils {

	
	/**
	 * 新增数据库update/insert/delete操作SQL的executor
	 * @Title addUpdateMappedStatement
	 * @param configuration
	 * @param sqlID
	 * @param sql
	 * @param parameterType
	 * @param sqlCommandType
	 * @throws AeolusException
	 */
	public static void addUpdateMappedStatement(Configuration configuration, String sqlID, String sql, Class<?> parameterType, SqlCommandType sqlCommandType) throws AeolusException{
		//验证sql_id
		validateSqlID(configuration, sqlID);
		//构建SqlSource
		LanguageDriver languageDriver = configuration.getDefaultScriptingLanguageInstance();		
		// The parameter type lets the driver resolve property placeholders in the SQL against that
		// class.
		SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, parameterType);
		//构建ResultMap
		List<ResultMap> rms = new LinkedList<ResultMap>();
		// The result map has no column mappings and uses int as its type, the row count such
		// commands report.
		rms.add(new ResultMap.Builder(configuration, "defaultResultMap", int.class, new ArrayList<>(0)).build());
		//构建MappedStatement
		 MappedStatement ms = new MappedStatement.Builder(configuration, sqlID, sqlSource, sqlCommandType).resultMaps(rms).build();
		 configuration.addMappedStatement(ms);
	}
	
	/**
	 * 新增数据库select查询SQL的executor
	 * @Title addSelectMappedStatement
	 * @param configuration
	 * @param sqlID
	 * @param sql
	 * @param parameterType
	 * @param resultType
	 * @throws AeolusException 
	 */
	public static void addSelectMappedStatement(Configuration configuration, String sqlID, String sql, Class<?> parameterType, Class<?> resultType) throws AeolusException{
		//验证sql_id
		validateSqlID(configuration, sqlID);
		//构建SqlSource
		LanguageDriver languageDriver = configuration.getDefaultScriptingLanguageInstance();		
		SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, parameterType);
		//构建ResultMap
		List<ResultMap> rms = new LinkedList<ResultMap>();
		// With no explicit mappings, columns are filled into resultType through MyBatis
		// auto-mapping.
		rms.add(new ResultMap.Builder(configuration, "defaultResultMap", resultType, new ArrayList<>(0)).build());
		//构建MappedStatement
		 MappedStatement ms = new MappedStatement.Builder(configuration, sqlID, sqlSource, SqlCommandType.SELECT).resultMaps(rms).build();
		 configuration.addMappedStatement(ms);
	}
	
	//验证sql_id
	private static void validateSqlID(Configuration configuration, String sqlID) throws AeolusException{
		//sql_id已存在时抛出异常
		if(configuration.hasStatement(sqlID, false)){
			// Duplicate ids fail here before anything is built, so an existing statement is never
			// replaced; the false argument skips building pending incomplete statements during the
			// check.
			throw new AeolusException("0021");
		}
	}
}
