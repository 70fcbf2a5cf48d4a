/*
 * Exposes SQLDaoImpl's operations as instance methods, copying each map argument into a fresh
 * Record before calling the shared singleton. Batch methods make one call per row and add up the
 * returned counts.
 */
package com.evvino.aeolus.tag;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.dao.SQLDaoImpl;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;
import java.util.Map;

public class SqlDaoFunction {

    /**
     * Copies the entries into a new RecordImpl, so the DAO gets its own Record type rather than
     * the caller's map.
     */
    private  Record<String, Object> getRecord(Map record){
        Record<String, Object> df = new RecordImpl();
        df.putAll(record);
        return  df;
    }

    public Integer insert(String sql, Map<String, Object> condition) throws DAOException {
        return SQLDaoImpl.getInstance().insert(sql,getRecord(condition));
    }

    /**
     * An empty list returns 0. A DAOException on one row stops the loop and propagates, while
     * calls already made for earlier rows stay made. Each row is wrapped here and again inside
     * insert.
     */
    public Integer insertBatch(String sql, List<Map<String, Object>> entitySet) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.insert(sql,getRecord(map));
        }
        return count;
    }

    public Integer  update(String sql, Map<String, Object> condition) throws DAOException {
        return SQLDaoImpl.getInstance().update(sql,getRecord(condition));
    }

    public Integer delete(String sql, Map<String, Object> condition) throws DAOException {
        return SQLDaoImpl.getInstance().delete(sql,getRecord(condition));
    }

    /**
     * Goes through delete, which does the wrapping, so each map is copied once; the same
     * stop-on-first-exception rule applies.
     */
    public Integer deleteBatch(String sql, List<Map<String, Object>> entitySet) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.delete(sql,map);
        }
        return count;
    }

    public Integer  updateBatch(String sql, List<Map<String, Object>> entitySet) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.update(sql,map);
        }
        return  count;
    }

    public Map<String, Object> get(String sql, Map<String, Object> condition) throws DAOException {
        return  SQLDaoImpl.getInstance().get(sql,getRecord(condition));
    }

    public int count(String sql, Map<String, Object> condition) throws DAOException {
        return SQLDaoImpl.getInstance().count(sql,getRecord(condition));
    }

    public List<Record<String, Object>> list(String sql , Map<String, Object> condition) throws DAOException {
        return  SQLDaoImpl.getInstance().list(sql,getRecord(condition));
    }

    /**
     * pageable is passed unchanged; only condition is wrapped.
     */
    public Page<Record<String, Object>> page(String sql, Pageable pageable, Map<String, Object> condition) throws DAOException {
        return  SQLDaoImpl.getInstance().page(sql, pageable, getRecord(condition));
    }
}
