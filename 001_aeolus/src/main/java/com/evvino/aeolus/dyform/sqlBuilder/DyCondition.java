package com.evvino.aeolus.dyform.sqlBuilder;

/**
 * Query-type keys, compared case-insensitively in where().
 */
public class DyCondition {
	public final static String noquery="noquery";
	public final static String fuzzyQuery="fuzzyQuery";  //模糊
	public final static String prefixQuery="prefixQuery";  //前缀
	public final static String suffixQuery="suffixQuery";  //后缀
	public final static String equal="equal";  //完全匹配
	public final static String noequal="noequal";  //不匹配  
	public final static String queryYear="queryYear";  //年
	public final static String queryYearMonth="queryYearMonth";  //年月
	public final static String date="date";  //日期范围
	public final static String numrange="numrange";  //数字范围
	public final static String numrangeEqual="numrangeEqual";  //数字范围  包含
	public final static String lessthan="lessthan";  //数字范围  小于
	public final static String lessthanEqual="lessthanEqual";  //数字范围  小于等于
	public final static String greaterthan="greaterthan";  //数字范围  大于
	public final static String greaterthanEqual="greaterthanEqual";  //数字范围  大于等于
}
