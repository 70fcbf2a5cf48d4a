/*
 * Maps each Dialect to a generator class; five built-in entries are filled in at class load, and
 * addSQLGenerator can add more. getSQLGenerator creates a new instance on every call through the
 * class's no-argument constructor.
 */
package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.ValidateException;

import java.util.HashMap;
import java.util.Map;

public class SQLGeneratorFactory {
	
	/**
	 * 持有各种方言特定的sql生成器的类对象，
	 */
	private static final Map<Dialect,Class<? extends SQLGenerator>> GENERATOR_LIST=new HashMap<Dialect,Class<? extends SQLGenerator>>();
	
	static{
		//注册方言对应的特定sql生成器，一般为子类继承自基本SQLGenerator后，对一些特定的sql语句进行优化
		GENERATOR_LIST.put(Dialect.MYSQL, MySqlSQLGenerator.class);
		GENERATOR_LIST.put(Dialect.ORACLE, OracleSQLGenerator.class);
		GENERATOR_LIST.put(Dialect.SQL_SERVER, SqlServerSQLGenerator.class);
		GENERATOR_LIST.put(Dialect.H2, H2SQLGenerator.class);
		GENERATOR_LIST.put(Dialect.Access, AccessSQLGenerator.class);
	}

	/**
	 * 注册新的sql生成器，一般为扩展方言时使用
	 * @param dialect
	 * @param sgcls
	 */
	public static void addSQLGenerator(Dialect dialect,Class<? extends SQLGenerator> sgcls){
		// A later call for the same dialect replaces the earlier class, including a built-in one.
		GENERATOR_LIST.put(dialect, sgcls);
	}

	public static SQLGenerator getSQLGenerator(Dialect dialect) throws ValidateException{
		Class<? extends SQLGenerator> clazz=GENERATOR_LIST.get(dialect);
		if(clazz!=null){
			try{
				return clazz.newInstance();
			}catch(Exception e){
				// Any failure to instantiate, such as a missing accessible no-argument
				// constructor, becomes a ValidateException with code 0032.
				throw new ValidateException("0032");
			}
		}
		throw new ValidateException("未找到方言"+dialect.getName()+"对应的SQL生成器!");
	}
}
