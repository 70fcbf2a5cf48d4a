/*
 * Copies string properties onto an object through reflection. The public one-argument methods
 * whose names start with "set" are collected and keyed by name. The properties are copied into a
 * map. For each entry a setter name is built from the key, the value is converted to that setter's
 * parameter type and the setter is invoked. A key with no matching setter stops the loop with
 * error code 0015.
 */
package com.evvino.aeolus.util;

import com.evvino.aeolus.exception.AeolusException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * @desc : HTTP请求参数处理工具类
 */
public abstract class AttributesUtils {

	/**
	 * 根据指定的目标对象，使用HTTP请求参数属性，设值目标对象
	 * @param target
	 * @param properties
	 */
	public static void setAttributes(Object target, Properties properties) throws Exception {
		Class<?> clazz = target.getClass();
		// getMethods returns only public methods, including inherited ones. When setters are
		// overloaded on one name, only the one getMethods lists last is kept.
		Map<String,SetMethodMetaData> methods = getSetMethods(clazz);
		Map<String,String> params = new HashMap<String,String>();
		// stringPropertyNames includes keys from the defaults and skips any entry whose key or
		// value is not a String.
		for (String key : properties.stringPropertyNames()) {
			params.put(key, properties.getProperty(key));
		}
		setAttributes(methods,params,target);
	}
	/**
	 * 
	 * @param methods
	 * @param params
	 * @param target
	 */
	private static void setAttributes(Map<String, SetMethodMetaData> methods, 
			Map<String, String> params,Object target) throws Exception {
		
		Method method = null;
		String methodName = null;
		SetMethodMetaData set = null;
		Object parsedValue = null;
		for(Map.Entry<String, String> param : params.entrySet()){
			methodName = getSetMethodName(param.getKey());
			set = methods.get(methodName);
			// HashMap iteration order is undefined, so when this exception is thrown, an unknown
			// set of other entries may already have been applied to the target.
			if(set == null){
				throw new AeolusException("0015",ErrorCodeUtils.formatErroDescByErrorCode("0015",param.getKey()));
			}
			method = set.getMethod();
			// For example, key "port" with value "8080" resolves to setPort(int) and is passed
			// Integer 8080. A non-numeric value for a numeric setter throws NumberFormatException
			// out of this method.
			parsedValue = parseValue(set.getParameterTypes()[0],param.getValue());
			method.invoke(target, parsedValue);
		}
		
	}
	/**
	 * 参数值转换
	 * @param type
	 * @param value
	 * @return
	 */
	private static Object parseValue(Class<?> type,String value){
		if(int.class == type) {
			return Integer.parseInt(value);
		} else if(byte.class == type) {
			return Byte.parseByte(value);
		} else if(boolean.class == type) {
			// parseBoolean never throws. Any text other than "true", in any letter case, becomes
			// false.
			return Boolean.parseBoolean(value);
		} else if(double.class == type) {
			return Double.parseDouble(value);
		} else if(float.class == type) {
			return Float.parseFloat(value);
		} else if(long.class == type) {
			return Long.parseLong(value);
		} else if(short.class == type) {
			return Short.parseShort(value);
		} else if(String.class == type) {
			return value;
		}else{
			// For any other parameter type, null is passed to the setter.
			return null;//只针对基本类型
		}
	}
	/**
	 * 根据参数名称，获取对应的set方法名称
	 * @param name
	 * @return
	 */
	private static String getSetMethodName(String name) {
		// The first character is upper-cased and the rest is kept, so "maxSize" becomes
		// "setMaxSize". An empty name throws StringIndexOutOfBoundsException.
		return new StringBuilder("set")
			.append(name.substring(0,1).toUpperCase())
			.append(name.substring(1,name.length())).toString();
	}
	/**
	 * 获取指定类的所有Set开头的方法元数据
	 * @param clazz
	 * @return
	 */
	private static Map<String,SetMethodMetaData> getSetMethods(Class<?> clazz){
		Method[] methods = clazz.getMethods();
		Map<String,SetMethodMetaData> sets = new HashMap<String,SetMethodMetaData>();
		SetMethodMetaData set = null;
		for(Method method : methods){
			Class[] parameterTypes = method.getParameterTypes();
			String methodName = method.getName();
			if(parameterTypes != null
				&& 1 == parameterTypes.length
				&& methodName.startsWith("set")){
				set = new SetMethodMetaData(method,parameterTypes);
				sets.put(methodName,set);
			}
		}
		return sets;
	}
	
	/**
	 * Pairs a setter with its parameter types so that the conversion step can read the first type
	 * without calling reflection again.
	 */
	static class SetMethodMetaData{
		
		private Method method;
		
		private Class<?>[] parameterTypes;

		public SetMethodMetaData(Method method,Class<?>[] parameterTypes){
			this.method = method;
			this.parameterTypes = parameterTypes;
		}
		public Method getMethod() {
			return this.method;
		}
		public Class<?>[] getParameterTypes() {
			return parameterTypes;
		}
	}
}
