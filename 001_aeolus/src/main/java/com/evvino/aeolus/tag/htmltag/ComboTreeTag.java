/*
 * Beetl tag that renders a select element for the easyui combotree widget, optionally followed by
 * a script that turns it into a remotely loaded tree. render calls initVar, which keeps a field's
 * existing value when its attribute is absent. It then writes the select with appendCommon's
 * attributes, an optional placeholder option, options from table rows via getDataList and options
 * from the static data list. When dataurl is set, handleRemoteData appends a script that calls
 * combotree on the element's id with the URL and the chosen values built by getChooiceStr. Chosen
 * values arrive as comma-separated text in chooice and mark matching options as selected.
 */
package com.evvino.aeolus.tag.htmltag;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.utils.FxzUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 此标签使用easyui的combotree控件
 * 
 */
public class ComboTreeTag extends GeneralVarTagBinding {

	private static Logger logger = LoggerFactory.getLogger(ComboTreeTag.class);

	private String id;
	private String name;
	private String node_id = "V_ID";
	private String node_text = "V_TEXT";
	private String node_pid = "V_PARENT_ID";
	/**
	 * Default width; a replacement needs a CSS unit because it is written into style="width:...".
	 */
	private String width = "100px";
	private String tableName;
	private String params;
	private String text;
	private String value;
	private String chooice = ""; // 选中的值
	private String clazz;
	/**
	 * initVar replaces this default on every render: with no shownull attribute the placeholder is
	 * shown, and only "false" in any case hides it.
	 */
	private boolean shownull = false;
	/**
	 * Label and value of the placeholder option.
	 */
	private String nulltext = "请选择";
	private String nullvalue = "";
	private String onclick;
	private String onchange;
	/**
	 * Held as text and never parsed: appendCommon adds disabled or readonly whenever isObjectNull
	 * rejects the string.
	 */
	private String disabled;
	private String readonly;
	private String other;

	private String data; // 静态数据，格式如1-正,2-反,3-未曾,4-刚才
	/**
	 * Either a URL, or four comma-separated parts that handleRemoteData expands into query
	 * parameters.
	 */
	private String dataurl = ""; // 远程数据，同easyui的同名属性
	/**
	 * Extra easyui options written into data-options; appendCommon extends this field in place.
	 */
	private String data_options = ""; // 其它语法
	private boolean multiple = false;

	@Override
	public void render() {

		initVar();

		StringBuffer sbf = new StringBuffer();
		sbf.append("<select ");
		sbf.append(this.appendCommon());
		sbf.append(">");
		// The placeholder is written first so that it heads the list.
		if (this.shownull) {
			sbf.append("<option ").append("value=\"").append(this.nullvalue).append("\" > ");
			sbf.append(this.nulltext).append("</option>");
		}
		List<Record<String, Object>> dataList = null;
		if (!FxzUtils.isObjectNull(tableName)) {
			dataList = this.getDataList();
		}
		if (!FxzUtils.isObjectNull(dataList)) {
			for (Record<String, Object> dataForm : dataList) {
				// The value column name is upper-cased before the lookup, as is the text column
				// below.
				Object val = dataForm.get(this.value.toUpperCase());
				sbf.append("<option ").append("value=\"").append(val).append("\" ");
				if (!FxzUtils.isObjectNull(this.chooice)) {
					String[] chooices = this.chooice.split(",");
					for (String cho : chooices) {
						// String.valueOf makes a null lookup compare as the text "null"; chooice
						// entries are trimmed before comparing.
						if (cho.trim().equals(String.valueOf(val))) {
							sbf.append(" selected=\"selected\" ");
						}
					}
				}
				sbf.append(">");
				sbf.append(dataForm.get(this.text.toUpperCase())).append("</option>");
			}
		}

		if (!FxzUtils.isObjectNull(data)) {
			String[] datas = data.split(",");
			for (String obj : datas) {
				String[] _data = obj.split("-");
				String val = _data[0];
				// Example: "1-Yes" gives value 1 and label Yes; "3" gives value and label 3;
				// "1-a-b" has three parts, so the label falls back to 1.
				String text = _data.length == 2 ? _data[1] : _data[0];
				sbf.append("<option ").append("value=\"").append(val).append("\" ");
				if (!FxzUtils.isObjectNull(this.chooice)) {
					String[] chooices = this.chooice.split(",");
					for (String cho : chooices) {
						if (cho.trim().equals(val)) {
							sbf.append(" selected=\"selected\" ");
						}
					}
				}
				sbf.append(">");
				sbf.append(text).append("</option>");

			}
		}
		sbf.append("</select>");

		// A combotree script is emitted only when dataurl is set; the script passes the chosen
		// values itself, which is why appendCommon leaves value out of data-options in that case.
		if (!FxzUtils.isObjectNull(dataurl)) {
			sbf.append(this.handleRemoteData());
		}
		try {
			bw.writeString(sbf.toString());
		}
		catch (IOException e) {
			// A write failure is only logged, and render returns normally.
			logger.error(e.getMessage());
		}
	}

