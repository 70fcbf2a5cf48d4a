/*
 * Checks dictionary values against T_SYS_DICT by counting rows that match both the type and the
 * value, through the active-record DAO.
 */
package com.evvino.aeolus.tag;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;

import org.apache.commons.lang.StringUtils;

/**
 * 数据字典校验函数(模板中以ognlDict注册),查询T_SYS_DICT
 */
public class OgnlDict {

	/**
	 * 字典类型dictCode(DICT_TYPE)下是否存在值为value的字典项(DICT_VALUE),空值视为通过
	 */
	public boolean hasDictValue(String dictCode, Object value) throws DAOException {
		if (value == null || StringUtils.isEmpty(value.toString())) {
			return true;
		}
		// Both values are bound as parameters, not spliced into the SQL. A non-string value is
		// compared by its toString form.
		int count = ActiveRecordDAOImpl.getInstance().auto().table("T_SYS_DICT")
				.setCondition("AND", "DICT_TYPE = #{type}")
				.setCondition("AND", "DICT_VALUE = #{value}")
				.count(new RecordImpl().setColumn("type", dictCode).setColumn("value", value.toString()));
		return count > 0;
	}
}
