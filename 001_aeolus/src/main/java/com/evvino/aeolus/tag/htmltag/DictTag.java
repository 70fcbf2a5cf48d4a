/*
 * Renders a data dictionary as HTML form controls inside a Beetl template, following the same
 * initVar, getDictList, render sequence as the form variant but against fixed V_-prefixed columns.
 * Each option, radio or checkbox also carries value2, value3 and value4 attributes from extra
 * columns. Radios and checkboxes are wrapped in clickable labels. A "show" mode prints only the
 * matching label text. The query can narrow rows by a parent level code or a company id. All state
 * lives in fields filled by initVar, which render calls before any other step.
 */
package com.evvino.aeolus.tag.htmltag;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.utils.FxzUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictTag extends GeneralVarTagBinding {

	private static Logger logger = LoggerFactory.getLogger(DictTag.class);

	private String id;
	private String name;
	private String width = "50px";
	private String value;

	private String dicttype;
	private String pcode;
	private String companyid;

	/**
	 * The "show" mode is an addition to the four form modes.
	 */
	private String showtype = "select";// select/radio/checkbox/text/show
	private Boolean shownull = true;
	private String nulltext = "请选择...";
	private String nullvalue = "";

	private String onclick;
	private String onchange;
	private String disabled;
	private String readonly;

	private String other;
	
	//checkbox api
	private Integer newLine = 0;
 
	
	/**
	 * Used as the FROM table in getDictList, overridable by the tableName attribute.
	 */
	private String tableName = "T_SYS_DICT";
	
	/**
	 * These names are already upper-case and appear in the SELECT list of getDictList, so the
	 * toUpperCase lookups find them unchanged. Pointing them at another column also requires
	 * adding it to that list.
	 */
	private String text = "V_TEXT";
	private String code = "V_VALUE1";
	
	/**
	 * Extra columns copied onto each rendered choice as value2, value3 and value4 attributes, so
	 * page scripts can read data beyond the code.
	 */
	private String V_VALUE2 = "V_VALUE2";
	private String V_VALUE3 = "V_VALUE3";
	private String V_VALUE4 = "V_VALUE4";

	@Override
	public void render() {
		// Fields must be filled before any branch reads them.
		initVar();
		StringBuffer sbf = new StringBuffer();

		if ("select".equals(showtype)) {
			sbf.append("<select ");
			// 公共属性
			sbf.append(appendCommon());
			sbf.append(">");
			
			// 是否显示空白值的选项
			if (shownull) {
				// The placeholder is written ahead of the rows so nullvalue is the first, and by
				// default selected, choice.
				sbf.append("<option ");
				sbf.append("value=\"").append(nullvalue).append("\" > ");
				sbf.append(nulltext).append("</option>");
			}

			// 内容部分
			List<Record<String, Object>> dictList = getDictList();
			if (!FxzUtils.isObjectNull(dictList)) {
				for (Record<String, Object> dataForm : dictList) {
					// Kept as an Object and compared through String.valueOf, so a numeric code
					// matches its decimal text.
					Object val = dataForm.get(code.toUpperCase());
					sbf.append("<option ");
					sbf.append("value=\"").append(dataForm.get(code.toUpperCase())).append("\" ");
					//下拉列表value2、value3、value4
					sbf.append(" value2=\"").append(dataForm.get(V_VALUE2.toUpperCase())).append("\" ");
					sbf.append(" value3=\"").append(dataForm.get(V_VALUE3.toUpperCase())).append("\" ");
					sbf.append(" value4=\"").append(dataForm.get(V_VALUE4.toUpperCase())).append("\" ");
					
					// Needs the whole value to equal the code; comma lists are handled only by
					// isChecked in the checkbox, text and show modes.
					if (!FxzUtils.isObjectNull(value) && value.equals(String.valueOf(val))) {
						sbf.append(" selected=\"selected\" ");
					}
					sbf.append(">");
					sbf.append(dataForm.get(text.toUpperCase()));
					sbf.append("</option>");
				}
			}
			sbf.append("</select >");

		} else if ("radio".equals(showtype)) {
			List<Record<String, Object>> dictList = getDictList();
			//布局
			if (!FxzUtils.isObjectNull(dictList)) {
				for (Record<String, Object> dataForm : dictList) {
					Object val = dataForm.get(code.toUpperCase());
					sbf.append("&nbsp;");
					// Wrapping the input in its label lets a click on the text toggle the input.
					sbf.append("<label style=\"cursor:pointer;\">");
					sbf.append("<input type=\"radio\" ");
					sbf.append(" name=\"").append(name).append("\"");
					// The id joins name and code, so name "sex" with code "1" gives "sex_1"; it
					// differs between choices only while codes differ.
					sbf.append(" id=\"").append(name).append("_").append(dataForm.get(code.toUpperCase())).append("\"");
					sbf.append(" value=\"").append(dataForm.get(code.toUpperCase())).append("\" ");
					//单选框value2、value3、value4
					sbf.append(" value2=\"").append(dataForm.get(V_VALUE2.toUpperCase())).append("\" ");
					sbf.append(" value3=\"").append(dataForm.get(V_VALUE3.toUpperCase())).append("\" ");
					sbf.append(" value4=\"").append(dataForm.get(V_VALUE4.toUpperCase())).append("\" ");
					
					if (!FxzUtils.isObjectNull(value) && value.equals(String.valueOf(val))) {
						sbf.append(" checked=\"checked\" ");
					}
					if (!FxzUtils.isObjectNull(onclick)) {
						sbf.append(" onclick=\"").append(onclick).append("\"");
					}
					// Unlike the form variant, radios here also receive onchange.
					if (!FxzUtils.isObjectNull(onchange)) {
						sbf.append(" onchange=\"").append(onchange).append("\"");
					}
					sbf.append(">");
					sbf.append(dataForm.get(text.toUpperCase()));
					sbf.append("</label>");
				}
			}

		} else if ("checkbox".equals(showtype)) {
			List<Record<String, Object>> dictList = getDictList();
			//布局
			int index = 0;
			if (!FxzUtils.isObjectNull(dictList)) {
				for (Record<String, Object> dataForm : dictList) {
					Object val = dataForm.get(code.toUpperCase());
					sbf.append("&nbsp;");
					sbf.append("<label style=\"cursor:pointer;\">");
					sbf.append("<input type=\"checkbox\" ");
					sbf.append(" name=\"");
					sbf.append(name);
					sbf.append("\"");
					sbf.append(" value=\"");
					sbf.append(dataForm.get(code.toUpperCase()));
					sbf.append("\" ");
					//复选框value2、value3、value4
					sbf.append(" value2=\"").append(dataForm.get(V_VALUE2.toUpperCase())).append("\" ");
					sbf.append(" value3=\"").append(dataForm.get(V_VALUE3.toUpperCase())).append("\" ");
					sbf.append(" value4=\"").append(dataForm.get(V_VALUE4.toUpperCase())).append("\" ");
					
					// Membership in the comma-separated value list, so several boxes can start
					// checked.
					if (isChecked(val)) {
						sbf.append(" checked=\"checked\" ");
					}
					if (!FxzUtils.isObjectNull(onclick)) {
						sbf.append(" onclick=\"").append(onclick).append("\"");
					}
					if (!FxzUtils.isObjectNull(onchange)) {
						sbf.append(" onchange=\"").append(onchange).append("\"");
					}
					sbf.append(">");
					sbf.append(dataForm.get(text.toUpperCase()));
					sbf.append("</label>");
					
					
					// Inserts a break after every newLine-th box, e.g. after the 2nd and 4th of
					// five rows when newLine is 2; zero disables breaks.
					if(newLine != 0){
						index++;
						if(index % newLine == 0){
							sbf.append("<br/>");
						}
					}
				}
			}
		} else if ("text".equals(showtype)) {
			// 这个和select差不多
			List<Record<String, Object>> dictList = getDictList();
			//布局
			if(!FxzUtils.isObjectNull(dictList)){
				for(Record<String, Object> dataForm : dictList){
					Object val = dataForm.get(code.toUpperCase());
					// Writes one input for the first row whose code is in the value list, carrying
					// the code rather than the label.
					if(isChecked(val)){
						sbf.append("<input type=\"text\" ");
						sbf.append(" value=\"").append(dataForm.get(code.toUpperCase())).append("\" ");
						sbf.append(appendCommon());
						sbf.append(">");
						break;
					}
				}
			}
		} else if("show".equals(showtype)){
			// Writes only the label of the first matching row, with no element around it; no match
			// yields empty output.
			List<Record<String, Object>> dictList = getDictList();
			if(!FxzUtils.isObjectNull(dictList)){
				for(Record<String, Object> dataForm : dictList){
					Object val = dataForm.get(code.toUpperCase());
					if(isChecked(val)){
						sbf.append(dataForm.get(text.toUpperCase()));
						break;
					}
				}
			}
		}

		try {
			// A write failure is logged by message only; the exception does not reach the
			// template.
			bw.writeString(sbf.toString());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * An attribute that is absent leaves the field's current value in place; each value is cast to
	 * String.
	 */
	private void initVar() {
		String name = (String) this.getAttributeValue("name");
		this.name = name == null ? this.name : name;
		String id = (String) this.getAttributeValue("id");
		// Uses the freshly resolved name as the fallback id, so name must be read before id.
		this.id = id == null ? this.name : id;
		String width = (String) this.getAttributeValue("width");
		this.width = width == null ? this.width : width;
		String value = (String) this.getAttributeValue("value");
		this.value = value == null ? this.value : value;

		String dicttype = (String) this.getAttributeValue("dicttype");
		this.dicttype = dicttype == null ? this.dicttype : dicttype;
		String pcode = (String) this.getAttributeValue("pcode");
		this.pcode = pcode == null ? this.pcode : pcode;
		String companyid = (String) this.getAttributeValue("companyid");
		this.companyid = companyid == null ? this.companyid : companyid;

		String showtype = (String) this.getAttributeValue("showtype");
		this.showtype = showtype == null ? this.showtype : showtype;
		String shownullStr = (String) this.getAttributeValue("shownull");
		shownullStr = shownullStr == null ? "true" : shownullStr;
		// Only a case-insensitive "false" turns the placeholder off.
		Boolean shownull = !"false".equalsIgnoreCase(shownullStr);
		this.shownull = shownull == null ? this.shownull : shownull;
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
		
		//checkbox api
		String newLineStr = (String) this.getAttributeValue("newLine");
		// A non-numeric newLine makes Integer.valueOf throw NumberFormatException.
		this.newLine = newLineStr == null ? this.newLine : Integer.valueOf(newLineStr);
		
		String tableName = (String) this.getAttributeValue("tableName");
		this.tableName = tableName == null ? this.tableName : tableName;
		
	}

	/**
	 * 公共属性部分拼接
	 * 
	 * @return
	 */
	private String appendCommon() {
		// Builds a space-prefixed attribute string for select and text inputs. disabled and
		// readonly contribute fixed words whenever set, whatever their text, and width goes into
		// an inline style without adding a unit.
		StringBuffer sbf = new StringBuffer();

		if (!FxzUtils.isObjectNull(id)) {
			sbf.append(" id=").append("\"").append(id).append("\"");
		}
		if (!FxzUtils.isObjectNull(name)) {
			sbf.append(" name=").append("\"").append(name).append("\"");
		}
		if (!FxzUtils.isObjectNull(onclick)) {
			sbf.append(" onclick=").append("\"").append(onclick).append("\"");
		}
		if (!FxzUtils.isObjectNull(onchange)) {
			sbf.append(" onchange=").append("\"").append(onchange).append("\"");
		}
		if (!FxzUtils.isObjectNull(disabled)) {
			sbf.append(" disabled=").append("\"").append("disabled").append("\"");
		}
		if (!FxzUtils.isObjectNull(readonly)) {
			sbf.append(" readonly=").append("\"").append("readonly").append("\"");
		}

		if (!FxzUtils.isObjectNull(width)) {
			sbf.append(" style=").append("\"").append("width:").append(width);
			sbf.append("\"");
		}
		// 记录别的长度等属性
		if (!FxzUtils.isObjectNull(other)) {
			sbf.append(" ").append(other).append(" ");
		}

		return sbf.toString();
	}

	/**
	 * 判断是否选中
	 * 
	 * @param val
	 * @return
	 */
	private boolean isChecked(Object val) {
		// Splits value on commas and compares each untrimmed piece with the code's text, so "2,5"
		// checks codes 2 and 5. A null or empty value or code never matches.
		if (FxzUtils.isObjectNull(value) || FxzUtils.isObjectNull(val)) {
			return false;
		}
		String[] str = value.split(",");
		for (String s : str) {
			if (s.equals(val.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 转义SQL字符串中的单引号
	 * 
	 * @param s
	 * @return
	 */
	private static String escapeSql(String s) {
		// Doubling single quotes keeps a quote in the input inside the SQL literal; null is
		// returned as null.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * 查询字典列表
	 * 
	 * @return
	 */
	public List<Record<String, Object>> getDictList() {
		// Normalises a missing company id to an empty string; this changes the field, so later
		// calls see "" and the company filter below is skipped.
		if (companyid == null || "".equals(companyid)) {
			companyid = "";
		}
		List<Record<String, Object>> dictList = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		// Fixed column list; the rows therefore hold keys V_TEXT and V_VALUE1 to V_VALUE9.
		sql.append(" SELECT T.V_TEXT,T.V_VALUE1,T.V_VALUE2,T.V_VALUE3,T.V_VALUE4,T.V_VALUE5,T.V_VALUE6,T.V_VALUE7,T.V_VALUE8,T.V_VALUE9 ");
		sql.append(" FROM ").append(tableName).append(" T WHERE T.V_DICTTYPE = '");
		// V_ISDISABLE is compared with the string '1', not a number.
		sql.append(escapeSql(dicttype)).append("' AND T.V_ISDISABLE = '1' ");
		if (pcode != null && !"".equals(pcode)) {
			// Each of the four underscores matches exactly one character, so pcode "0101" matches
			// level code "01010003" but neither "0101" itself nor "010100030001".
			sql.append(" AND T.V_LEVELCODE LIKE '").append(escapeSql(pcode)).append("____' ");
		} else {
			// Without pcode, every row whose V_PID is '0' is excluded.
			sql.append(" AND T.V_PID != '0' ");
		}
		if (companyid != null && !"".equals(companyid)) {
			// Adds the company filter only for a non-empty company id.
			sql.append(" AND T.V_COMPANYID = '").append(escapeSql(companyid)).append("' ");
		}
		sql.append(" ORDER BY T.N_SEQ ");
		try {
			dictList = ActiveRecordDAOImpl.getInstance().sql(sql.toString()).list();
		} catch (Exception e) {
			logger.error("查询字典列表失败: " + tableName, e);
			// Returns null on any query failure after logging the table name; the render branches
			// test for it before looping.
			return null;
		}
		return dictList;
	}
}
