/*
 * Builds and runs SELECT queries for a dynamic form whose fields can come from several tables.
 * queryBuilder starts from the first child form's table and left-joins the rest. It then adds the
 * extra columns, one aliased column and one WHERE per field, the custom conditions and the
 * sorting. page, query, list, count and load build that query on first use and record this in
 * prepared, adjust it, render it with toMyBatisString and pass it with param to the DAO.
 * Restrictions, columns, custom wheres, order and search mode must therefore be set before the
 * first of these calls, or preparedQuery run again. While the inherited haserror flag is set, the
 * DAO is not called.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.ChildForm;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * 表单查询器<br>
 * 根据formId,参数Map的入参<br>
 * 生成并执行相关的select语句
 */
public class DySelectBuilder extends AbstractDySqlBuilder {

	private DyForm dyform = null;
	
	private Record<String, Object> param = new RecordImpl<String, Object>();
	
	/**
	 * Extra column expressions, each keyed by itself so duplicates collapse; setColumns replaces
	 * the whole map.
	 */
	private Map<String, String> columns = new HashMap<String, String>();
	
	protected DySqlQueryRestrictions rests = new DySqlQueryRestrictions();
	
	/**
	 * Raw SQL conditions added unchanged after the per-field conditions, one WHERE per entry.
	 */
	private List<String> customwheres = new ArrayList<String>();
	
	protected String sql = "";
	
	protected boolean isListshow = false ;
	
	/**
	 * When non-empty, this replaces every default sort that comes from the fields.
	 */
	protected String orderBy = ""; 
	
	protected boolean searchmode = true;
	
	protected SelectBuilder builder = new SelectBuilder();

	/**
	 * Set by preparedQuery; while true, the other query methods reuse the existing builder instead
	 * of rebuilding it.
	 */
	private boolean prepared = false;
	
	
	public DySelectBuilder(DyForm dyform, Record<String, Object> param) {
		super();
		this.dyform = dyform;
		this.param = param;
	}

	/**
	 * Rebuilds the builder from scratch each time it is called, which also drops any columns or
	 * ordering that query or count changed.
	 */
	public SelectBuilder preparedQuery() throws ValidateException, DAOException{
		queryBuilder();
		prepared = true;
		return this.builder;
	}
	
	public Page<Record<String ,Object>> page(Pageable pageable) throws ValidateException, DAOException{
		if(!prepared)
			preparedQuery(); 
		sql = builder.toMyBatisString();
		log(dyform,sql,param);
		if(!haserror)
			return getSqlDao().page(sql, pageable, param);
		return null;
	}
	
	public List<Record<String, Object>> query() throws ValidateException,
			DAOException {
		if(!prepared)
			preparedQuery();
		// The primary key column is added on top of the prepared columns. For example, a key field
		// with formid 3 and name USER_ID adds "T3.USER_ID AS ID".
		DyFormField pkField = dyform.getField(dyform.getFormPrimaryKey());
		builder.column(new StringBuilder("T").append(pkField.getFormid()).append(".").append(pkField.getName()).append(" AS ID ").toString());
		sql = builder.toMyBatisString();
		log(dyform,sql,param);
		if(!haserror)
			return getSqlDao().list(sql, param);
		return null;
	}

	public List<Record<String, Object>> list() throws DAOException {
		if(!prepared)
			preparedQuery();
		sql = builder.toMyBatisString();
		log(dyform,sql,param);
		if(!haserror)
			return  getSqlDao().list(sql, param);
		return null;
	}

	/**
	 * Returns 0 and sets haserror when there are neither restrictions nor parameters, so an error
	 * and an empty result look the same to the caller.
	 */
	public int count() throws DAOException { 
		if(rests.isEmpty()&&param.isEmpty()){
			
			try {
				throw new DyFormSqlBuilderException("条件不能为空!");
			} catch (Exception e) {
				haserror = true;
				logger.error("条件不能为空!");
			}
			
		}else{
			if(!prepared)
				preparedQuery();
			// These changes are made to the shared prepared builder. Later list or page calls on
			// this instance see only the count column unless preparedQuery runs again.
			builder.removeAllColumns();
			builder.removeAllOrderBy();
			builder.column("count(*) as _count");
			sql = builder.toMyBatisString();
			log(dyform,sql,param);
			if(!haserror){
				Map o = getSqlDao().get(sql, param);
				// No row from the DAO counts as 0.
				if(o==null)
					return 0;
				// The key is the alias given to count(*) above, in the case the database returns it
				// (H2 folds it to upper case).
				return Integer.valueOf((o.containsKey("_count") ? o.get("_count") : o.get("_COUNT")).toString());
			}
			
		}
		return 0;
	}

	/**
	 * Gives the first row of the unsorted query, or null when the call was refused, haserror is
	 * set, or no row matches.
	 */
	public Record<String, Object> load() throws DAOException {
		if(rests.isEmpty()&&param.isEmpty()){
			
			try {
				throw new DyFormSqlBuilderException("条件不能为空!");
			} catch (Exception e) {
				haserror = true;
				logger.error("条件不能为空!");
			}
		}else{
			if(!prepared)
				preparedQuery();
			DyFormField pkField = dyform.getField(dyform.getFormPrimaryKey());
			builder.removeAllOrderBy();
			sql = builder.toMyBatisString();
			log(dyform,sql,param);
			if(!haserror){
				List<Record<String, Object>> list = getSqlDao().list(sql, param);
				if(list.size()>0){
					return list.get(0);
				}
			}
		}
		return null;
	}


