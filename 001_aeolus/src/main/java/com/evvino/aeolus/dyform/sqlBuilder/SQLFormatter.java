package com.evvino.aeolus.dyform.sqlBuilder;

/**
 * SQL格式化（调试日志使用），同框架的SQL格式化
 */
public class SQLFormatter extends com.evvino.aeolus.ext.util.SQLFormatter {

}
