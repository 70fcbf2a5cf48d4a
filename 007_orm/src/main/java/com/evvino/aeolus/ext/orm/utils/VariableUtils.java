package com.evvino.aeolus.ext.orm.utils;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 公共工具类
 */
public class VariableUtils {

    /**
     * 获取指定字段的全称
     * 
     *  [表别名.]列名[ AS 字段别名]
     * 
     * @param tableAlias 表别名
     * @param columnName 字段名
     * @param columnAlias 字段别名
     * @return 全称表达式
     */
    public static String getColumnFullName(String tableAlias, String columnName, String columnAlias) {

        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotEmpty(tableAlias)) {
            sb.append(tableAlias).append('.');
        }
        // 列名
        sb.append(columnName);

        if (StringUtils.isNotEmpty(columnAlias)) {
            sb.append(" AS ").append(columnAlias);
        }

        return sb.toString();
    }

    /**
     * 获取表的全称
     * 
     * [数据库名称.]表名[ 表别名]
     * 
     * @param dataBaseName 数据库名称
     * @param tableName 表名
     * @param tableAlias 表别名
     * @return 表全称
     */
    public static String getTableFullName(String dataBaseName, String tableName, String tableAlias) {

        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotEmpty(dataBaseName)) {
            sb.append(dataBaseName).append('.');
        }

        // 表名
        sb.append(tableName);

        if (StringUtils.isNotEmpty(tableAlias)) {
            sb.append(" ").append(tableAlias);
        }

        return sb.toString();
    }

    /**
     * 获取变量的占位表达式
     * 
     * #{变量名}
     * 
     * @param paramName 变量名称
     * @return 表达式
     */
    public static String getParamExpression(String paramName) {

        StringBuilder sb = new StringBuilder();

        sb.append("#{").append(paramName).append("}");

        return sb.toString();
    }

    /**
     * 生成一个随机变量名
     *  
     * P&#036;_(17位随机数字,字母)
     * 
     * @return 变量名
     */
    public static String generateRandomParamName() {

        StringBuilder sb = new StringBuilder();

        sb.append("P$_").append(RandomStringUtils.randomAlphanumeric(17));

        return sb.toString();
    }

    /**
     * 生成一个随机表别名<p>
     * 
     * <pre>
     * T_(8位随机数字,字母)，转为大写
     *  </pre>
     * @return 表别名
     */
    public static String generateRandomTableAlias() {

        StringBuilder sb = new StringBuilder();

        sb.append("T_").append(RandomStringUtils.randomAlphanumeric(8));

        return sb.toString().toUpperCase();
    }
}
