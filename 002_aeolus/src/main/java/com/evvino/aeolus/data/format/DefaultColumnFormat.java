package com.evvino.aeolus.data.format;

import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.util.ErrorCodeUtils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * 字段值格式化规则<br>
 */
public class DefaultColumnFormat implements ColumnFormat {
	
	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
	
	private String datePattern = null;

	/**
	 * 构造方法
	 * <p>参数<br>
	 * <li>datePattern   时间格式化</li>
	 * </p>
	 */
	public DefaultColumnFormat(String datePattern) {
		// An empty or null pattern falls back to yyyy-MM-dd, so the pattern is never empty after
		// construction. setDatePattern skips this fallback.
		if(StringUtils.isEmpty(datePattern)){
			this.datePattern = DEFAULT_DATE_PATTERN;
		}else{
			this.datePattern = datePattern;
		}
	}
	
	/**
	 *  构造方法
	 */
	public DefaultColumnFormat(){
		this(DEFAULT_DATE_PATTERN);
	}
	
	/**
	 * 函数解析字段值
	 * 
	 * @param column      字段元数据 
	 * @param value       字段值
	 * @return 字字段解析值
	 */
	public Object parseValue(Column column, Object value) throws ValidateException {
		// Without column metadata the value passes through unchanged.
		if(column == null){
			return value;
		}
		// Null is handled before type dispatch, so the format methods below never receive null. If
		// a column reports more than one type, date wins over number, then string.
		if(value == null){
			return formatNullValue(column);
		}
		if(column.isDateType()){
			return formatDate(column, value);
		}else if(column.isNumberType()){
			return formatNumber(column, value);
		}else if(column.isStringType()){
			return formatString(column, value);
		}else{
			return formatOther(column, value);
		}
	}
	
	/**
	 * 函数格式化null值
	 * <p>参数<br>
	 * <li>column            字段元数据 </li>
	 * </p>
	 * @return null值格式化后字段解析值
	 * @throws ValidateException 
	 */
	protected Object formatNullValue(Column column) throws ValidateException{
		return null;
	}
	
	/**
	 * 函数格式化时间类型
	 * <p>参数<br>
	 * <li>column            字段元数据 </li>
	 * <li>value             字段值</li>
	 * </p>
	 * @return 时间格式化后字段解析值
	 * @throws ValidateException 
	 */
	protected Object formatDate(Column column, Object value) throws ValidateException{
		if(value instanceof Date){
			return value;
		}else if(value instanceof String){
			String dv = ((String) value);
			// An empty string means no date and yields null rather than a parse error.
			if(StringUtils.isEmpty(dv)){
				return null;
			}
			try {
				// Only the single configured pattern is tried. With the default, a value using '/'
				// separators fails to parse.
				return DateUtils.parseDate(dv, new String[]{datePattern});
			} catch (ParseException e) {
				throw new ValidateException("0024",
						                                ErrorCodeUtils.formatErroDescByErrorCode("0024", dv) ,e);
			}
		}else{
			// Types other than Date and String are rejected. This message names the column instead
			// of the value.
			throw new ValidateException("0024",
	                ErrorCodeUtils.formatErroDescByErrorCode("0024", column.getName()));
		}
	}
	
	/**
	 * 函数格式化数值类型
	 * <p>参数<br>
	 * <li>column            字段元数据 </li>
	 * <li>value             字段值</li>
	 * </p>
	 * @return 数值化后字段解析值
	 * @throws ValidateException 
	 */
	protected Object formatNumber(Column column, Object value) throws ValidateException{
		// Only empty strings become null. Non-empty strings come back as strings and are not
		// converted to numbers.
		if(value instanceof String){
			if(StringUtils.isEmpty(((String) value))){
				return null;
			}else{
				return value;
			}
		}else{
			return value;
		}
	}
	
	/**
	 * 函数格式化字符串类型
	 * <p>参数<br>
	 * <li>column            字段元数据 </li>
	 * <li>value             字段值</li>
	 * </p>
	 * @return 字符串化后字段解析值
	 * @throws ValidateException 
	 */
	protected Object formatString(Column column, Object value) throws ValidateException{
		return value;
	}
	
	
	/**
	 * 函数格式化其他类型
	 * <p>参数<br>
	 * <li>column            字段元数据 </li>
	 * <li>value             字段值</li>
	 * </p>
	 * @return 其他类型格式化后字段解析值
	 * @throws ValidateException 
	 */
	protected Object formatOther(Column column, Object value) throws ValidateException{
		return value;
	}
	
	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}
}
