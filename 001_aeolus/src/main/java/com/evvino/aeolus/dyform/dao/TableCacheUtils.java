/*
 * Builds and caches, per table name, a dynamic form whose fields mirror the table's introspected
 * columns, along with the raw column list. A form is cached only after its columns load, so a
 * failed column lookup leaves both caches empty and the next request tries again. Both caches are
 * synchronized maps held in static fields and shared through the single instance. Calling clear
 * drops entries, so the next request rebuilds them.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.database.IntrospectedColumn;
import com.evvino.aeolus.dyform.ChildForm;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.exception.DAOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TableCacheUtils { 
	private final static boolean ISCACHED=true;
	private static Map<String,DyForm> tablecache=Collections.synchronizedMap(new HashMap<String,DyForm>());
	private static Map<String,List<IntrospectedColumn>> tablecolumnscache=Collections.synchronizedMap(new HashMap<String,List<IntrospectedColumn>>());
	private static TableCacheUtils instance=new TableCacheUtils();
	
	public static TableCacheUtils getInstance(){
		return instance;
	}
	
	public void clear(){
		tablecache.clear();
		tablecolumnscache.clear();
	}
	
	public void clear(String table){
		tablecache.remove(table);
		tablecolumnscache.remove(table);
	}
	
	/**
	 * Whether the form is stored depends on the column cache, which buildDyForm fills only when
	 * loading succeeds. A form built after failed introspection is returned with no fields and is
	 * not kept.
	 */
	public DyForm getDyForm(String table){
		if(tablecache.containsKey(table)){ 
			return tablecache.get(table);
		}else{
			DyForm dyform= buildDyForm(table);
			if(tablecolumnscache.containsKey(table)){
				tablecache.put(table, dyform);
			}
			return dyform;
		}
	}
	
	/**
	 * On a miss, building the form fills the column cache as a side effect when the columns load,
	 * so the second lookup finds it.
	 */
	public List<IntrospectedColumn> getColumns(String table){
		if(tablecolumnscache.containsKey(table)){
			return tablecolumnscache.get(table);
		}else{
			getDyForm(table);
			List<IntrospectedColumn> columns=tablecolumnscache.get(table);
			// The empty fallback list is not stored, so a call after a failed load tries again.
			return columns!=null?columns:new ArrayList<IntrospectedColumn>();
		}
	}
	
	private DyForm buildDyForm(String table) {
		DyForm dyform=new DyForm();
		// Every build makes a fresh 32-character upper-case hex id, so a form rebuilt after clear
		// gets a different id.
		dyform.setId(UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
		dyform.setTable(table);
		
		List<IntrospectedColumn> columns=new ArrayList<IntrospectedColumn>();
		boolean loaded=true;
		try {
			columns = DyFormUtils.getInstance().getColumns(table);
		} catch (DAOException e) {
			loaded=false;
			e.printStackTrace();
		}
    	 
    	for (IntrospectedColumn column : columns) {
    		DyFormField dyfield=new DyFormField();
    		// The field id and name both take the column name, and the column remarks serve as
    		// both title and comment.
    		dyfield.setId(column.getName());
    		dyfield.setName(column.getName());
    		dyfield.setPk(column.isPk());
    		dyfield.setDatatype(column.getDatatype());
    		dyfield.setDatalength(column.getDatalength());
    		dyfield.setDefaultvalue(column.getDefaultValue());
    		dyfield.setTitle(column.getRemarks());
    		dyfield.setComment(column.getRemarks());
    		dyfield.setSqltype(column.getJdbcType());
    		dyfield.setTable(table);
    		
    		dyform.addField(dyfield); 
    	}
    	
		ChildForm childForm=new ChildForm();
		childForm.setTable(table);
		dyform.addChildForm(childForm);
    	
		if(loaded){
			tablecolumnscache.put(table, columns);
		}
		
		return dyform;
	}
}
