/*
 * Turns a MyBatis mapped statement into SQL text with #{name} placeholders instead of ?.
 * getBoundSql evaluates the statement's dynamic SQL against the condition and copies any generated
 * parameters back into the condition. restoreParams then puts a named placeholder back for each
 * parameter mapping, in order. getSmartCountSql does the same on the row-count form of the SQL, so
 * the count and the data query share one condition.
 */
package com.evvino.aeolus.ext.util;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.util.SqlParserUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.session.SqlSession;

/**
 * 从Mybatis映射文件中取出语句的SQL(参数保留为#{name}形式)
 */
public abstract class SQLHandler {

	/**
	 * 获取映射语句按条件解析后的SQL,参数占位符还原为#{name}
	 * @param session SQL会话
	 * @param id 映射语句ID
	 * @param condition 条件,动态标签(bind/foreach)生成的参数会放入其中
	 * @return SQL
	 */
	public static String getNamespaceSql(SqlSession session, String id, Record<String, Object> condition) {
		BoundSql boundSql = getBoundSql(session, id, condition);
		return restoreParams(boundSql, boundSql.getSql());
	}

	/**
	 * 获取映射语句按条件解析后的统计行数SQL,参数占位符还原为#{name}
	 * @param session SQL会话
	 * @param id 映射语句ID
	 * @param condition 条件
	 * @return 统计行数SQL
	 */
	public static String getSmartCountSql(SqlSession session, String id, Record<String, Object> condition) {
		BoundSql boundSql = getBoundSql(session, id, condition);
		// The count SQL must keep the placeholders in their original order, or restoreParams will
		// label them wrongly.
		return restoreParams(boundSql, SqlParserUtil.getSmartCountSql(boundSql.getSql()));
	}

	private static BoundSql getBoundSql(SqlSession session, String id, Record<String, Object> condition) {
		MappedStatement ms = session.getConfiguration().getMappedStatement(id);
		BoundSql boundSql = ms.getBoundSql(condition);
		// This must follow ms.getBoundSql, because bind and foreach parameters exist only after
		// the dynamic SQL has been evaluated.
		putAdditionalParameters(boundSql, condition);
		return boundSql;
	}

	/**
	 * 把动态标签(bind/foreach)生成的参数放入条件,使还原为#{name}的SQL能取到这些参数
	 * @param boundSql 解析后的SQL
	 * @param condition 条件,为null时不处理
	 */
	public static void putAdditionalParameters(BoundSql boundSql, Record<String, Object> condition) {
		if (null != condition) {
			for (ParameterMapping parameterMapping : boundSql.getParameterMappings()) {
				// PropertyTokenizer keeps the first path segment, e.g. item.name yields item, so
				// the whole generated object is copied.
				String propertyName = new PropertyTokenizer(parameterMapping.getProperty()).getName();
				if (boundSql.hasAdditionalParameter(propertyName)) {
					condition.put(propertyName, boundSql.getAdditionalParameter(propertyName));
				}
			}
		}
	}

	private static String restoreParams(BoundSql boundSql, String sql) {
		List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
		if (null != parameterMappings) {
			for (ParameterMapping parameterMapping : parameterMappings) {
				// Replaces one ? per mapping, from the left, relying on the mappings being in the
				// same order as the placeholders. Example: where a = ? and b = ? with mappings a,
				// b becomes where a = #{a} and b = #{b}.
				sql = StringUtils.replace(sql, "?", "#{" + parameterMapping.getProperty() + "}", 1);
			}
		}
		return sql;
	}
}
