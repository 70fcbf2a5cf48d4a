/*
 * Builds MyBatis dynamic-SQL text for Oracle queries, overriding the query methods of
 * SingleTableSQLGenerator. The table-based methods list the given columns and append a `<trim>`
 * WHERE block from generateSelectListCondition or generatePageCondition. They then add an optional
 * ORDER BY driven by the SQL_SORT_KEY and SQL_ORDER_KEY parameters. Paging and top-N use Oracle
 * ROWNUM: the filtered, sorted rows sit in a subquery, and an outer level cuts the range given by
 * the start, end or rows parameters. The methods taking raw SQL wrap it as a derived table through
 * getSafeSql.
 */
package com.evvino.aeolus.dao.sql.generator;

import com.evvino.aeolus.dao.metadata.Column;

import java.util.List;

import org.apache.ibatis.jdbc.SQL;

public class OracleSQLGenerator extends SingleTableSQLGenerator {

	/**
	 * Counts the rows matching the same conditions as generateSelectPageListSql by sharing
	 * generatePageCondition and the T0 alias. The first column is the count target, so columns
	 * must not be empty, since List.get(0) throws on an empty list. COUNT of a column skips rows
	 * where that column is null.
	 */
	@Override
	public String generateSelectPageCountSql(String tableName, List<Column> columns) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT COUNT(");
		Column key=columns.get(0);
		sql.append(key.getName()).append(") FROM ").append(tableName).append(" T0 ").append(LINE_SEPARATOR);

		sql.append(generatePageCondition(columns));
		return sql.toString();
	}

