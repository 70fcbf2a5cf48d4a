/*
 * Template functions that hand SQL text and positional parameters straight to the DaoImpl
 * singleton and return its results, declaring DAOException to callers. Only proc reshapes its
 * input before the call: it copies each parameter, which must be a Map, into a RecordImpl and then
 * calls the procedure.
 */
package com.evvino.aeolus.tag;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.dao.DaoImpl;
import com.evvino.aeolus.exception.DAOException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DaoFunction {

	   /**
	    * Copies the map's entries into a new RecordImpl, so proc can pass Record objects to the
	    * DAO.
	    */
	   private Record<String, Object> getRecord(Map record) {
	        Record<String, Object> df = new RecordImpl();
	        df.putAll(record);
	        return df;
	    }
	    public Integer insert(String prepareeql, List<?> paramter) throws DAOException {
	        return DaoImpl.getInstance().insert(prepareeql, paramter);
	    }

	    public Integer update(String prepareeql, List<?> paramter) throws DAOException {
	        return DaoImpl.getInstance().update(prepareeql, paramter);
	    }

	    public Integer delete(String prepareeql, List<?> paramter) throws DAOException {
	        return DaoImpl.getInstance().delete(prepareeql, paramter);
	    }
	    
	    public List<Record<String, Object>> query(String prepareeql, List<?> paramter) throws DAOException {
	        return DaoImpl.getInstance().query(prepareeql, paramter);
	    }

	    public Record<String, Object> load(String prepareeql, List<?> paramter) throws DAOException {
	        return DaoImpl.getInstance().load(prepareeql, paramter);
	    }


	    public Record<String, Object> proc(String procName,List<?> paramter) throws DAOException {
	        List<Record<String, Object>> list = new ArrayList();
	        // A null parameter list becomes an empty list rather than being passed on as null. Any
	        // element that is not a Map fails the cast with ClassCastException.
	        if (paramter != null) {
	            for(Object record : paramter) {
	                list.add(getRecord((Map) record));
	            }
	        }
	        return DaoImpl.getInstance().proc(procName,list);
	    }
	    
	    public String getDatabaseProductName(){
	        return DaoImpl.getInstance().getDatabaseProductName();
	    }
	    


	    /**
	     * Runs the statement with no parameter list and returns nothing, unlike the other calls.
	     */
	    public void ddl(String prepareeql) throws DAOException{
	        DaoImpl.getInstance().ddl(prepareeql);
	    }	

}
