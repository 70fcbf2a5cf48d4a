/*
 * Forwards operations to the TableDaoImpl singleton, copying map arguments into fresh Records
 * first. Updates take their match values either as a second map or as an array of key names. Batch
 * variants call the single-row method once per row and add up the counts.
 */
package com.evvino.aeolus.tag;

import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.dao.TableDaoImpl;
import com.evvino.aeolus.exception.DAOException;

import java.util.List;
import java.util.Map;

public class TableDaoFunction {

    /**
     * Copies the entries into a new RecordImpl so the DAO gets its own Record type.
     */
    private  Record<String, Object> getRecord(Map record){
        Record<String, Object> df = new RecordImpl();
        df.putAll(record);
        return  df;
    }

    public Integer insert(String sql, Map<String, Object> condition) throws DAOException {
        return TableDaoImpl.getInstance().insert(sql,getRecord(condition));
    }

    /**
     * Each row is wrapped here and again inside insert; an empty list returns 0.
     */
    public Integer insertBatch(String sql, List<Map<String, Object>> entitySet) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.insert(sql,getRecord(map));
        }
        return count;
    }

    /**
     * Both maps are copied into separate Records and passed in this order.
     */
    public Integer  update(String sql, Map<String, Object> condition, Map<String, Object> wheres) throws DAOException {
        return TableDaoImpl.getInstance().update(sql,getRecord(condition),getRecord(wheres));
    }

    /**
     * Only condition is copied; the wheres array goes to the DAO as given.
     */
    public Integer  updateByOne(String sql, Map<String, Object> condition, String[] wheres) throws DAOException {
        return TableDaoImpl.getInstance().update(sql,getRecord(condition),wheres);
    }

    public Integer delete(String sql, Map<String, Object> condition) throws DAOException {
        return TableDaoImpl.getInstance().delete(sql,getRecord(condition));
    }

    /**
     * An empty list returns 0. The first DAOException stops the loop, and calls already made for
     * earlier rows stay made.
     */
    public Integer deleteBatch(String sql, List<Map<String, Object>> entitySet) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.delete(sql,map);
        }
        return count;
    }

    /**
     * The same wheres map is reused for every row and copied again on each call.
     */
    public Integer  updateBatch(String sql, List<Map<String, Object>> entitySet, Map<String, Object> wheres) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.update(sql,map,wheres);
        }
        return  count;
    }

    /**
     * Every row is updated with the same wheres array.
     */
    public Integer  updateByBatch(String sql, List<Map<String, Object>> entitySet, String[] wheres) throws DAOException {
        int count = 0;
        for(Map<String,Object> map : entitySet){
            count+= this.updateByOne(sql,map,wheres);
        }
        return  count;
    }

    public Map<String, Object> get(String sql, Map<String, Object> condition) throws DAOException {
        return  TableDaoImpl.getInstance().get(sql,getRecord(condition));
    }

    public int count(String sql, Map<String, Object> condition) throws DAOException {
        return TableDaoImpl.getInstance().count(sql,getRecord(condition));
    }

    public List<Record<String, Object>> list(String sql , Map<String, Object> condition) throws DAOException {
        return  TableDaoImpl.getInstance().list(sql,getRecord(condition));
    }

    /**
     * orderBy is passed through unchanged.
     */
    public  List<Record<String, Object>> list(String sql , Map<String, Object> condition ,String orderBy) throws DAOException {
        return  TableDaoImpl.getInstance().list(sql,getRecord(condition),orderBy);
    }

    public Page<Record<String, Object>> page(String sql, Pageable pageable, Map<String, Object> condition) throws DAOException {
        return  TableDaoImpl.getInstance().page(sql, pageable, getRecord(condition));
    }


}
