/*
 * Builds the column-to-value record for one table of a form submission from request parameters
 * keyed by field id. Each record is stored back into the submission data under AeolusDyDataPrex
 * plus the table name, which is how a later call for a joined table finds its key, so tables must
 * be processed after the tables they join to.
 */
package com.evvino.aeolus.dyform;

import com.alibaba.fastjson.JSONArray;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 根据跨表单的修改会使用到
 *
 */
public class DyFormOpeUtils {
	
	private static DyFormOpeUtils instance = new DyFormOpeUtils();
	public static final String OPE_NOW = "now";
	public static final String OPE_UUID = "uuid";
	public static final String AeolusDyDataPrex ="AeolusDyData_";
	
	public static DyFormOpeUtils getInstance(){
		return instance;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Record<String, Object> getTableRecord(AeolusData data ,DyForm dyform,ChildForm childForm,boolean isinsert) throws FacadeException{
		String fieldprefix = childForm.getFieldprefix();
		String table = childForm.getTable();
		String joincolumn = childForm.getJoincolumn();
		String pkcolumn = childForm.getPkcolumn();
		String relationship = childForm.getRelationship();
		
		Record<String, Object> record = new RecordImpl<String, Object>();
		List<DyFormField> list =  dyform.getFields(table);
		
		// Parameters are looked up by field id, but the record is keyed by field name; a field
		// with no parameter is left out unless an insert operation supplies it.
		for(DyFormField dyFormField:list){
			Object value = data.getParam(dyFormField.getId());
			if(value != null){
				if(value instanceof JSONArray){
					JSONArray datas =(JSONArray) value;
					StringBuffer values = new StringBuffer();
					for(Object val:datas){
						// For example, [a, b, c] builds "a,b,c," and chop trims it to "a,b,c".
						values.append(val+",");
					}
					record.put(dyFormField.getName(), StringUtils.chop(values.toString())); //删除最后一个分隔符
				}else{
					// A page posts "" for an empty or hidden field; a column that is not a character type takes null for it.
					record.put(dyFormField.getName(), "".equals(value) && !dyFormField.getDatatype().matches("(?i).*(char|text|clob).*") ? null : value);
				}
			}
			// On insert a configured operation overrides any submitted value; an operation that
			// handleOpeItems does not recognise gives null and keeps the submitted value.
			if(isinsert && childForm.containsField(dyFormField.getName())){
				//插入语句，也就是新建页面
				//需要前往fields中取操作值
				ChildFormER column = childForm.getField(dyFormField.getName());
				Object ope = handleOpeItems(column.getOpe());
				if(ope!=null){
					record.put(dyFormField.getName(),ope);
				}
			}
		}
		if(joincolumn != null && !"".equals(joincolumn) && pkcolumn != null && !"".equals(pkcolumn)){ //该表单本身主键不为自增加，根据关联字段来判断该数据在其他关联表单中的主键值
			try{
				// For example, "order.id" gives table "order" and column "id"; a value with no
				// dot, or a table with no stored record, throws here and becomes a
				// FacadeException.
				String[] joins = joincolumn.split("\\."); //拆分关联字段[$table.column]，拆成table和column
				String jointable = joins[0];
				String joincol = joins[1];
				Record<String, Object> joindata =	(Record)data.getParam(AeolusDyDataPrex+jointable);
				record.put(pkcolumn, joindata.get(joincol));
			}catch(Exception e){
				throw new FacadeException("", "提交数据异常");
			}
		}
		
		data.addParam(AeolusDyDataPrex+table, record);
		return record;
	}
	
	/**
	 * Matching ignores case; for "uuid" the hyphens are removed, which leaves 32 upper-case hex
	 * characters.
	 */
	public Object handleOpeItems(String ope){
		if(OPE_NOW.equalsIgnoreCase(ope)){
			return DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		}else if(OPE_UUID.equalsIgnoreCase(ope)){
			return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
		}
		return null;
	}
	
}
