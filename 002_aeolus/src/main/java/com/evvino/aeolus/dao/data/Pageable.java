/*
 * Carries a page request: page number, page size and row offset.
 */
package com.evvino.aeolus.dao.data;

import java.io.Serializable;

/**
 * 分页信息
 */
public interface Pageable extends Serializable {
	int getPageNumber();
	int getPageSize();
	int getOffset();
}