	@Override
	public String generateSelectPageListSql(String tableName, List<Column> columns) {
		SQL select=new SQL();
		for(Column column:columns){
			select.SELECT(column.getName());
		}
		// select.toString() yields only the SELECT clause with the column names; FROM is added by
		// hand because the source is a nested ROWNUM query, not the table.
		StringBuilder sql=new StringBuilder(select.toString());
		// There are three levels: T0 filters and sorts the table, T1 numbers the sorted rows as
		// LINENUM, and the outer level keeps rows above start. Oracle assigns ROWNUM before ORDER
		// BY at the same level, so the sort must sit inside.
		sql.append(" FROM (SELECT ROWNUM AS LINENUM, T1.* ").append(LINE_SEPARATOR)
		.append(" FROM (SELECT T0.* FROM ").append(tableName).append(" T0 ");//分页的数据表加了T0前缀
		sql.append(LINE_SEPARATOR);
		sql.append(generatePageCondition(columns));
		sql.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\"> ORDER BY ${").append(SQL_SORT_KEY)
		.append("} ${").append(SQL_ORDER_KEY).append("} ").append("</if>")
		.append(LINE_SEPARATOR);
		// Example: start=20, end=30 keeps ROWNUM 1 to 30 in the middle level, then LINENUM 21 to
		// 30 outside, ten rows. The comparison signs are written as &lt; and &gt; because this
		// text also carries MyBatis XML tags.
		sql.append(" ) T1 ").append(LINE_SEPARATOR)
		.append(" WHERE ROWNUM &lt;= #{end})").append(LINE_SEPARATOR)
		.append(" WHERE LINENUM &gt; #{start}");
		// Repeats the optional ORDER BY on the outer query, so the returned page is sorted by the
		// same parameters.
		sql.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\"> ORDER BY ${").append(SQL_SORT_KEY)
				.append("} ${").append(SQL_ORDER_KEY).append("} ").append("</if>")
				.append(LINE_SEPARATOR);
		return sql.toString();
	}

	/**
	 * 根据各列拼接查询列表的条件语句
	 * 
	 * @param columns 所有列
	 * @return 条件语句
	 */
	private String generateSelectListCondition(List<Column> columns) {
		// 设置要执行的sql参数，sql结构和内容
		StringBuilder condition = new StringBuilder();
		// `<trim>` adds WHERE only when some fragment was emitted and strips a leading AND or OR,
		// so with no parameters set the query has no WHERE at all.
		condition.append("<trim prefix=\"WHERE\" prefixOverrides=\"AND |OR \">").append(LINE_SEPARATOR);
		
		// index marks the first column, whose fragments carry no leading AND; later columns always
		// prefix AND. Because the first column's fragment may be skipped at run time, trim's
		// prefixOverrides removes the stray AND that a later one then starts with.
		int index=0;
		for (Column column : columns) {
			if(index++==0){//第一条数据不用加AND
				// Each column gets fragments by kind, tested in this order: key columns match by
				// equality, string columns by substring LIKE, number columns by MIN_, MAX_ and
				// exact value, and date columns by START_ and ENT_ bounds. A column of none of
				// these kinds adds nothing, and a string key is matched exactly because the key
				// test comes first.
				if(column.isKey()){ // 当成键
					condition.append("<if test=\"").append(column.getName()).append("!=null\">").append(column.getName())
							.append('=').append(getColumnValueExpression(column)).append("</if>").append(LINE_SEPARATOR);
				}else if (column.isStringType()) {// 普通字段且是字符串类型
					// Skipped when the parameter is null or empty, so an empty string adds no
					// filter; Oracle's || builds the '%value%' pattern around the parameter
					// expression.
					condition.append("<if test=\"").append(column.getName()).append("!=null and ")
							.append(column.getName()).append("!=''\"><![CDATA[").append(column.getName())
							.append(" LIKE '%' || ").append(getColumnValueExpression(column))
							.append(" || '%'").append("]]></if>")
							.append(LINE_SEPARATOR);
				} else if (column.isNumberType()) {// 如果是数字类型
					// 生成begin
					condition.append("<if test=\"").append("MIN_").append(column.getName())
							.append("!=null\"><![CDATA[").append(column.getName()).append(">=")
							.append("#{MIN_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成end
					condition.append("<if test=\"").append("MAX_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName())
							.append("<=").append("#{MAX_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成普通
					condition.append("<if test=\"").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName())
							.append("=").append("#{").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				} else if (column.isDateType()) {// 如果是时间类型
					// Example for a date column D: with START_D and ENT_D both set this emits
					// D>=#{START_D} AND D<=#{ENT_D}, and either bound also works alone. CDATA
					// keeps >= and <= from being read as XML.
					condition.append("<if test=\"").append("START_").append(column.getName())
							.append("!=null\"><![CDATA[").append(column.getName()).append(">=")
							.append("#{START_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					condition.append("<if test=\"").append("ENT_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName())
							.append("<=").append("#{ENT_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				}
			}else{
				if(column.isKey()){ // 当成键
					condition.append("<if test=\"").append(column.getName()).append("!=null\">")
							.append(" AND ").append(column.getName()).append('=').append(getColumnValueExpression(column))
							.append("</if>").append(LINE_SEPARATOR);
				}else if (column.isStringType()) {// 普通字段且是字符串类型
					condition.append("<if test=\"").append(column.getName()).append("!=null and ")
							.append(column.getName()).append("!=''\"><![CDATA[")
							.append(" AND ").append(column.getName()).append(" LIKE '%' || ")
							.append(getColumnValueExpression(column))
							.append(" || '%'").append("]]></if>")
							.append(LINE_SEPARATOR);
				} else if (column.isNumberType()) {// 如果是数字类型
					// 生成begin
					condition.append("<if test=\"").append("MIN_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append(">=")
							.append("#{MIN_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成end
					condition.append("<if test=\"").append("MAX_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName())
							.append("<=").append("#{MAX_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成普通
					condition.append("<if test=\"").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName())
							.append("=").append("#{").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				} else if (column.isDateType()) {// 如果是时间类型
					condition.append("<if test=\"").append("START_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName()).append(">=")
							.append("#{START_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					condition.append("<if test=\"").append("ENT_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append(column.getName())
							.append("<=").append("#{ENT_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				}
			}
			
		}
		// When present, the SQL_CONDITION_KEY parameter is pasted as raw SQL with ${}, not bound,
		// after the column fragments. It must therefore carry its own leading AND or OR when other
		// conditions precede it.
		condition.append("<if test=\"").append(SQL_CONDITION_KEY).append("!=null\">")
				.append(" ${").append(SQL_CONDITION_KEY).append("} ").append("</if>")
				.append(LINE_SEPARATOR);
		condition.append("</trim>").append(LINE_SEPARATOR);
		return condition.toString();
	}

	/**
	 * 根据各列拼接分页查询的条件语句，列名带T0前缀
	 * 
	 * @param columns 所有列
	 * @return 条件语句
	 */
	private String generatePageCondition(List<Column> columns) {
		// 设置要执行的sql参数，sql结构和内容
		StringBuilder condition = new StringBuilder();
		// Has the same structure as generateSelectListCondition, but every column is qualified
		// with the T0 alias used by the paging, count and top queries.
		condition.append("<trim prefix=\"WHERE\" prefixOverrides=\"AND|OR\">").append(LINE_SEPARATOR);
		
		int index=0;
		for (Column column : columns) {
			if(index++ == 0){//第一条数据不用加AND
				if(column.isKey()){ // 当成键
					condition.append("<if test=\"").append(column.getName()).append("!=null\">").append("T0.")
							.append(column.getName()).append('=').append(getColumnValueExpression(column))
							.append("</if>").append(LINE_SEPARATOR);
				}else if (column.isStringType()) {// 普通字段且是字符串类型
					condition.append("<if test=\"").append(column.getName()).append("!=null and ")
							.append(column.getName()).append("!=''\"><![CDATA[").append("T0.").append(column.getName())
							.append(" LIKE '%' || ").append(getColumnValueExpression(column))
							.append(" || '%'").append("]]></if>")
							.append(LINE_SEPARATOR);
				} else if (column.isNumberType()) {// 如果是数字类型
					// 生成begin
					condition.append("<if test=\"").append("MIN_").append(column.getName())
							.append("!=null\"><![CDATA[").append("T0.").append(column.getName()).append(">=")
							.append("#{MIN_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成end
					condition.append("<if test=\"").append("MAX_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName())
							.append("<=").append("#{MAX_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成普通
					condition.append("<if test=\"").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName())
							.append("=").append("#{").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				} else if (column.isDateType()) {// 如果是时间类型
					condition.append("<if test=\"").append("START_").append(column.getName())
							.append("!=null\"><![CDATA[").append("T0.").append(column.getName()).append(">=")
							.append("#{START_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					condition.append("<if test=\"").append("ENT_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName())
							.append("<=").append("#{ENT_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				}
				
			}else{
				if(column.isKey()){ // 当成键
					condition.append("<if test=\"").append(column.getName()).append("!=null\">")
							.append(" AND ").append("T0.").append(column.getName()).append('=').append(getColumnValueExpression(column))
							.append("</if>").append(LINE_SEPARATOR);
				}else if (column.isStringType()) {// 普通字段且是字符串类型
					condition.append("<if test=\"").append(column.getName()).append("!=null and ")
							.append(column.getName()).append("!=''\"><![CDATA[")
							.append(" AND ").append("T0.").append(column.getName()).append(" LIKE '%' || ")
							.append(getColumnValueExpression(column))
							.append(" || '%'").append("]]></if>")
							.append(LINE_SEPARATOR);
				} else if (column.isNumberType()) {// 如果是数字类型
					// 生成begin
					condition.append("<if test=\"").append("MIN_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName()).append(">=")
							.append("#{MIN_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成end
					condition.append("<if test=\"").append("MAX_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName())
							.append("<=").append("#{MAX_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					// 生成普通
					condition.append("<if test=\"").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName())
							.append("=").append("#{").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				} else if (column.isDateType()) {// 如果是时间类型
					condition.append("<if test=\"").append("START_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName()).append(">=")
							.append("#{START_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
					condition.append("<if test=\"").append("ENT_").append(column.getName())
							.append("!=null\"><![CDATA[").append(" AND ").append("T0.").append(column.getName())
							.append("<=").append("#{ENT_").append(column.getName()).append('}')
							.append("]]></if>").append(LINE_SEPARATOR);
				}
			}
			
		}
		condition.append("<if test=\"").append(SQL_CONDITION_KEY).append("!=null\">")
				.append(" ${").append(SQL_CONDITION_KEY).append("} ").append("</if>")
				.append(LINE_SEPARATOR);
		condition.append("</trim>").append(LINE_SEPARATOR);
		return condition.toString();
	}

	/**
	 * Builds the plain filtered list: SELECT the columns FROM the table, the unqualified
	 * conditions of generateSelectListCondition and an optional ORDER BY, with no ROWNUM limit.
	 */
	@Override
	public String generateSelectListSql(String tableName, List<Column> columns) {
		SQL select = new SQL();
		// 设置要查询的字段
		for (Column column : columns) {
			select.SELECT(column.getName());
		}
		select.FROM(tableName);
		StringBuilder sql = new StringBuilder(select.toString());
		sql.append(LINE_SEPARATOR);
		sql.append(generateSelectListCondition(columns));
		// ${} inserts the sort column and direction as raw text; the clause is emitted only when
		// the sort parameter is set.
		sql.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\">")
				.append(" ORDER BY ${").append(SQL_SORT_KEY).append("} ${").append(SQL_ORDER_KEY).append("} ")
				.append("</if>").append(LINE_SEPARATOR);
		return sql.toString();
	}

	/**
	 * Counts the rows of any caller-written query by using it as a derived table aliased AEOLUS_0;
	 * COUNT(*) counts every row, nulls included.
	 */
	@Override
	public String generateSelectPageCountSql(String sql) {
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT COUNT(*) FROM ").append(getSafeSql(sql)).append("AEOLUS_0");
		return sb.toString();
	}
	
	/**
	 * Wraps the caller's query in parentheses, with LINE_SEPARATOR around each part, so it can
	 * stand as a derived table after FROM; the sql text goes in unchanged.
	 */
	private String getSafeSql(String sql){
		StringBuilder sb=new StringBuilder(String.valueOf(LINE_SEPARATOR));
		sb.append("( ").append(LINE_SEPARATOR).append(sql).append(LINE_SEPARATOR).append(" )").append(LINE_SEPARATOR);
		return sb.toString();
	}

	/**
	 * Pages a caller-written query: the middle level numbers its rows as LN and keeps ROWNUM <=
	 * #{end}, and the outer level keeps LN > #{start}. For example, start=0, end=10 returns the
	 * first ten rows. No ORDER BY is added, so any ordering must already be inside the given sql.
	 */
	@Override
	public String generateSelectPageListSql(String sql) {
		StringBuilder sqlFull=new StringBuilder();
		// AEOLUS_0.* also returns the LN column alongside the query's own columns.
		sqlFull.append("SELECT AEOLUS_0.* ").append("FROM")
		.append("(").append(LINE_SEPARATOR).append(" SELECT AEOLUS_1.*, ROWNUM LN ").append(LINE_SEPARATOR)
		.append(" FROM ").append(getSafeSql(sql)).append(" AEOLUS_1 ").append(LINE_SEPARATOR)
		.append(" WHERE ROWNUM <= #{end}").append(LINE_SEPARATOR)
		.append(") AEOLUS_0 ").append(LINE_SEPARATOR)
		.append(" WHERE LN > #{start}");
		return sqlFull.toString();
	}

	/**
	 * Top-N for one table: the filtered, optionally sorted T0 subquery is aliased T1, and the
	 * outer ROWNUM <= #{rows} keeps its first rows. For example, rows=5 returns five rows in sort
	 * order, or fewer if fewer match.
	 */
	@Override
	public String generateSelectTopSql(String tableName, List<Column> columns) {
		SQL select=new SQL();
		for(Column column:columns){
			select.SELECT(column.getName());
		}
		StringBuilder sql=new StringBuilder(select.toString());
		sql.append(" FROM (SELECT T0.* FROM ").append(tableName).append(" T0 ");
		sql.append(LINE_SEPARATOR);
		sql.append(generatePageCondition(columns));
		sql.append("<if test=\"").append(SQL_SORT_KEY).append("!=null\"> ORDER BY ${").append(SQL_SORT_KEY)
			.append("} ${").append(SQL_ORDER_KEY).append("} ").append("</if>")
			.append(LINE_SEPARATOR);
		sql.append(" ) T1 ").append(LINE_SEPARATOR)
			.append(" WHERE ROWNUM &lt;= #{rows}");
		return sql.toString();
	}

	/**
	 * Top-N for a caller-written query: it becomes derived table AEOLUS_0, and ROWNUM <= #{rows}
	 * keeps its first rows in whatever order the given sql produces.
	 */
	@Override
	public String generateSelectTopSql(String sql) {
		StringBuilder sqlFull=new StringBuilder();
		sqlFull.append("SELECT AEOLUS_0.* ").append("FROM")
			.append(getSafeSql(sql)).append(" AEOLUS_0 ").append(LINE_SEPARATOR)
			.append(" WHERE ROWNUM <= #{rows}");
		return sqlFull.toString();
	}

}
