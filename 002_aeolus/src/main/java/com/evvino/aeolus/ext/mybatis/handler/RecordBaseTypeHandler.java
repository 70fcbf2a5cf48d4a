/*
 * Converts values between Java and JDBC for MyBatis in both directions. Writing goes through
 * parseInputParam: dates become Timestamps, JSON objects and maps are written as JSON text behind
 * an object marker, JSON arrays, collections and non-byte arrays behind an array marker, and all
 * else passes through. Reading goes through parseResultValue, which turns a Clob into a String and
 * then lets parseJSON rebuild a JSONObject or JSONArray from text carrying either marker, so a
 * value written as a map reads back as a JSONObject.
 */
package com.evvino.aeolus.ext.mybatis.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * 数据库类型与JAVA类型转换处理器
 * @ClassName RecordBaseTypeHandler
 */
public class RecordBaseTypeHandler extends BaseTypeHandler<Object>{

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i,
			Object parameter, JdbcType jdbcType) throws SQLException {
		// The jdbcType given by MyBatis is ignored; the converted value is left to the driver's
		// setObject to map.
		ps.setObject(i, parseInputParam(parameter));
	}
	
	@Override
	public Object getNullableResult(ResultSet rs, String columnName)
			throws SQLException {
		Object val = rs.getObject(columnName);
		return parseResultValue(val);
	}

	@Override
	public Object getNullableResult(ResultSet rs, int columnIndex)
			throws SQLException {
		Object val = rs.getObject(columnIndex);
		return parseResultValue(val);
	}

	@Override
	public Object getNullableResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		Object val = cs.getObject(columnIndex);		
		return parseResultValue(val);
	}

	/**
	 * 将JAVA参数值转换成数据库类型 集合参数值跟JSONOBJECT类型，转换成带特殊标识的字符串再存入DB
	 * AEOLUS_JSON_OBJECT AEOLUS_JSON_ARRAY
	 * @Title parseInputParam
	 * @param parameter
	 * @return
	 * @throws SQLException
	 */
	protected Object parseInputParam(Object parameter) throws SQLException{
		if(parameter == null){
			return null;
		}
		
		if(parameter instanceof Date){
			// Any Date subtype, java.sql ones included, is rebuilt as a Timestamp from its
			// millisecond time, so both the date and the time of day reach the column.
			return new Timestamp(((Date)parameter).getTime());
		}
		if(parameter instanceof JSONObject){
			return new StringBuilder("~$AEOLUS_JSON_OBJECT$~:").append(JSON.toJSONString(parameter)).toString();
		}
		if(parameter instanceof JSONArray){
			return new StringBuilder("~$AEOLUS_JSON_ARRAY$~:").append(JSON.toJSONString(parameter)).toString();
		}
		if(parameter instanceof Map){
			return new StringBuilder("~$AEOLUS_JSON_OBJECT$~:").append(JSON.toJSONString(parameter)).toString();
		}
		if(parameter instanceof Collection){
			return new StringBuilder("~$AEOLUS_JSON_ARRAY$~:").append(JSON.toJSONString(parameter)).toString();
		}
		// Byte arrays are checked before the general array case so binary data stays raw instead
		// of becoming JSON text.
		if(parameter instanceof byte[] || parameter instanceof Byte[]){
			return parameter;
		}
		if(parameter.getClass().isArray()){
			return new StringBuilder("~$AEOLUS_JSON_ARRAY$~:").append(JSON.toJSONString(parameter)).toString();
		}
		
		return parameter;
	}
	
	/**
	 * 将DB类型转换为JAVA参数 特殊标识的字符串按照JSONOBJECT跟JSONARRAY的方式转换
	 * @Title parseResultValue
	 * @param val
	 * @return
	 * @throws SQLException
	 */
	protected Object parseResultValue(Object val) throws SQLException{
		if(val == null){
			return null;
		}
		if(val instanceof Clob){
			Clob clob = (Clob)val;
			// Clob positions start at 1, so this reads the whole content as one String before
			// checking for a marker.
			String value = clob.getSubString(1, (int) clob.length());
			return parseJSON(value);
		}
		return parseJSON(val);
	}
	
	private Object parseJSON(Object value){
		if(value instanceof String){
			String val = (String)value;
			if(StringUtils.startsWith("~$AEOLUS_JSON_OBJECT$~:", val)){
				return JSONObject.parseObject(StringUtils.substring(val, "~$AEOLUS_JSON_OBJECT$~:".length()));
			}
			if(StringUtils.startsWith("~$AEOLUS_JSON_ARRAY$~:", val)){
				// For example, stored text ~$AEOLUS_JSON_ARRAY$~:[1,2] has the marker's length cut
				// off and the rest, [1,2], parses as a JSONArray holding 1 and 2.
				return JSONObject.parseArray(StringUtils.substring(val, "~$AEOLUS_JSON_ARRAY$~:".length()));
			}
			return val;
		}
		return value;
	}

}
