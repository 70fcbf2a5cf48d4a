/*
 * Wraps a Druid DruidDataSource as a MyBatis data source factory. The pool is built in the
 * constructor, setProperties applies the configured properties to it through AttributesUtils, and
 * getDataSource returns that same instance every time.
 */
package com.evvino.aeolus.ext.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.evvino.aeolus.util.AttributesUtils;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;

/**
 * 封装DataSource创建代码,简化数据源配置项的书写
 */
public class DruidDataSourceFactory extends UnpooledDataSourceFactory {

	private DataSource dataSource = null;

	public DruidDataSourceFactory() {
		this.dataSource = new DruidDataSource();
	}

	@Override
	public void setProperties(Properties properties) {
		try {
			AttributesUtils.setAttributes(dataSource, properties);
		} catch (Exception e) {
			// The overridden method declares no checked exceptions, so any failure while applying
			// a property is rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

}