	private String handleRemoteData() {
		// Only exactly four parts are expanded: "tree/load,0,V_ID,V_TEXT" becomes
		// "tree/load?_pid=0&_id=V_ID&_text=V_TEXT"; any other count is used unchanged. The result
		// overwrites the field.
		String[] dataurls = dataurl.split(",");
		if (dataurls.length == 4) {
			dataurl = new StringBuilder(String.valueOf(dataurls[0])).append("?_pid=").append(dataurls[1]).append("&_id=")
					.append(dataurls[2]).append("&_text=").append(dataurls[3]).toString();
		}
		StringBuffer html = new StringBuffer();
		html.append("<script>");
		html.append("$(function(){ ");
		// Targets the same id that appendCommon wrote on the select, which initVar defaults to
		// name.
		html.append(new StringBuilder("$('#").append(this.id).append("').combotree({").toString());
		html.append(new StringBuilder("\turl: '").append(this.dataurl).append("'").toString());
		// value holds the chosen entries as the body of a JavaScript array literal.
		html.append(new StringBuilder("\t,value:[").append(getChooiceStr(this.chooice)).append("]").toString());
		html.append("});");
		html.append("})");
		html.append("</script>");
		return html.toString();
	}

	/**
	 * Each field is replaced only when its attribute is present, so the initializers act as
	 * defaults, and a value set by an earlier render of the same instance stays as well. name is
	 * read before id because a missing id falls back to name: name="dept" with no id gives id
	 * "dept".
	 */
	private void initVar() {
		String name = (String) this.getAttributeValue("name");
		this.name = name == null ? this.name : name;
		String id = (String) this.getAttributeValue("id");
		this.id = id == null ? this.name : id;
		String width = (String) this.getAttributeValue("width");
		this.width = width == null ? this.width : width;

		String tableName = (String) this.getAttributeValue("tableName");
		this.tableName = tableName == null ? this.tableName : tableName;
		String params = (String) this.getAttributeValue("params");
		this.params = params == null ? this.params : params;
		String text = (String) this.getAttributeValue("text");
		this.text = text == null ? this.text : text;
		String value = (String) this.getAttributeValue("value");
		this.value = value == null ? this.value : value;
		// Concatenating with "" accepts a non-string chooice, e.g. an Integer 5 becomes "5"; an
		// absent attribute gives "".
		String chooice = getAttributeValue("chooice") == null ? "" : getAttributeValue("chooice") + "";
		this.chooice = chooice == null ? this.chooice : chooice;
		String clazz = (String) this.getAttributeValue("clazz");
		this.clazz = clazz == null ? this.clazz : clazz;
		String shownullStr = (String) this.getAttributeValue("shownull");
		shownullStr = (shownullStr == null) ? "true" : shownullStr;
		// Absent, or any text other than "false" in any case, shows the placeholder.
		Boolean shownull = !"false".equalsIgnoreCase(shownullStr);
		this.shownull = shownull == null ? this.shownull : shownull.booleanValue();
		String nulltext = (String) this.getAttributeValue("nulltext");
		this.nulltext = nulltext == null ? this.nulltext : nulltext;
		String nullvalue = (String) this.getAttributeValue("nullvalue");
		this.nullvalue = nullvalue == null ? this.nullvalue : nullvalue;
		String onclick = (String) this.getAttributeValue("onclick");
		this.onclick = onclick == null ? this.onclick : onclick;
		String onchange = (String) this.getAttributeValue("onchange");
		this.onchange = onchange == null ? this.onchange : onchange;

		String disabled = (String) this.getAttributeValue("disabled");
		this.disabled = disabled == null ? this.disabled : disabled;
		String readonly = (String) this.getAttributeValue("readonly");
		this.readonly = readonly == null ? this.readonly : readonly;
		String other = (String) this.getAttributeValue("other");
		this.other = other == null ? this.other : other;

		String data = (String) this.getAttributeValue("data");
		this.data = data == null ? this.data : data;
		String dataurl = (String) this.getAttributeValue("dataurl");
		this.dataurl = dataurl == null ? this.dataurl : dataurl;
		String data_options = (String) this.getAttributeValue("data_options");
		this.data_options = data_options == null ? this.data_options : data_options;
		String multiStr = (String) this.getAttributeValue("multiple");
		multiStr = (multiStr == null) ? "false" : multiStr;
		// Only "true" in any case enables multiple selection.
		Boolean multiple = "true".equalsIgnoreCase(multiStr);
		this.multiple = multiple == null ? this.multiple : multiple.booleanValue();

		String node_id = (String) this.getAttributeValue("node_id");
		this.node_id = node_id == null ? this.node_id : node_id;
		String node_text = (String) this.getAttributeValue("node_text");
		this.node_text = node_text == null ? this.node_text : node_text;
		String node_pid = (String) this.getAttributeValue("node_pid");
		this.node_pid = node_pid == null ? this.node_pid : node_pid;

	}