	/**
	 * Each call adds one more condition; none are ever removed.
	 */
	public void setCustomWhere(String condition){
		customwheres.add(condition);
	};
	
	/**
	 * Registers a restriction with only the query type set; it replaces the whole per-field
	 * restriction that search mode would build.
	 */
	public void setWhere(String fieldid, String querytype) {
		rests.addRestrictions(fieldid, querytype);
	}

	public void setWhere(String fieldid, DySqlRestriction rest) {
		rests.addRestrictions(fieldid, rest);;
	}
	
	/**
	 * 追加额外指定的列字段
	 * @param columns
	 */
	public void setColumns(String... columns){
		// A new map is built on every call, so earlier extra columns are discarded; a null
		// argument clears them.
		Map<String, String> colmap = new HashMap<String, String>();
		if(columns!=null)
			for(String string:columns){
				colmap.put(string, string);
			}
		this.columns = colmap;
	}
	
	private SelectBuilder queryBuilder() throws ValidateException, DAOException {
		String formid = dyform.getId();
		List<ChildForm> childforms = dyform.getChildForms();
		// The first child form supplies the FROM table and its alias, so the form needs at least
		// one child form; an empty list throws IndexOutOfBoundsException.
		builder = new SelectBuilder(childforms.get(0).getTable() + " "+ getTableName(childforms.get(0).getTable()));
		List<DyFormField> allfields = dyform.getFields();
		
		
		/** 目前采用的方式是不支持多级 left join处理
		 * A left join B
		 * 对于A x B1 X B2 
		 * 这样处理，则 B2针对B的on语句不存在
		 * B1 x B2 没办法处理。
		 */
		for (int i = 1; i < childforms.size(); i++) {
			ChildForm childForm = childforms.get(i);
			// Each later child form joins on its own alias. For example, table X with pkcolumn ID
			// and joincolumn A.XID gives "X <alias> ON <alias>.ID=A.XID".
			builder.leftJoin(childForm.getTable() + " "+getTableName(childForm.getTable()) + " ON "+getTableName(childForm.getTable()) +"."+childForm.getPkcolumn()+"="+childForm.getJoincolumn());
		}
		
		// Extra columns come before the field columns, in the HashMap's unspecified order.
		if(columns!=null&&columns.size()>0){
			Iterator<String> iterator = columns.keySet().iterator();
			while (iterator.hasNext()) {
				String col =  iterator.next();
				builder.column(col);
			}
		}
		for (DyFormField dyFormField : allfields) {
			formid =dyFormField.getFormid(); 
			
			String fieldid = dyFormField.getId();
			String fieldname = dyFormField.getName();
			// Virtual fields get no column but still go through the WHERE step below; real fields
			// are selected under their field id as alias.
			if(!DyFormUtils.getInstance().isVirtualField(dyFormField))
				builder.column(getTableName(dyFormField.getTable())+"."+fieldname + " AS "+ fieldid);
			DySqlRestriction rest = new DySqlRestriction();
			// In search mode, the field's own query type is used and noempty is set. Otherwise the
			// DySqlRestriction defaults apply: equal, with noempty false. A restriction given
			// through setWhere takes the place of both.
			if(searchmode){
				rest.setNoempty(true);
				rest.setQuerytype(dyFormField.getQuerytype());
			}
			if(rests.containsKey(fieldid))
				rest = rests.get(fieldid);
			// Every field is passed to where, whether or not it is virtual.
			builder.where(where(true, dyFormField, rest));
			// Sorting uses the field id alias. The ascending flag is true only for "ASC", in any
			// letter case.
			if(StringUtils.isNotEmpty(dyFormField.getDefaultsort())){
				builder.orderBy(dyFormField.getId(),"ASC".equalsIgnoreCase(dyFormField.getDefaultsort()));
			}
		}
		
		if(customwheres.size()>0){
			for (String cond : customwheres) {
				builder.where(cond);
			}
		}
		// A non-empty orderBy removes all field sorts before being applied.
		if(orderBy!=null&&!"".equals(orderBy)){
			builder.removeAllOrderBy();
			builder.orderBy(orderBy);
		}
		return builder;
	}
	
	public String getSql() {
		return sql;
	}
	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** 查询参数按查询模式添加*/
	public void setSearchmode(boolean searchmode) {
		this.searchmode = searchmode;
	}

	public SelectBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(SelectBuilder builder) {
		this.builder = builder;
	}

	public boolean isListshow() {
		return isListshow;
	}

	public void setListshow(boolean isListshow) {
		this.isListshow = isListshow;
	}

	/**
	 * Builds a DySelectBuilder for the test form but runs no query.
	 */
	public static void main(String[] args) throws IOException, SAXException {
		URL rulesUrl = DyForm.class.getResource("dyform_rules.xml");
		
		Digester digester = DigesterLoader.createDigester(rulesUrl);
		
		URL dataUrl = DyForm.class.getResource("test/test_dyform.xml");
		DyForm dyform = (DyForm)digester.parse(dataUrl);
		
		Record<String ,Object> param = new RecordImpl<String , Object>();
		param.put("F24C16FBE993544BDA5A188904CB910F9 ", "11");
		DySelectBuilder bui = new DySelectBuilder(dyform, param);
		bui.setSearchmode(true);

	}
	
}
