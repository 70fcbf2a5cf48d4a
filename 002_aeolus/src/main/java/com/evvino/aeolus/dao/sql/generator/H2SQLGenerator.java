/*
 * Generates H2 SQL by inheriting every MySQL method unchanged, including LIMIT paging.
 */
package com.evvino.aeolus.dao.sql.generator;

public class H2SQLGenerator extends MySqlSQLGenerator {}
