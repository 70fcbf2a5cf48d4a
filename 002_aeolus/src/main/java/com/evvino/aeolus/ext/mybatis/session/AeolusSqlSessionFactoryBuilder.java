/*
 * Builds MyBatis SqlSessionFactory instances from configuration XML held in a string. It adds only
 * a String overload to the inherited builder.
 */
package com.evvino.aeolus.ext.mybatis.session;

import com.evvino.aeolus.config.AeolusConfig;

import java.io.StringReader;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * 根据Aeolus配置生成的Mybatis配置内容构建SqlSessionFactory
 */
public class AeolusSqlSessionFactoryBuilder extends SqlSessionFactoryBuilder {

	/**
	 * Mybatis配置内容已由Aeolus配置生成,构建时不再读取Aeolus配置
	 * @param config Aeolus配置
	 */
	public AeolusSqlSessionFactoryBuilder(AeolusConfig config) {
	}

	/**
	 * 根据Mybatis配置文件内容构建指定环境(数据源ID)的SqlSessionFactory
	 * @param xml Mybatis配置文件内容
	 * @param environment 环境ID
	 * @return SqlSessionFactory
	 */
	public SqlSessionFactory build(String xml, String environment) {
		// Wraps the text in a reader and uses the inherited parse, which selects the environment
		// with the given ID.
		return build(new StringReader(xml), environment);
	}
}
