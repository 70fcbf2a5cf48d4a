package com.evvino.aeolus.utils;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.database.IntrospectedColumn;
import com.evvino.aeolus.dyform.dao.TableCacheUtils;
import com.evvino.aeolus.exception.ValidateException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Bean创建辅助类，用于从参数和字符串等初始化Bean
 *
 */
public class BeanCreator {
	
	/**
	 * 根据表单和表名生成Record，主键字段为ID
	 * @param data
	 * @param tablename
	 * @return
	 */
	public static Record<String, Object> createDataForm(AeolusData data, String tablename){
		// Overloads that take no key field name use ID as the key field.
		return createDataForm(data, tablename, "ID");
	}
	
	/*
	 * 根据存储过程信息创建存储过程参数
	 */
	public static Record<String, Object> createProDataForm(String paramName, int paramIO, int paramType,Object paramValue){
		Record<String, Object> dataForm = new RecordImpl();
		dataForm.put("paramName", paramName);
		dataForm.put("paramIO", paramIO);
		dataForm.put("paramType", paramType);
		dataForm.put("paramValue", paramValue);
		return dataForm;
	}
	
	/**
	 * 根据表单和表名（不带前缀）生成Record
	 * @param data
	 * @param tablename
	 * @param keyfield
	 * @return
	 */
	public static Record<String, Object> createDataForm(AeolusData data, String tablename, String keyfield){
		// Table columns and the key field are put first, and then putAll copies the request record
		// over them.
		Record<String, Object> dataForm = getTableRecord(data, tablename, keyfield);
		dataForm.putAll(data.getRecord());
		return dataForm;
    }
	
	/**
	 * @param data
	 * @param arrName 数组表在前台的命名规则，一般是数组表 ID
	 * @param tablename
	 * @return
	 */
	public static List<Record<String, Object>> createDataFormArray(AeolusData data, String arrName, String tablename){
		return createDataFormArray(data, arrName, tablename, "ID");
	}
	
	/**
	 * @param data
	 * @param arrName 数组表在前台的命名规则，一般是数组表 ID
	 * @param tablename
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<Record<String, Object>> createDataFormArray(AeolusData data, String arrName, String tablename, String keyfield){
		// Builds one record per submitted row. The row count comes from the parameter arrName, or
		// from arrName[] when the form posted array-style names. With neither, the result is
		// empty. For example, three values for ID[] give three records.
		List<Record<String, Object>> dataList = new ArrayList<Record<String,Object>>();
		HttpServletRequest request = data.getHttpServletRequest();
				
		Map<?, ?> paramMap = request.getParameterMap();
		
		int len = 0;
		boolean isarray = false;
		if(paramMap.containsKey(arrName)){
			len = request.getParameterValues(arrName).length;
		}else{
			if(request.getParameterValues(arrName + "[]")!=null){
				len = request.getParameterValues(arrName + "[]").length;
			    isarray=true;
			}
		}
		Record<String, Object> dataForm = getTableRecord(data, tablename, keyfield);
		for(int i=0; i<len; i++){
			Record<String, Object> tmp = new RecordImpl();
			// Candidate columns are all keys of the table record, including the key field and
			// anything already in the request record.
			for(Iterator<String> iterator = dataForm.keySet().iterator(); iterator.hasNext();){
				String columnName = iterator.next();			
	            // In array mode each column is looked up with a [] suffix, so NAME is read from
	            // NAME[]. Names that already carry [] are used as they are.
	            List<Object> values = data.getParamsMap().get(columnName + ((isarray && !columnName.contains("[]")) ? "[]" : ""));
				//某一条记录没有该键值时跳过该列
				if(values!=null && values.size()!=0 && values.size()>i){
					// A row only gets the columns whose value list reaches index i, so shorter
					// lists leave later records without that column. The [] suffix is stripped
					// from the stored key.
					tmp.put(columnName.replace("[]", ""), values.get(i)==null ? null : values.get(i));
				}
			}						
			dataList.add(tmp);
		}
		
		return dataList;
	}

	/**
	 * Puts every table column that has a non-null request parameter into the record from
	 * data.getRecord() and returns that same record. Callers therefore receive the request's
	 * record, not a fresh one.
	 */
	private static Record<String, Object> getTableRecord(AeolusData data, String tablename, String keyfield){
		Record<String, Object> param = data.getRecord();
		
		List<IntrospectedColumn> columns = TableCacheUtils.getInstance().getColumns(tablename);
		for(IntrospectedColumn introspectedColumn : columns){
			Object obj = data.getParam(introspectedColumn.getName());
			if(null!=obj)
				param.put(introspectedColumn.getName(), obj);
		}
		
		// The key field is put even when its parameter is missing, unlike the columns above, which
		// skip null values.
		param.put(keyfield, data.getParam(keyfield));

		return param;
	}
	
