/*
 * Builds a group of HTML radio inputs and writes it to the tag output. render first copies every
 * attribute into fields through initVar. It then emits one input per record loaded through
 * tableName (a generic query, or the dictionary table via getDictList), followed by one input per
 * entry of the data attribute. Each input gets a fresh random id and the shared attributes from
 * appendCommon. Values listed in chooice are marked checked.
 */
package com.evvino.aeolus.tag.htmltag;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.Auto;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.utils.FxzUtils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioTag extends GeneralVarTagBinding {
	private static Logger logger  = LoggerFactory.getLogger(RadioTag.class);
	private static final String EMPTY_STRING = "";
	private String id;
    private String name;
    private String width = EMPTY_STRING;
    private String tableName;
    private String orderBy;
    private String params;
    private String text;
    private String value;
    private String chooice;
    private String cls;
    private String onclick;
    private String onchange;
    /**
     * These start null and are unboxed in appendCommon, so initVar must run before it.
     */
    private Boolean disabled = null;
    private Boolean readonly = null;
    private String other;
    private String data;
    private String dataUrl;
	private String dictPID = EMPTY_STRING;
	private String dictLen = EMPTY_STRING;

	@SuppressWarnings("rawtypes")
	public void render() {
		this.initVar();
		StringBuffer sbf = new StringBuffer();
		List<Record<String, Object>> dataList = null;
		if (!FxzUtils.isObjectNull(tableName)) {
			dataList = this.getDataList();
		}
		if (!FxzUtils.isObjectNull(dataList)) {
			for (Record<String, Object> dataForm : dataList) {
				sbf.append("<input type=\"radio\"");
				// A new 32-character upper-case UUID without dashes replaces the id field for each
				// input, so ids stay unique and the id attribute does not reach the output.
				id = java.util.UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
				sbf.append(this.appendCommon());
				// Column keys are looked up by the upper-cased value and text names. For example,
				// value "dictValue" reads key "DICTVALUE".
				Object val = dataForm.get(this.value.toUpperCase());
				sbf.append(" ").append("value=\"").append(val).append("\" ");
				if (!FxzUtils.isObjectNull(this.chooice)) {
					String[] chooices = this.chooice.split(",");
					for (String cho : chooices) {
						// chooice is split on commas and trimmed, so "1, 3" checks the inputs with
						// values 1 and 3. A null column value compares as "null".
						if (cho.trim().equals(String.valueOf(val))) {
							sbf.append(" checked=\"checked\" ");
						}
					}
				}
				sbf.append("/>");
				sbf.append("<span>" + dataForm.get(this.text.toUpperCase()))
						.append("</span>");
			}
		}
		if (!FxzUtils.isObjectNull(this.data)) {
			String[] datas = this.data.split(",");
			for (String item : datas) {
				// Entries take the form "value-text": "1-Yes,0-No" gives value 1 labelled Yes. An
				// entry with no dash, or with more than one, uses its first part as both value and
				// label.
				String[] tmpdata = item.split("-");
				String val = tmpdata[0];
				String newtext = tmpdata.length == 2 ? tmpdata[1] : tmpdata[0];
				sbf.append("<input type=\"radio\"");
				id = java.util.UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
				sbf.append(this.appendCommon());
				sbf.append(" ").append("value=\"").append(val).append("\" ");
				if (!FxzUtils.isObjectNull(this.chooice)) {
					String[] chooices = this.chooice.split(",");
					for (String cho : chooices) {
						if (cho.trim().equals(val)) {
							sbf.append(" checked=\"checked\" ");
						}
					}
				}
				sbf.append("/>");
				sbf.append(newtext);
			}
		}
		try {
			// Write failures are only logged and are not rethrown.
			bw.writeString(sbf.toString());
		}
		catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Resets every field on each render. Missing string attributes become empty and missing flags
	 * become false, so nothing from an earlier render on this instance carries over.
	 */
	private void initVar() {
		this.name = this.getString("name", EMPTY_STRING);
		this.id = this.getString("id", EMPTY_STRING);
		this.width = this.getString("width", EMPTY_STRING);
		this.tableName = this.getString("tableName", EMPTY_STRING);
		this.orderBy = this.getString("orderBy", EMPTY_STRING);
		this.params = this.getString("params", EMPTY_STRING);
		this.text = this.getString("text", EMPTY_STRING);
		this.value = this.getString("value", EMPTY_STRING);
		this.chooice = this.getString("chooice", EMPTY_STRING);
		this.cls = this.getString("cls", EMPTY_STRING);
		this.onclick = this.getString("onclick", EMPTY_STRING);
		this.onchange = this.getString("onchange", EMPTY_STRING);
		this.disabled = this.getBoolean("disabled", false);
		this.readonly = this.getBoolean("readonly", false);
		this.other = this.getString("other", EMPTY_STRING);
		this.data = this.getString("data", EMPTY_STRING);
		this.dataUrl = this.getString("dataUrl", EMPTY_STRING);
		this.dictPID = this.getString("dictPID", EMPTY_STRING);
		this.dictLen = this.getString("dictLen", EMPTY_STRING);
	}

	/**
	 * Each attribute is added only when set. The other attribute is inserted raw, padded with
	 * spaces.
	 */
	private String appendCommon() {
		StringBuffer sbf = new StringBuffer();
		if (!FxzUtils.isObjectNull(this.id))
			sbf.append(" id=\"").append(this.id).append("\"");
		if (!FxzUtils.isObjectNull(this.name))
			sbf.append(" name=\"").append(this.name).append("\"");
		if (!FxzUtils.isObjectNull(this.cls))
			sbf.append(" class=\"").append(this.cls).append("\"");
		if (!FxzUtils.isObjectNull(this.onclick))
			sbf.append(" onclick=\"").append(this.onclick).append("\"");
		if (!FxzUtils.isObjectNull(this.onchange))
			sbf.append(" onchange=\"").append(this.onchange).append("\"");
		if (!FxzUtils.isObjectNull(this.dataUrl))
			sbf.append(" dataUrl=\"").append(this.dataUrl).append("\"");
		if (disabled)
			sbf.append(" disabled=\"disabled\"");
		if (readonly)
			sbf.append(" readonly=\"readonly\"");
		if (!FxzUtils.isObjectNull(this.width))
			sbf.append(" style=\"width:").append(this.width).append("\"");
		if (!FxzUtils.isObjectNull(this.other))
			sbf.append(" ").append(this.other).append(" ");
		return sbf.toString();
	}

	public List<Record<String, Object>> getDataList() {
		// Tables named T_SYS_DICT, in any case, are read through getDictList instead of the
		// generic query.
		if (this.tableName.equalsIgnoreCase("T_SYS_DICT"))
			return getDictList();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(this.tableName).append(" WHERE 1 = 1 ");
		// The first and last characters of params are stripped, and the rest is split on commas.
		// For example, "[STATUS=1, TYPE='A']" appends " AND STATUS=1" and " AND TYPE='A'". The
		// params field keeps the stripped text.
		if (!FxzUtils.isObjectNull(this.params) && this.params.length() > 3) {
			this.params = this.params.substring(1, this.params.length() - 1).trim();
			String[] paramArr = this.params.split(",");
			for (String param : paramArr) {
				if (!FxzUtils.isObjectNull(param))
					sql.append(" AND ").append(param.trim()).append(" ");
			}
		}
		if (StringUtils.isNotEmpty(this.orderBy))
			sql.append(" ORDER BY " + this.orderBy);
		logger.debug("RadioTag 标签获取记录sql :" + sql.toString());
		try {
			// On a query failure, the error is logged and null is returned in place of a list.
			return ActiveRecordDAOImpl.getInstance().sql(sql.toString()).list();
		}
		catch (Exception e) {
			logger.error("RadioTag 标签获取记录sql :" + sql, e);
		}
		return null;
	}
	
	/**
	 * Selects dictionary rows whose PID equals dictPID, sorted by ORDER_KEY and then LEVEL_CODE. A
	 * non-empty numeric dictLen also limits the length of DICT_VALUE.
	 */
	protected List<Record<String, Object>> getDictList() {
		Record<String,Object> param = new RecordImpl();
		param.setColumn("PID", this.dictPID);
		try {
			Auto.Table table = ActiveRecordDAOImpl.getInstance().auto().table("T_SYS_DICT");
			if(StringUtils.isNotEmpty(this.dictLen) && StringUtils.isNumeric(this.dictLen)) {
				table.setCondition("AND", " LENGTH(DICT_VALUE)= " + this.dictLen);
			}
			table.addSortOrder("ORDER_KEY", "ASC");
			table.addSortOrder("LEVEL_CODE", "ASC");
			return table.list(param);
		} catch (DAOException e) {
			logger.error("获取数据字典列表发生异常!", e);
		}
		return null;
	}

	/**
	 * The cast throws ClassCastException when the attribute is set to a non-String value.
	 */
	protected String getString(String fieldName, String def) {
		String v = (String) getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		return v;
	}

	protected Boolean getBoolean(String fieldName, Boolean def) {
		Object v = getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		// The value is compared through its text, so true or "TRUE" give true and any other text
		// gives false.
		return Boolean.valueOf(String.valueOf(v));
	}

	protected Integer getInteger(String fieldName, Integer def) {
		String v = (String) getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		// Integer.valueOf throws NumberFormatException for text that is not a decimal integer.
		return Integer.valueOf(v);
	}
}
