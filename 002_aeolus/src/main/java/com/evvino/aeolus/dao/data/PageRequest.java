/*
 * Fixed page number and page size for paged queries. getOffset turns them into the index of the
 * first row to read.
 */
package com.evvino.aeolus.dao.data;

/**
 * 分页请求,页码从0开始
 */
public class PageRequest implements Pageable {

	private static final long serialVersionUID = -4541509938956089562L;

	private final int page; // 页码(从0开始)

	private final int size; // 每页记录数

	public PageRequest(int page, int size) {
		this.page = page;
		this.size = size;
	}

	@Override
	public int getPageNumber() {
		return page;
	}

	@Override
	public int getPageSize() {
		return size;
	}

	@Override
	public int getOffset() {
		// Example: page 2 with size 20 starts at row 40, because rows 0 to 39 belong to pages 0
		// and 1.
		return page * size;
	}

	@Override
	public String toString() {
		return new StringBuilder("PageRequest[page=").append(page).append(", size=").append(size).append("]").toString();
	}
}
