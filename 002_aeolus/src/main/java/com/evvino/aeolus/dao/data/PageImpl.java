/*
 * A page of query results. The constructor copies the given rows into its own list. Page number
 * and size come from the Pageable; when it is null they fall back to 0 and the row count. Any
 * extra values travel in exts, and addExt returns the page so calls can be chained.
 */
package com.evvino.aeolus.dao.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页对象实现,包含当前页数据、分页信息以及扩展信息
 */
public class PageImpl<T> implements Page<T> {

	private static final long serialVersionUID = 3248189030448292002L;

	private final List<T> content = new ArrayList<T>(); // 当前页数据

	private final Pageable pageable; // 分页信息

	private final long total; // 总记录数

	private final Record<String, Object> exts = new RecordImpl<String, Object>(); // 扩展信息

	public PageImpl(List<T> content, Pageable pageable, long total) {
		if (null != content) {
			// A null content list gives an empty page instead of failing.
			this.content.addAll(content);
		}
		this.pageable = pageable;
		this.total = total;
	}

	@Override
	public Record<String, Object> getExts() {
		return exts;
	}

	@Override
	public Page<T> addExt(String key, Object value) {
		exts.put(key, value);
		return this;
	}

	@Override
	public int getNumber() {
		return null == pageable ? 0 : pageable.getPageNumber();
	}

	@Override
	public int getSize() {
		return null == pageable ? content.size() : pageable.getPageSize();
	}

	@Override
	public int getTotalPages() {
		// Example: total 25 with size 10 gives ceil(2.5) = 3 pages. Size 0, e.g. no pageable and
		// no rows, gives 1.
		return getSize() == 0 ? 1 : (int) Math.ceil((double) total / (double) getSize());
	}

	@Override
	public int getNumberOfElements() {
		return content.size();
	}

	@Override
	public long getTotalElements() {
		return total;
	}

	@Override
	public List<T> getContent() {
		return content;
	}

	@Override
	public String toString() {
		// The page number is shown 1-based, so page 0 prints as Page 1 of 3.
		return new StringBuilder("Page ").append(getNumber() + 1).append(" of ").append(getTotalPages())
				.append(", total ").append(total).toString();
	}
}
