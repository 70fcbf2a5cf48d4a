package com.evvino.aeolus.data.format;

import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.exception.ValidateException;

/**
 * 字段值格式化接口<br>
 */
public interface ColumnFormat {
	
	/**
	 * 函数解析字段值
	 * <p>参数<br>
	 * <li>column     源字段元数据</li>
	 * <li>value      源字段值</li>
	 * </p>
	 * @param column         源字段元数据
	 * @param value          源字段值
	 * @return 结果字段值
	 * @throws ValidateException 字段值解析失败
	 */
	public Object parseValue(Column column, Object value) throws ValidateException ;
}
