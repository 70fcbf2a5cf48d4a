/*
 * Builds and runs per-table insert, delete, update and query statements through a MyBatis
 * SqlSession. An Auto holds a data-source id, dialect and session, and table() copies them into a
 * new Table bound to one table name. Each Table operation asks SQLContext for a generated
 * statement id by table and operation suffix, then copies the caller's values into a fresh Record.
 * It adds the Table's accumulated condition and sort order, then calls the session directly or
 * hands reads to an inner Statement sharing that session and dialect. Conditions and sort keys
 * persist on a Table across all later calls.
 */
package com.evvino.aeolus.dao;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.dao.sql.SQLContext;
import com.evvino.aeolus.dao.sql.generator.SQLGenerator;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class Auto {
	
	protected static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private static Logger logger = LoggerFactory.getLogger(Auto.class);
	
	private SqlSession session;
	
	private Dialect dialect;
	
	private String id = null;
	
	public Auto(String id){
		this.id = id;
	}
	
	/**
	 * Copies the current id, dialect and session into the new Table, so later changes on this Auto
	 * do not reach Tables already made. Going through Table's setters also configures its inner
	 * Statement.
	 */
	public Table table(String table) throws ValidateException{
		Table t = new Table(this.id, table);
		t.setDialect(dialect);
		t.setSession(session);
		t.setId(id);
		return t;
	}
	
	public class Table{
		private String id = null;
		private String name = null;
		private SqlSession session;
		/**
		 * Null until setCondition is first called and never cleared, so it applies to every later
		 * delete, update and query on this Table.
		 */
		private StringBuilder condition;
		/**
		 * Insertion-ordered; re-adding an existing key changes its direction but keeps its first
		 * position.
		 */
		private Map<String, String> sortOrder = null;
		private Dialect dialect = null;
		private Statement statement = null;
		/**
		 * Once true, validateCanUpdate returns at once, so updates and deletes rely on the custom
		 * condition instead of primary keys.
		 */
		private boolean hasSetCustomCondition = false;
		
		Table(String id, String table) throws ValidateException{
			if(StringUtils.isEmpty(table))
				throw new ValidateException("0025", ErrorCodeUtils.formatErroDescByErrorCode("0025", "表名不允许为NULL"));
			
			DBMetadataContext.containsTable(id, table);
			
			this.id = id;
			this.name = table;
			
			statement = new Statement();
		}
		
		/**
		 * For a Record param, it tracks whether any primary-key column is present and whether any
		 * present key is non-null. With keys [a, b], {c:1} throws 0038, {b:null} throws 0039, and
		 * {a:null, b:5} passes. A table with no primary keys makes every Record fail with 0038.
		 * Non-Record params are not checked.
		 */
		private void validateCanUpdate(Object param) throws ValidateException{
			if(hasSetCustomCondition)
				return;
			
			List<Column> pks = DBMetadataContext.getTablePrimaryKeys(id, name);

			if(param instanceof Record){
				@SuppressWarnings("unchecked")
				Record<? extends String, ? extends Object> temp = (Record<? extends String, ? extends Object>)param;
				boolean noHasKeyParam = true;
				boolean keyParamValueIsNull = true;
				Object pv = null;
				for(Column pk : pks){
					if(!temp.containsKey(pk.getName()))
						continue;
					
					noHasKeyParam = false;
					
					pv = temp.get(pk.getName());
					if(pv != null){
						keyParamValueIsNull = false;
						break;
					}
				}
				
				if(noHasKeyParam)
					throw new ValidateException("0038", ErrorCodeUtils.formatErroDescByErrorCode("0038", id, name));
				
				if(keyParamValueIsNull)
					throw new ValidateException("0039", ErrorCodeUtils.formatErroDescByErrorCode("0039", id, name));
			}
		}
		
		/**
		 * Returns this for chaining; addSortOrder("a","asc") then addSortOrder("b","desc") later
		 * renders as "a asc, b desc".
		 */
		public Table addSortOrder(String sortKey, String order){
			if(sortOrder == null)
				sortOrder = new LinkedHashMap<String, String>();
			
			sortOrder.put(sortKey, order);
			
			return this;
		}
		
		public Table setCondition(String logic, String con){
			hasSetCustomCondition = true;
			
			if(condition == null)
				condition = new StringBuilder();
			
			// setCondition("AND","x=1") then setCondition("OR","y=2") yields " AND x=1" and " OR
			// y=2" on separate lines; logic and con are inserted verbatim.
			condition.append(" ").append(logic).append(" ").append(con).append(LINE_SEPARATOR);
			return this;
		}
		
		public int save(Record<String, Object> record) throws DAOException{
			// The caller's record goes to insert uncopied, with no condition or sort applied; any
			// failure is wrapped as DAOException 0009.
			String sqlID = SQLContext.generateSql(id, name, ".AEOLUS-INSERT", dialect, session);
			
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(sqlID), record));
			
			try {
				logger.debug(LogFormatUtils.formatFrameMessage("执行一条插入语句!"));
				
				return session.insert(sqlID, record);
			} catch (Exception e) {
				logger.error(LogFormatUtils.formatFrameMessage("插入数据失败!"), e);
				throw new DAOException("0009", e);
			}
		}
		
		public int save(List<Record<String, Object>> records) throws DAOException{
			int count = 0;
			
			// An empty list returns 0 without generating SQL; otherwise the result sums the
			// per-record insert counts.
			if(CollectionUtils.isEmpty(records))
				return count;
			
			for(Record<String, Object> record : records)
				count += save(record);
			
			return count;
		}
		
		/**
		 * The declared type picks the overload: a List<Object> argument goes to
		 * remove(List<Object>), while other List types land here. Elements are deleted one call at
		 * a time, so a failure midway leaves earlier deletes issued.
		 */
		public int remove(Object param) throws DAOException{
			if(param instanceof List){
				List<?> params = (List<?>)param;
				int count = 0;
				
				if(CollectionUtils.isEmpty(params))
					return count;
				
				for(Object p : params)
					count += removeOne(p);
				
				return count;
				
			}else{
				return removeOne(param);
			}
		}
		
		private int removeOne(Object param) throws DAOException{
			// Validation runs before SQL generation, so a Record without usable keys fails before
			// SQLContext is used.
			validateCanUpdate(param);
			
			String sqlID = SQLContext.generateSql(id, name, ".AEOLUS-DELETE-BY-PK", dialect, session);
			Record<String, Object> record = new RecordImpl<String, Object>();
			if(param != null){
				if(param instanceof Record){
					@SuppressWarnings("unchecked")
					Record<? extends String, ? extends Object> temp = (Record<? extends String, ? extends Object>)param;
					// Stripping the condition key from the caller's own Record means only the
					// Table's condition can reach the SQL; the caller's map is changed.
					temp.remove(SQLGenerator.SQL_CONDITION_KEY);
					record.putAll(temp);
				}else{
					// A scalar is bound to the first primary-key column, so remove(42) sets that
					// column to 42. A null param leaves the record empty apart from any condition.
					String pkName = DBMetadataContext.getFirstPrimaryKeyName(id, name);
					record.setColumn(pkName, param);
				}
			}
			
			if(condition != null)
				record.setColumn(SQLGenerator.SQL_CONDITION_KEY, condition.toString());
			
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(sqlID), record));
			
			try {
				logger.debug(LogFormatUtils.formatFrameMessage("执行一条删除语句!", record));
				
				return session.delete(sqlID, record);
			} catch (Exception e) {
				logger.error(LogFormatUtils.formatFrameMessage("执行删除失败!", record), e);
				throw new DAOException("0013", e);
			}
		}
		
		public int remove(List<Object> params) throws DAOException{
			int count = 0;
			
			if(CollectionUtils.isEmpty(params))
				return count;
			
			for(Object param : params)
				count += removeOne(param);
			
			return count;
		}
		
		/**
		 * Same key check and condition handling as removeOne, but the whole Record supplies the
		 * update values; failures become DAOException 0012.
		 */
		public int modify(Record<String, Object> param) throws DAOException{
			validateCanUpdate(param);
			
			String sqlID = SQLContext.generateSql(id, name, ".AEOLUS-UPDATE-BY-PK", dialect, session);
			Record<String, Object> record = new RecordImpl<String, Object>();
			if(param != null){
				param.remove(SQLGenerator.SQL_CONDITION_KEY);
				record.putAll(param);
			}
			
			if(condition != null)
				record.setColumn(SQLGenerator.SQL_CONDITION_KEY, condition.toString());
			
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(sqlID), record));
			
			try {
				logger.debug(LogFormatUtils.formatFrameMessage("执行一条修改语句!", record));
				
				return session.update(sqlID, record);
			} catch (Exception e) {
				logger.error(LogFormatUtils.formatFrameMessage("执行修改失败!", record), e);
				throw new DAOException("0012", e);
			}
		}
		
		public int modify(List<Record<String, Object>> records) throws DAOException{
			int count = 0;
			
			if(CollectionUtils.isEmpty(records))
				return count;
			
			for(Record<String, Object> record : records)
				count += modify(record);
			
			return count;
		}
		
		/**
		 * Builds a key record as removeOne does, but without key validation, and runs it through
		 * list, so the condition and sort order apply. Returns the first row, or null when none
		 * match.
		 */
		public Record<String, Object> get(Object param) throws DAOException{
			Record<String, Object> record = new RecordImpl<String, Object>();
			
			if(param != null){
				if(param instanceof Record){
					@SuppressWarnings("unchecked")
					Record<? extends String, ? extends Object> temp = (Record<? extends String, ? extends Object>)param;
					temp.remove(SQLGenerator.SQL_CONDITION_KEY);
					record.putAll(temp);
				}else{
					String pkName = DBMetadataContext.getFirstPrimaryKeyName(id, name);
					record.setColumn(pkName, param);
				}
			}
			
			List<Record<String, Object>> result = list(record);
			return (result!=null && !result.isEmpty()) ? result.get(0) : null;
		}
		
		/**
		 * One record is built and used for both the count and the list statement ids, which
		 * Statement.selectPage receives with pageable.
		 */
		public Page<Record<String, Object>> page(Pageable pageable, Record<String, Object> param) throws DAOException{
			String countID = SQLContext.generateSql(id, name, ".AEOLUS-SEARCH-COUNT", dialect, session);
			String listID = SQLContext.generateSql(id, name, ".AEOLUS-SEARCH-RECORD", dialect, session);
			Record<String, Object> record = new RecordImpl<String, Object>();
			
			if(param != null){
				param.remove(SQLGenerator.SQL_CONDITION_KEY);
				record.putAll(param);
			}
			
			if(condition != null)
				record.setColumn(SQLGenerator.SQL_CONDITION_KEY, condition.toString());
			
			if(sortOrder != null && !sortOrder.isEmpty()){
				// With sort keys set, any caller-supplied order entry is dropped and the joined
				// string goes under the sort key instead.
				record.remove(SQLGenerator.SQL_ORDER_KEY);
				StringBuilder sb = new StringBuilder();
				int index = 0;
				for(Map.Entry<String, String> entry : sortOrder.entrySet()){
					// index++ != 0 is false only for the first entry, so only later entries get a
					// ", " prefix.
					if(index++ != 0)
						sb.append(", ").append(entry.getKey()).append(" ").append(entry.getValue());
					else
						sb.append(entry.getKey()).append(" ").append(entry.getValue());
				}
				
				record.setColumn(SQLGenerator.SQL_SORT_KEY, sb.toString());
			}
		
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(countID), pageable, record));
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(listID), pageable, record));
			
			return statement.selectPage(countID, listID, pageable, record);
		}
		
		public int count(Record<String, Object> param) throws DAOException{
			String sqlID = SQLContext.generateSql(id, name, ".AEOLUS-SEARCH-COUNT", dialect, session);
			Record<String, Object> record = new RecordImpl<String, Object>();
			
			if(param != null){
				param.remove(SQLGenerator.SQL_CONDITION_KEY);
				record.putAll(param);
			}
			
			if(condition != null)
				record.setColumn(SQLGenerator.SQL_CONDITION_KEY, condition.toString());
			
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(sqlID), record));
			
			try {
				logger.debug(LogFormatUtils.formatFrameMessage("执行一条查询单条记录语句!"));
				// A failed cast or a null result is thrown inside the try, so it is also rethrown
				// as DAOException 0011.
				return (Integer) session.selectOne(sqlID, record);
			} catch (Exception e) {
				logger.error( LogFormatUtils.formatFrameMessage("查询单条记录失败!"), e);
				throw new DAOException("0011", e);
			}
		}
		
		public List<Record<String, Object>> top(Record<String, Object> param, int rows) throws DAOException{
			String sqlID = SQLContext.generateSql(id, name, ".AEOLUS-LOAD-TOP-LIST-RECORD", dialect, session);
			Record<String, Object> record = new RecordImpl<String, Object>();
			
			if(param != null){
				param.remove(SQLGenerator.SQL_CONDITION_KEY);
				record.putAll(param);
			}
			
			if(condition != null)
				record.setColumn(SQLGenerator.SQL_CONDITION_KEY, condition.toString());
			
			if(sortOrder != null && !sortOrder.isEmpty()){
				record.remove(SQLGenerator.SQL_ORDER_KEY);
				StringBuilder sb = new StringBuilder();
				int index = 0;
				for(Map.Entry<String, String> entry : sortOrder.entrySet()){
					if(index++ != 0)
						sb.append(", ").append(entry.getKey()).append(" ").append(entry.getValue());
					else
						sb.append(entry.getKey()).append(" ").append(entry.getValue());
				}
				
				record.setColumn(SQLGenerator.SQL_SORT_KEY, sb.toString());
			}
			
			// The row limit goes in after the caller's values are copied, as the "rows" entry of
			// the generated statement.
			record.setColumn("rows", rows);
			
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(sqlID), record));
			
			return statement.selectList(sqlID, record);
		}
		
		public List<Record<String, Object>> list(Record<String, Object> param) throws DAOException{
			String sqlID = SQLContext.generateSql(id, name, ".AEOLUS-LOAD-LIST-RECORD", dialect, session);
			Record<String, Object> record = new RecordImpl<String, Object>();
			
			if(param != null){
				param.remove(SQLGenerator.SQL_CONDITION_KEY);
				record.putAll(param);
			}
			
			if(condition != null)
				record.setColumn(SQLGenerator.SQL_CONDITION_KEY, condition.toString());
			
			if(sortOrder != null && !sortOrder.isEmpty()){
				record.remove(SQLGenerator.SQL_ORDER_KEY);
				StringBuilder sb = new StringBuilder();
				int index = 0;
				for(Map.Entry<String, String> entry : sortOrder.entrySet()){
					if(index++ != 0)
						sb.append(", ").append(entry.getKey()).append(" ").append(entry.getValue());
					else
						sb.append(entry.getKey()).append(" ").append(entry.getValue());
				}
				
				record.setColumn(SQLGenerator.SQL_SORT_KEY, sb.toString());
			}
			
			logger.debug(LogFormatUtils.formatSqlMessage(SQLContext.getSQLContent(sqlID), record));
			
			return statement.selectList(sqlID, record);
		}
		
		/**
		 * Pushes the session into the inner Statement as well, so direct session calls and
		 * Statement reads use the same session.
		 */
		void setSession(SqlSession session){
			this.session = session;
			
			statement.setSession(session);
		}
		
		void setId(String id){
			this.id = id;
		}

		void setDialect(Dialect dialect){
			this.dialect = dialect;
			
			statement.setDialect(this.dialect);
		}
	}

	/**
	 * ActiveRecordDAOImpl calls these package-private setters before returning the Auto; table()
	 * reads the values.
	 */
	void setSession(SqlSession session) {
		this.session = session;
	}
	
	void setId(String id){
		this.id = id;
	}

	void setDialect(Dialect dialect){
		this.dialect = dialect;
	}
}