	/**
	 * Writes the select's attributes. It must run once per render and after initVar, because it
	 * appends to data_options in place.
	 */
	private String appendCommon() {
		StringBuffer sbf = new StringBuffer();
		if (!FxzUtils.isObjectNull(this.id)) {
			sbf.append(" id=\"").append(this.id).append("\"");
		}
		if (!FxzUtils.isObjectNull(this.name)) {
			sbf.append(" name=\"").append(this.name).append("\"");
		}
		if (!FxzUtils.isObjectNull(this.clazz)) {
			sbf.append(" class=\"").append(this.clazz).append("\"");
		}
		if (!FxzUtils.isObjectNull(this.onclick)) {
			sbf.append(" onclick=\"").append(this.onclick).append("\"");
		}
		if (!FxzUtils.isObjectNull(this.onchange)) {
			sbf.append(" onchange=\"").append(this.onchange).append("\"");
		}
		if (!FxzUtils.isObjectNull(this.disabled)) {
			sbf.append(" disabled=\"disabled\"");
		}
		if (!FxzUtils.isObjectNull(this.readonly)) {
			sbf.append(" readonly=\"readonly\"");
		}
		if (!FxzUtils.isObjectNull(this.width)) {
			sbf.append(" style=\"width:").append(this.width).append("\"");
		}
		if (!FxzUtils.isObjectNull(this.other)) {
			sbf.append(" ").append(this.other).append(" ");
		}
		// When data_options is given, multiple and value follow it with leading commas. With only
		// multiple set, data_options starts from "multiple:true"; example: multiple, no dataurl,
		// chooice "a" gives data-options="multiple:true,value:['a']".
		if (!FxzUtils.isObjectNull(this.data_options)) {
			if (this.multiple) {
				this.data_options += ",multiple:true";
			}
			if (StringUtils.isNotEmpty(chooice) && FxzUtils.isObjectNull(dataurl)) {
				// escapeHtml keeps double quotes in the value list from ending the data-options
				// attribute.
				this.data_options += ",value:[" + StringEscapeUtils.escapeHtml(getChooiceStr(chooice)) + "]";
			}
			sbf.append(" data-options=\"").append(this.data_options).append("\"");
		}
		else if (this.multiple) {
			this.data_options += "multiple:true";
			if (StringUtils.isNotEmpty(chooice) && FxzUtils.isObjectNull(dataurl)) {
				this.data_options += ",value:[" + StringEscapeUtils.escapeHtml(getChooiceStr(chooice)) + "]";
			}
			sbf.append(" data-options=\"").append(this.data_options).append("\"");
		}
		return sbf.toString();
	}

	/**
	 * Builds the body of a JavaScript array: parts that FxzUtils.isInteger accepts go in bare, and
	 * the others are single-quoted and JavaScript-escaped. StringUtils.chop then removes the
	 * trailing comma. Parts are not trimmed before the test.
	 */
	private String getChooiceStr(String chooice) {
		StringBuffer sb = new StringBuffer();
		String[] strs = chooice.split(",");
		for (String string : strs) {
			if (string != null) {// 1300,'超市','xxxx'
				if (FxzUtils.isInteger(string)) {
					sb.append(string + ",");
				}
				else {
					sb.append("'" + StringEscapeUtils.escapeJavaScript(string) + "',");
				}
			}
		}
		return StringUtils.chop(sb.toString());
	}

	/**
	 * Builds SELECT * FROM tableName WHERE 1 = 1 plus one AND per params entry, with no ORDER BY,
	 * so options follow the order in which the database returns rows; its log lines carry the
	 * label SelectTag.
	 */
	public List<Record<String, Object>> getDataList() {

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(this.tableName).append(" WHERE 1 = 1 ");

		if (!FxzUtils.isObjectNull(this.params) && this.params.length() > 3) {
			// Example: "[A=1, B=2]" becomes " AND A=1 AND B=2"; the stripped text replaces the
			// field, and a condition cannot contain a comma because the list is split on commas.
			this.params = this.params.substring(1, this.params.length() - 1).trim();
			String[] paramArr = this.params.split(",");
			for (String param : paramArr) {
				if (!FxzUtils.isObjectNull(param)) {
					sql.append(" AND ").append(param.trim()).append(" ");
				}
			}
		}
		logger.debug(new StringBuilder("SelectTag 标签获取记录sql :").append(sql.toString()).toString());
		try {
			return ActiveRecordDAOImpl.getInstance().sql(sql.toString()).list();
		}
		catch (Exception e) {
			logger.error(new StringBuilder("SelectTag 标签获取记录sql :").append(sql).toString(), e);
			// Errors are logged and returned as null, which render tests with isObjectNull before
			// writing table options.
			return null;
		}
	}

}
