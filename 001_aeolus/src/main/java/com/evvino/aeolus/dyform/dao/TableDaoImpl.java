/*
 * Each call looks up the table's cached form in TableCacheUtils and pairs it with the caller's
 * record in a fresh insert, update, delete or select builder. Filter fields are named through
 * setWhere with a default DySqlRestriction, and then the builder runs. The caller's record is the
 * only parameter map each builder receives. Batch methods loop over the single-record ones, and
 * the singleton keeps no state of its own.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.sqlBuilder.DyDeleteBuilder;
import com.evvino.aeolus.dyform.sqlBuilder.DyInsertBuilder;
import com.evvino.aeolus.dyform.sqlBuilder.DySelectBuilder;
import com.evvino.aeolus.dyform.sqlBuilder.DySqlRestriction;
import com.evvino.aeolus.dyform.sqlBuilder.DyUpdateBuilder;
import com.evvino.aeolus.exception.DAOException;

import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class TableDaoImpl implements TableDao{
	private static TableDaoImpl instance=new TableDaoImpl();
	
	public static TableDaoImpl getInstance(){
		return instance;
	}

	@Override
	public SqlSession getSqlSession() {
		return null;
	}

	@Override
	public Integer insert(String table,Record<String, Object> condition) throws DAOException{
		DyInsertBuilder bui=new DyInsertBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		return bui.execute();
	}

	@Override
	public Integer insertBatch(String table,List<Record<String, Object>> entitySet) throws DAOException{
		// This counts records handed to the builder, not rows affected. The value from each
		// execute is ignored, so three records give 3 even if one insert changed nothing.
		int count=0;
		for(Record<String, Object> record:entitySet){
			DyInsertBuilder bui=new DyInsertBuilder(TableCacheUtils.getInstance().getDyForm(table),record);
			bui.execute();
			count++;
		}
		return count;
	}

	@Override
	public Integer update(String table,Record<String, Object> condition,Record<String, Object> wheres) throws DAOException{
		DyUpdateBuilder bui=new DyUpdateBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		// Only the keys of wheres are read; its values are not passed on, and condition is the
		// only record the builder receives.
		Iterator iterator=wheres.keySet().iterator();
		while(iterator.hasNext()){
			String where=(String) iterator.next();
			bui.setWhere(where, new DySqlRestriction());
		}
		return bui.execute();
	}

	@Override
	public Integer update(String table,Record<String, Object> condition,String[] wheres) throws DAOException{ 
		Record<String, Object> wheresMap=new RecordImpl<String, Object>();
		DyUpdateBuilder bui=new DyUpdateBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		// Same as the Record overload, except that the where field ids are given directly.
		for(String where:wheres){
			wheresMap.put(where, null);
			bui.setWhere(where, new DySqlRestriction());
		}
		return bui.execute();
	}

	@Override
	public Integer delete(String table,Record<String, Object> condition) throws DAOException{
		DyDeleteBuilder bui=new DyDeleteBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		// Every key of condition becomes a filter field, so the whole map is the match criteria.
		// An empty map leaves no restrictions, and the builder then returns 0 without deleting.
		Iterator iterator=condition.keySet().iterator();
		while(iterator.hasNext()){
			bui.setWhere((String) iterator.next(), new DySqlRestriction());
		}
		return bui.execute();
	}

	@Override
	public Integer deleteBatch(String table,List<Record<String, Object>> entitySet) throws DAOException{
		int count=0;
		for(Record<String, Object> record:entitySet){
			// Unlike insertBatch, this sums the counts that each single delete reports.
			count+=delete(table,record);
		}
		return count;
	}

	@Override
	public Integer updateBatch(String table,List<Record<String, Object>> entitySet,
			Record<String, Object> wheres) throws DAOException{
		int count=0;
		for(Record<String, Object> record:entitySet){
			// Each record is updated with the same where fields, and the reported counts are
			// summed.
			count+=update(table,record,wheres);
		}
		return count;
	}

	@Override
	public Integer updateBatch(String table,List<Record<String, Object>> entitySet,
			String[] wheres) throws DAOException{
		int count=0;
		for(Record<String, Object> record:entitySet){
			count+=update(table,record,wheres);
		}
		return count;
	}

	@Override
	public Record<String, Object> get(String table,Record<String, Object> condition) throws DAOException{
		DySelectBuilder bui=new DySelectBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		return bui.load();
	}

	@Override
	public int count(String table,Record<String, Object> condition) throws DAOException{
		DySelectBuilder bui=new DySelectBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		return bui.count();
	}

	@Override
	public List<Record<String, Object>> list(String table,Record<String, Object> condition) throws DAOException{
		DySelectBuilder bui=new DySelectBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		return bui.list();
	}

	@Override
	public List<Record<String, Object>> list(String table,Record<String, Object> condition, String orderBy) throws DAOException{
		DySelectBuilder bui=new DySelectBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		// The orderBy string is handed to the builder as given.
		bui.setOrderBy(orderBy);
		return bui.list();
	}

	@Override
	public Page<Record<String, Object>> page(String table,Pageable pageable,Record<String, Object> condition) throws DAOException{
		DySelectBuilder bui=new DySelectBuilder(TableCacheUtils.getInstance().getDyForm(table),condition);
		// Only the paged query switches the builder into search mode before loading the page.
		bui.setSearchmode(true);
		return bui.page(pageable);
	}


}
