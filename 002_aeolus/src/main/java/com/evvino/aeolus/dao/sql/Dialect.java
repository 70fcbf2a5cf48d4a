/*
 * Lists the known SQL dialects, each with a lower-case name and a numeric type code, and maps a
 * name string back to its constant.
 */
package com.evvino.aeolus.dao.sql;

/**
 * 方言
 */
public enum Dialect  {

	MYSQL("mysql", 0),

	ORACLE("oracle", 1),

	SYBASE("sybase", 2),

	DB2("db2", 3),

	SQL_SERVER("sqlserver", 4),

	H2("h2", 5),
	
	Access("access", 6), 
	
	OTHER("other", -1);
	
	private String name;
	
	private int type;
	
	/**
	 * @param name 方言名称
	 */
	private Dialect(String name, int type) {
		this.name = name;
		this.type = type;
	}
	
	/**
	 * 获取方言名称
	 */
	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/**
	 * @param name 方言名称
	 */
	public static Dialect valueOfName(String name) {
		// The match is exact and case-sensitive, so "MySQL", null or any unknown name yields
		// OTHER.
		for (Dialect d : values()) {
			if (d.name.equals(name))
				return d;
		}
		return OTHER;
	}
}
