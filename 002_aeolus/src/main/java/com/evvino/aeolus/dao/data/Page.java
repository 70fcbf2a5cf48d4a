/*
 * Describes one page of query results: its rows, page number and size, overall totals, and a
 * record of extra named values.
 */
package com.evvino.aeolus.dao.data;

import java.io.Serializable;
import java.util.List;

/**
 * 分页对象。包含当前页数据以及分页信息如总记录数。
 */
public interface Page<T> extends Serializable {
	 
	Record<String, Object> getExts() ;
	
	Page<T> addExt(String key, Object value);

	int getNumber();
	
	int getSize();

	int getTotalPages();

	int getNumberOfElements();

	long getTotalElements();

	List<T> getContent();
}
