/*
 * Reads a CLOB's full character stream into a String and closes the reader even when reading
 * fails.
 */
package com.evvino.aeolus.utils;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

/**
 * CLOB字段工具类
 */
public class ClobUtils {

	/**
	 * CLOB转为字符串，null时返回null
	 */
	public static String ClobToString(Clob clob) throws SQLException, IOException {
		if (clob == null) {
			return null;
		}
		Reader reader = clob.getCharacterStream();
		try {
			return IOUtils.toString(reader);
		} finally {
			// Errors on close are swallowed, so they never hide an error from the read.
			IOUtils.closeQuietly(reader);
		}
	}
}