	private Record<String, Object> getTableRecord(AeolusData data, String tablename) {
		return getTableRecord(data, tablename, "ID");
	}
	/**
	 * 生成表单信息
	 * @param object
	 * @return
	 * @throws Exception 
	 */
	public static Object createFormObject(Object object) throws Exception{
		// The class needs a public no-argument constructor. Every non-static declared field, private
		// included, needs a public getter (or an is-getter) and a setter taking the field's type, named by
		// capitalising the first letter: name gives getName and setName. Otherwise getMethod
		// throws. Inherited fields are not copied, and each getter result is handed straight to
		// the setter.
		Class<?> classType = object.getClass(); 		//获得对象的类类型
		Object obj = classType.getConstructor().newInstance();
		Field[] fields = classType.getDeclaredFields(); //获得属性集合 
		for(Field field : fields){ 						//循环field 
			String name = field.getName();  			//获得属性的名字  
			String firstLetter = name.substring(0, 1).toUpperCase();  //将属性的首字符大写，方便构造get，set方法 
			String getMethodName = "get" + firstLetter + name.substring(1);  //获得该属性的get方法名
		    String setMethodName = "set" + firstLetter + name.substring(1);  //获得该属性的set方法名
		    if(Modifier.isStatic(field.getModifiers())) continue;
		    Method getMethod;
		    try {
		    	getMethod = classType.getMethod(getMethodName);           //获得属性的get方法
		    } catch (NoSuchMethodException e) {
		    	getMethod = classType.getMethod("is" + firstLetter + name.substring(1));
		    }
		    Method setMethod = classType.getMethod(setMethodName,field.getType());  	//获得属性的set方法
		    Object value = getMethod.invoke(object);         //Method类的invoke()方法，[获取]该属性值 
		    setMethod.invoke(obj, value);			//Method类的invoke()方法，[设置]该属性值
		}
		
		
		return obj;
	}  
	                                                               
	/**
	 * 创建一个集合记录中的对象
	 * @param data
	 * @param tableName
	 * @param dataFormCollect
	 * @return
	 */
	public static List<Record<String, Object>> createBatchDataForm(AeolusData data, String tableName, Collection<Record<String, Object>> dataFormCollect){
		return createBatchDataForm(data, tableName, "ID", dataFormCollect);
	}
	
	/**
	 * 从一个集合创建对象集合
	 * @param data
	 * @param tableName
	 * @param dataFormCollect
	 * @return
	 */
	public static List<Record<String, Object>> createBatchDataForm(AeolusData data, String tableName, String keyfield, Collection<Record<String, Object>> dataFormCollect){
		List<Record<String, Object>> dataList = new ArrayList<Record<String,Object>>();
		// A collection judged null or empty yields an empty list.
		if(FxzUtils.isObjectNull(dataFormCollect)){
			return dataList;
		}
		for(Record<String, Object> dataForm : dataFormCollect){
			// Each entry is copied from its input item through copyDataForm, so the result has one
			// entry per input item.
			Record<String, Object> tmp = copyDataForm(data, tableName, keyfield, dataForm);
			dataList.add(tmp);
		}
		return dataList;
	}
	
	/**
	 * 拷贝一条对象
	 * @param dataForm
	 * @return
	 */
	public static Record<String, Object> copyDataForm(AeolusData data, String tableName, Record<String, Object> dataForm){
		return copyDataForm(data, tableName, "ID", dataForm);
	}
	
	/**
	 * 拷贝一条记录
	 * @param data
	 * @param tableName
	 * @param keyfield
	 * @param dataForm
	 * @return
	 */
	public static Record<String, Object> copyDataForm(AeolusData data, String tableName, String keyfield, Record<String, Object> dataForm){
		Record<String, Object> tmp = new RecordImpl(); 
		// Table columns with non-null values in the given record are copied, and the key field is
		// always put.
		List<IntrospectedColumn> columns = TableCacheUtils.getInstance().getColumns(tableName);
		for(IntrospectedColumn introspectedColumn : columns){
			Object obj = dataForm.get(introspectedColumn.getName());
			if(null!=obj)
				tmp.put(introspectedColumn.getName(), obj);
		}
		tmp.put(keyfield, dataForm.get(keyfield));
		return tmp;
	}
	
	/**
	 * 拷贝一个集合
	 * @param dataList
	 * @return
	 */
	public static List<Record<String, Object>> copyDataForm(AeolusData data, String tableName, List<Record<String, Object>> dataList){
		return copyDataForm(data, tableName, "ID", dataList);
	}
	
	/**
	 * 拷贝一个集合
	 * @param dataList
	 * @return
	 */
	public static List<Record<String, Object>> copyDataForm(AeolusData data, String tableName, String keyfield, List<Record<String, Object>> dataList){
		List<Record<String, Object>> tmpList = new ArrayList<Record<String,Object>>();
		for(Record<String, Object> dataForm : dataList){
			tmpList.add(BeanCreator.copyDataForm(data, tableName, keyfield, dataForm));
		}
		return tmpList;
	}
}
