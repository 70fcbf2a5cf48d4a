/*
 * String constants naming the query condition a field can use: none, fuzzy, prefix or suffix
 * match, equal or not equal, year, year-month or date, numeric ranges, and the four comparisons.
 * Each value matches its constant's name, so stored condition strings can be compared against
 * these constants directly.
 */
package com.evvino.aeolus.dyform;

/**
 * 字段查询条件 <br/>
 */
public class DyCondition
{

	public static final String noquery = "noquery"; //不查询
	public static final String fuzzyQuery = "fuzzyQuery"; //前后模糊
	public static final String prefixQuery = "prefixQuery"; //前模糊查询
	public static final String suffixQuery = "suffixQuery"; //后模糊查询
	public static final String equal = "equal"; //等于
	public static final String noequal = "noequal"; //不等于
	public static final String queryYear = "queryYear"; //查询年
	public static final String queryYearMonth = "queryYearMonth"; //查询年月
	public static final String date = "date"; //查询日期
	public static final String numrange = "numrange"; //查询数字范围
	public static final String numrangeEqual = "numrangeEqual"; //查询数字范围Equal
	public static final String lessthan = "lessthan"; //小于
	public static final String lessthanEqual = "lessthanEqual"; //小于等于
	public static final String greaterthan = "greaterthan"; //大于
	public static final String greaterthanEqual = "greaterthanEqual"; //大于等于

}
