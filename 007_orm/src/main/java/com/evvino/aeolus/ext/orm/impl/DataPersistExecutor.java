/*
 * Runs each Executor operation by asking the SQL builder for the matching statement and
 * parameters, then passing them to the BaseExecutor helpers: list for reads, count for totals and
 * flush for writes. Paging and top add their own limit parameters to the built parameters before
 * the query runs.
 */
package com.evvino.aeolus.ext.orm.impl;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.PageImpl;
import com.evvino.aeolus.dao.data.PageRequest;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.DAOException;

import java.util.LinkedList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * 数据持久执行器
 * <br/>
 * <br/>
 */
class DataPersistExecutor extends BaseExecutor {
	
	protected DataPersistExecutor(SqlSession session, Dialect dialect, BaseDataEntry dataEntry) {
		super(session, dialect, dataEntry);
	}

	@Override
	public List<Record<String, Object>> load() throws DAOException {
		SqlBuilder.SqlResult srs = sqlBuilder.buildSelectListSql();
		return list(session, srs.getSql(), srs.getParams());
	}

	@Override
	public Record<String, Object> get() throws DAOException {
		// Reads through list rather than the single-row helper, so several matching rows never
		// cause an error; the first row is returned, or null when none match.
		SqlBuilder.SqlResult srs = sqlBuilder.buildSelectOneSql();
		List<Record<String, Object>> result = list(session, srs.getSql(), srs.getParams());
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}
	
	@Override
	public long count() throws DAOException {
		SqlBuilder.SqlResult srs = sqlBuilder.buildSelectCountSql();
		// The int count from the helper is widened to the long the interface returns.
		return count(session, srs.getSql(), srs.getParams());
	}
	
	@Override
	public Page<Record<String, Object>> page(Pageable pageable)
			throws DAOException {

		SqlBuilder.SqlResult spcs = sqlBuilder.buildSelectPageCountSql();
		int count = count(session, spcs.getSql(), spcs.getParams());

		List<Record<String, Object>> records = null;
		// With no matching rows the list query is skipped, and an empty page carrying the total is
		// returned.
		if (1 > count) {
			return new PageImpl<Record<String, Object>>(new LinkedList<Record<String, Object>>(), pageable, count);
		}

		SqlBuilder.SqlResult spls = sqlBuilder.buildSelectPageListSql();
		Record<String, Object> params = spls.getParams();
		
		// The builder may return no parameters, so a new record is made to hold the paging values.
		if (params == null) {
			params = new RecordImpl<String, Object>();
		}
		
		// Oracle and SQL Server receive a start and end position, and other dialects an offset and
		// size. For an offset of 20 and a page size of 10 that is start 20 and end 30, or offset
		// 20 and size 10.
		if (Dialect.ORACLE == dialect) {
			params.setColumn("start", pageable.getOffset());
			params.setColumn("end", pageable.getOffset() + pageable.getPageSize());
		} else if (Dialect.SQL_SERVER == dialect) {
			params.setColumn("start", pageable.getOffset());
			params.setColumn("end", pageable.getOffset() + pageable.getPageSize());
		} else {
			params.setColumn("offset", pageable.getOffset());
			params.setColumn("size", pageable.getPageSize());
		}
		
		records = list(session, spls.getSql(), params);
		
		return new PageImpl<Record<String, Object>>(records, pageable, count);
	}

	@Override
	public Page<Record<String, Object>> page(int pageNum, int pageSize)
			throws DAOException {
		return page(new PageRequest(pageNum, pageSize));
	}

	@Override
	public List<Record<String, Object>> top(int rows) throws DAOException {
		SqlBuilder.SqlResult srs = sqlBuilder.buildSelectTopListSql();
		Record<String, Object> params = srs.getParams();
		
		if (params == null) {
			params = new RecordImpl<String, Object>();
		}
		
		// The requested row count is passed as the rows parameter alongside any condition
		// parameters.
		params.setColumn("rows", rows);
		return list(session, srs.getSql(), params);
	}
	
	@Override
	public int add() throws DAOException {
		SqlBuilder.SqlResult srs = sqlBuilder.buildInsertSql();
		return flush(session, srs.getSql(), srs.getParams());
	}

	@Override
	public int modify() throws DAOException {
		SqlBuilder.SqlResult srs = sqlBuilder.buildUpdateSql();
		return flush(session, srs.getSql(), srs.getParams());
	}

	@Override
	public int remove() throws DAOException {
		SqlBuilder.SqlResult srs = sqlBuilder.buildDeleteSql();
		return flush(session, srs.getSql(), srs.getParams());
	}
}
