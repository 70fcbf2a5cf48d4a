/*
 * Beetl tag that renders a group of checkboxes, each followed by its label, from two optional
 * sources written in order: rows read from a database table, then a static comma list in the data
 * attribute. render calls initVar to load attributes into fields and getDataList to fetch rows.
 * For every box it draws a fresh random id before appendCommon copies the shared fields into the
 * box's attributes. A box is checked when its value matches any comma-separated entry in chooice.
 * getDataList builds a SELECT from tableName, params and orderBy, except that the dictionary table
 * is routed to getDictList, which queries through the DAO's table builder.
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

public class CheckboxTag extends GeneralVarTagBinding {

	private static Logger logger = LoggerFactory.getLogger(CheckboxTag.class);

	private static final String EMPTY_STRING = "";

	private String id = EMPTY_STRING;
	private String name = EMPTY_STRING;
	private String width = EMPTY_STRING;
	private String tableName = EMPTY_STRING;
	/**
	 * Appended verbatim after ORDER BY when not empty.
	 */
	private String orderBy;
	/**
	 * Bracketed condition list such as "[A=1, B='x']"; getDataList strips its first and last
	 * characters and overwrites the field with the result.
	 */
	private String params = EMPTY_STRING;
	private String text = EMPTY_STRING;
	/**
	 * Column names; render upper-cases them before reading a row, so "dictValue" reads DICTVALUE.
	 */
	private String value = EMPTY_STRING;
	private String chooice = EMPTY_STRING;
	private String cls = EMPTY_STRING;
	private String onclick = EMPTY_STRING;
	private String onchange = EMPTY_STRING;

	/**
	 * initVar sets these to false when the attribute is absent, which appendCommon relies on
	 * because it unboxes them directly.
	 */
	private Boolean disabled = null;
	private Boolean readonly = null;
	private String other = EMPTY_STRING;

	/**
	 * Static items written as "value-label" and separated by commas, e.g. "1-Yes,0-No".
	 */
	private String data;
	private String dataUrl;
	/**
	 * Parent key and value-length filter, used only when tableName names the dictionary table.
	 */
	private String dictPID = EMPTY_STRING;
	private String dictLen = EMPTY_STRING;

	@Override
	public void render() {
		initVar();

		StringBuffer sbf = new StringBuffer();

		List<Record<String, Object>> dataList = null;
		// Rows are fetched only when tableName is set; a failed query returns null, which the
		// isObjectNull check below tests before iterating.
		if (!FxzUtils.isObjectNull(tableName)) {
			dataList = this.getDataList();
		}
		if (!FxzUtils.isObjectNull(dataList)) {
			for (Record<String, Object> dataForm : dataList) {
				sbf.append("<input type=\"checkbox\"");
				// Each box gets its own 32-character upper-case hex id from a random UUID with the
				// dashes removed, because the boxes share every other attribute; no id tag
				// attribute is read.
				this.id = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
				sbf.append(this.appendCommon());

				// A null lookup prints as value="null", and such a box is never checked, because
				// the test below requires val != null.
				Object val = dataForm.get(this.value.toUpperCase());
				sbf.append(" ").append("value=\"").append(val).append("\" ");
				if (!FxzUtils.isObjectNull(this.chooice)) {
					String[] chooices = this.chooice.split(",");
					for (String cho : chooices) {
						// Entries are trimmed, so chooice "1, 2" checks values 1 and 2; an empty
						// value never matches.
						if (val != null && (cho.trim().equals(val.toString())) && !"".equals(val.toString())) {
							sbf.append(" checked=\"checked\" ");
						}
					}
				}
				sbf.append("/>");
				// The label comes from the text column, also upper-cased, inside a span after the
				// box.
				sbf.append(new StringBuilder("<span>").append(dataForm.get(this.text.toUpperCase())).toString()).append("</span>");
			}
		}

		if (!FxzUtils.isObjectNull(data)) {
			String[] datas = data.split(",");
			for (String obj : datas) {
				// Example: "1-Yes" gives value 1 and label Yes; "3" gives value and label 3;
				// "1-a-b" splits into three parts, so the label falls back to 1.
				String[] tmpdata = obj.split("-");
				String val = tmpdata[0];
				String newtext = tmpdata.length == 2 ? tmpdata[1] : tmpdata[0];
				sbf.append("<input type=\"checkbox\"");
				this.id = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
				sbf.append(this.appendCommon());

				sbf.append(" ").append("value=\"").append(val).append("\" ");
				if (!FxzUtils.isObjectNull(this.chooice)) {
					String[] chooices = this.chooice.split(",");
					for (String cho : chooices) {
						if ((cho.trim().equals(val)) && !"".equals(val)) {
							sbf.append(" checked=\"checked\" ");
						}
					}
				}
				sbf.append("/>");
				// Static labels are written bare, without the span used for table rows.
				sbf.append(newtext);
			}
		}

		try {
			bw.writeString(sbf.toString());
		}
		catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Must run first in render. Every field except id is reloaded on each call, including the
	 * Boolean flags that appendCommon unboxes, and render assigns id per box.
	 */
	private void initVar() {

		name = getString("name", "");
		width = getString("width", "");
		tableName = getString("tableName", "");
		orderBy = getString("orderBy", "");
		params = getString("params", "");
		text = getString("text", "");
		value = getString("value", "");
		chooice = getString("chooice", "");
		// Reads the attribute named class, not cls.
		cls = getString("class", "");
		onclick = getString("onclick", "");
		onchange = getString("onchange", "");

		disabled = getBoolean("disabled", false);
		readonly = getBoolean("readonly", false);
		other = getString("other", "");

		data = getString("data", "");
		dataUrl = getString("dataUrl", "");

		dictPID = getString("dictPID", "");
		dictLen = getString("dictLen", "");
	}

	/**
	 * Attribute string shared by every box; it reads id at call time, so render must assign the
	 * new id first. dataUrl is only emitted as a plain attribute, and nothing here fetches it.
	 */
	private String appendCommon() {
		StringBuffer sbf = new StringBuffer();

		if (!FxzUtils.isObjectNull(id))
			sbf.append(" id=\"").append(id).append("\"");

		if (!FxzUtils.isObjectNull(name))
			sbf.append(" name=\"").append(name).append("\"");

		if (!FxzUtils.isObjectNull(onclick))
			sbf.append(" onclick=\"").append(onclick).append("\"");

		if (!FxzUtils.isObjectNull(cls))
			sbf.append(" class=\"").append(cls).append("\"");

		if (!FxzUtils.isObjectNull(onchange))
			sbf.append(" onchange=\"").append(onchange).append("\"");

		if (!FxzUtils.isObjectNull(dataUrl))
			sbf.append(" dataUrl=\"").append(dataUrl).append("\"");

		if (disabled)
			sbf.append(" disabled=\"disabled\"");

		if (readonly)
			sbf.append(" readonly=\"readonly\"");

		if (!FxzUtils.isObjectNull(width))
			sbf.append(" style=\"width:").append(width).append("\"");

		if (!FxzUtils.isObjectNull(other))
			sbf.append(" ").append(other).append(" ");

		return sbf.toString();
	}

	public List<Record<String, Object>> getDataList() {
		// The dictionary table, matched ignoring case, bypasses the SQL below, so params and
		// orderBy have no effect for it.
		if (this.tableName.equalsIgnoreCase("T_SYS_DICT")) {
			return this.getDictList();
		}
		StringBuffer sql = new StringBuffer();
		// WHERE 1 = 1 lets every condition below be appended the same way, with a leading AND.
		sql.append("SELECT * FROM ").append(this.tableName).append(" WHERE 1 = 1 ");

		// Stripping the wrapping pair needs more than three characters; example "[A=1, B='x']"
		// becomes " AND A=1 AND B='x'". Because the list is split on commas, no single condition
		// can contain a comma.
		if (!FxzUtils.isObjectNull(this.params) && this.params.length() > 3) {
			this.params = this.params.substring(1, this.params.length() - 1).trim();
			String[] paramArr = this.params.split(",");
			for (String param : paramArr) {
				if (!FxzUtils.isObjectNull(param)) {
					sql.append(" AND ").append(param.trim()).append(" ");
				}
			}
		}
		if (StringUtils.isNotEmpty(this.orderBy)) {
			sql.append(new StringBuilder(" ORDER BY ").append(this.orderBy).toString());
		}
		logger.debug(new StringBuilder("CheckboxTag 标签获取记录sql :").append(sql.toString()).toString());
		try {
			return ActiveRecordDAOImpl.getInstance().sql(sql.toString()).list();
		}
		catch (Exception e) {
			logger.error(new StringBuilder("CheckboxTag 标签获取记录sql :").append(sql).toString(), e);

			// Failures are logged with the full SQL and handed to render as null rather than
			// thrown.
			return null;
		}
	}

	/**
	 * 获取数据字典的下拉列表
	 */
	protected List<Record<String, Object>> getDictList() {
		Record<String, Object> param = new RecordImpl();
		// Only dictionary rows whose PID equals dictPID are listed.
		param.setColumn("PID", this.dictPID);
		try {
			Auto.Table table = ActiveRecordDAOImpl.getInstance().auto().table("T_SYS_DICT");
			// The length filter applies only to a non-empty, all-digit dictLen; e.g. "4" adds
			// LENGTH(DICT_VALUE)= 4, while "4a" is ignored.
			if (StringUtils.isNotEmpty(dictLen) && StringUtils.isNumeric(dictLen)) {
				table.setCondition("AND", new StringBuilder(" LENGTH(DICT_VALUE)= ").append(dictLen).toString());
			}
			// Sort by ORDER_KEY, then LEVEL_CODE, both ascending.
			table.addSortOrder("ORDER_KEY", "ASC");
			table.addSortOrder("LEVEL_CODE", "ASC");
			return table.list(param);
		}
		catch (DAOException e) {
			logger.error("获取数据字典列表发生异常!", e);
			return null;
		}
	}

	// =============================== 公用方法 =============================

	protected String getString(String fieldName, String def) {
		// A non-string attribute fails this cast with ClassCastException.
		String v = (String) this.getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		return v;
	}

	protected Boolean getBoolean(String fieldName, Boolean def) {
		Object v = this.getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		// Yields true only for "true" in any case; initVar passes false as the default for
		// absence.
		return Boolean.valueOf(String.valueOf(v));
	}

	protected Integer getInteger(String fieldName, Integer def) {
		String v = (String) this.getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		// Throws NumberFormatException for non-numeric text.
		return Integer.valueOf(v);
	}
}
