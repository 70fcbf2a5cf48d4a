/*
 * Renders an HTML select element from the attributes of a Beetl tag. render first calls initVar,
 * which reloads every field from the tag's attributes. It then calls appendCommon to build the
 * select's attributes. Option rows come from a table query (getDataList, or getDictList for
 * T_SYS_DICT) and from the comma-separated data attribute, and the markup is written to the tag's
 * writer. In multiple mode the select gets an id ending in _tmp and no name, a hidden input
 * carries the name, and the generated data-options script keeps that input in step with the
 * combobox values.
 */
package com.evvino.aeolus.tag.htmltag;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.Auto;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.tag.CommonUtils;
import com.evvino.aeolus.utils.FxzUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTag extends GeneralVarTagBinding {
	
	private static Logger logger = LoggerFactory.getLogger(SelectTag.class);
	
	private final static String EMPTY_STRING = "";
	private String 			id;
	private String 			name;//<!-- 字段名，应该与请求中的key名相同 -->
	private String 			width		= "100px";//<!-- 宽 -->
	private String 			tableName;//<!-- 表名 -->
	private String 			orderBy;//<!-- 排序 -->
	private String 			params;//<!-- 表附加语句 -->
	private String 			text;//<!-- TEXT字段 可以使用普通的字段名称 也可以使用sqlAS命令  -->
	private String 			value;//<!-- VALUE字段 同上  -->
	private String 			chooice 	= EMPTY_STRING;//<!-- 选中的对象 -->
	private String 			cls 		= EMPTY_STRING;//<!-- 类class -->
	/**
	 * initVar reads this with the current value negated as its default, so on a fresh instance an
	 * omitted addFirst becomes false.
	 */
	private boolean 		addFirst	= true;//<!-- 添加默认第一行 -->
	/**
	 * Defaults the same way as addFirst: an omitted shownull turns the initial true into false.
	 */
	private boolean 		shownull	= true;//<!-- 添加空行 -->
	private String 			emptytext	= "\u8bf7\u9009\u62e9";//<!-- 默认第一行文本 -->
	private String 			emptyvalue	= EMPTY_STRING;//<!-- 默认第一行值 -->
	private String 			onclick;//<!-- 点击事件 -->
	private String 			onchange;//<!-- 改变事件 -->
	/**
	 * The Boolean starts as null, but initVar replaces it with false when the attribute is absent,
	 * so appendCommon can unbox it.
	 */
	private Boolean 		disabled 	= null;//<!-- 禁用(不能修改) -->
	private Boolean 		readonly 	= null;//<!-- 只读(不能修改) -->
	private String 			other;//<!-- 其他属性	（将除以上属性外 所有属性必须写在这里面） -->
	
	private String 			data;//<!-- 本地数据 格式为 值-文本,值-文本 -->
	private String 			dataOptions		= EMPTY_STRING;//<!--  多选 dataOptions -->
	private boolean 		multiple		= false;//<!--  多选 multiple 后台自动添加一个hidden标签-->
	private String 			dataUrl;//<!--  远程 dataUrl -->
	private String 			dictPID			= EMPTY_STRING;
	private String 			dictLen			= EMPTY_STRING;
	
	/**
	 *<!-- 下拉列表生成 -->
	 *	<!--  text value --> 显示字段与值字段
	 *	<!--  tableName --> 需要获取到数据的表名，不能填写sql语句；为 T_SYS_DICT 时读取数据字典
	 *	<!--  params    --> 筛选条件 需要加括号，多个条件以逗号分隔
	 *	<!--  orderBy   --> 排序
	 *	<!--  chooice 默认选中项，多个以逗号分隔 -->
	 *	<!--  多选　
	 *		dataOptions data-options 属性
	 *		multiple 后台自动添加一个hidden标签
	 *	-->
	 *
	 *	<!--  仅本地数据
	 *	        data 格式为 值-文本,值-文本 ；不是两段时值与文本相同 -->
	 *	<#select id="Myselect" name="myselect" data="1-A,2-B,3-C" chooice="1"/>
	 */
	/**
	 * 约定
	 * 返回字段名称必须全部大写
	 */
	public void render() {
		// initVar must run first because appendCommon, getDataList and the option loops all read
		// the fields it sets.
		initVar();
		StringBuffer sbf = new StringBuffer();
		sbf.append("<select ");
		sbf.append(appendCommon());
		sbf.append(">");
		// 1.空行操作
		if (addFirst) {
			sbf.append("<option ").append("value=\"").append(emptyvalue).append("\" > ");
			sbf.append(emptytext).append("</option>");
		}

		// This writes the same emptyvalue and emptytext row as addFirst, so with both flags true
		// the list starts with two identical rows.
		if (shownull) {
			sbf.append("<option ").append("value=\"").append(emptyvalue).append("\" > ");
			sbf.append(emptytext).append("</option>");
		}

		// 从数据库获取
		List<Record<String, Object>> dataList = null;
		// dataList stays null when no table is given or when the query fails, and the loop below
		// is then skipped.
		if (!FxzUtils.isObjectNull(tableName)) {
			dataList = getDataList();
		}
		if (!FxzUtils.isObjectNull(dataList)) {
			for (Record<String, Object> dataForm : dataList) {
				// Column keys are looked up in upper case, so value="id" reads key ID. A missing
				// key yields null, which String.valueOf renders as the text null.
				Object val = dataForm.get(value.toUpperCase());
				sbf.append("<option ").append("value=\"").append(new CommonUtils().htmlEncode(String.valueOf(val))).append("\" ");
				// 选中项
				if (!FxzUtils.isObjectNull(chooice)) {
					// Each chooice entry is trimmed and compared as text. For example, chooice "1,
					// 2" selects the rows whose value prints as 1 or 2. An entry listed twice adds
					// selected twice.
					String chooices[] = chooice.split(",");
					for (String cho : chooices) {
						if (cho.trim().equals(String.valueOf(val))) {
							// In multiple mode no option is marked here; the initial values go
							// through data-options instead. An empty-string value is never marked.
							if(!multiple && !EMPTY_STRING.equals(val)) { 
								sbf.append(" selected=\"selected\" ");
							}
						}
					}
				}
				sbf.append(">");
				sbf.append(new CommonUtils().htmlEncode(String.valueOf(dataForm.get(text.toUpperCase())))).append("</option>");
			}
		}
		// 通过data方式
		if (!FxzUtils.isObjectNull(data)) {
			// For data "1-A,2-B,3" the options are 1/A, 2/B and 3/3. An entry with two dashes,
			// such as "1-A-B", has three parts and so shows its value as its text. Unlike database
			// rows, these values are written without HTML encoding.
			String datas[] = data.split(",");
			for (String obj : datas) {
				String[] tmpdata = obj.split("-");
				String val = tmpdata[0];
				String newtext = tmpdata.length == 2 ? tmpdata[1] : tmpdata[0];
				sbf.append("<option ").append("value=\"").append(val).append("\" ");
				// 选中项
				if (!FxzUtils.isObjectNull(chooice)) {
					String chooices[] = chooice.split(",");
					for (String cho : chooices) {
						if (cho.trim().equals(val)) {
							if(!multiple && !EMPTY_STRING.equals(val)) { 
								sbf.append(" selected=\"selected\" ");
							}
						}
					}
				}
				sbf.append(">");
				sbf.append(newtext).append("</option>");
			}
		}
		
		sbf.append("</select>");
		// The hidden input carries the form name, because appendCommon dropped it from the select.
		// The onChange script writes the combobox's values into this input.
		if( multiple ) {
			sbf.append("<input type='hidden' name='").append(name).append("' />");
		}
		// On an IOException only the message is logged, and the markup is not written.
		try {
			bw.writeString(sbf.toString());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		
	}

	/**
	 * dataUrl 的解析过程
	 */
	private String handleRemoteData() {
	 	return null;
	}

	/**
	 * 初始化参数
	 */
	private void initVar(){
		// Each attribute that is absent falls back to the second argument. For width this is an
		// empty string, not the field's initial 100px.
		name = getString("name", EMPTY_STRING);
		id = getString("id", EMPTY_STRING);
		width = getString("width", EMPTY_STRING);
		tableName = getString("tableName", EMPTY_STRING);
		orderBy = getString("orderBy", EMPTY_STRING);
		params = getString("params", EMPTY_STRING);
		text = getString("text", EMPTY_STRING);
		value = getString("value", EMPTY_STRING);
		chooice = getString("chooice", EMPTY_STRING);
		// The template attribute is named class, but it is stored in cls.
		cls = getString("class", EMPTY_STRING);
		
		multiple = getBoolean("multiple", false); 
		addFirst = getBoolean("addFirst", !addFirst);
		shownull = getBoolean("shownull", !shownull);
		// emptytext keeps its current field value when the attribute is absent, unlike emptyvalue,
		// which resets to empty.
		emptytext = getString("emptytext", emptytext);
		emptyvalue = getString("emptyvalue", EMPTY_STRING);
		onclick = getString("onclick", EMPTY_STRING);
		onchange = getString("onchange", EMPTY_STRING);
		disabled = getBoolean("disabled", false);
		readonly = getBoolean("readonly", false);
		other = getString("other", EMPTY_STRING);
		data = getString("data", EMPTY_STRING);
		dataUrl = getString("dataUrl", EMPTY_STRING);
		dataOptions = getString("dataOptions", EMPTY_STRING);
		dictPID = getString("dictPID", EMPTY_STRING);
		dictLen = getString("dictLen", EMPTY_STRING);
	}
	
	/**
	 * 拼凑常用属性
	 */
	private String appendCommon(){
		StringBuffer sbf = new StringBuffer();
		// For id="dept" in multiple mode the select gets id dept_tmp. The script strips _tmp to
		// find the hidden input by [name=dept].
		if( !FxzUtils.isObjectNull(id) ) {
			if(multiple) {
				sbf.append(" id=\"").append(id+"_tmp").append("\"");
			} else {
				sbf.append(" id=\"").append(id).append("\"");
			}
		}
		if( !FxzUtils.isObjectNull(name) && !multiple) {
			sbf.append(" name=\"").append(name).append("\"");
		}
		if( !FxzUtils.isObjectNull(cls) ) {
			if(multiple) {
				sbf.append(" class=\"").append(cls).append("\"");
			} else {
				// Single selects have the substring easyui-combobox removed from the class, so
				// "easyui-combobox w" becomes " w".
				sbf.append(" class=\"").append(cls.replace("easyui-combobox", "")).append("\"");
			}
		}
		if( !FxzUtils.isObjectNull(onclick) ) {
			sbf.append(" onclick=\"").append(onclick).append("\"");
		}
		if( !FxzUtils.isObjectNull(onchange) ) {
			sbf.append(" onchange=\"").append(onchange).append("\"");
		}
		if( disabled ) {
			sbf.append(" disabled=\"disabled\"");
		}
		if( readonly ) {
			sbf.append(" readonly=\"readonly\"");
		}
		if( !FxzUtils.isObjectNull(width) ) {
			sbf.append(" style=\"width:").append(width).append("\"");
		}
		if( !FxzUtils.isObjectNull(other) ) {
			sbf.append(" ").append(other).append(" ");
		}
		// Text is appended to the field itself, and initVar resets it on each render. The
		// onLoadSuccess script waits 300 ms, then loads the combobox with the hidden input's value
		// split on commas.
		if( !FxzUtils.isObjectNull(dataOptions) ) {
			if(multiple) {
				if( !FxzUtils.isObjectNull(width) ) {
					dataOptions += "width:"+width+",";
				}
				dataOptions += "editable:false,multiple:true,onLoadSuccess:function(){var thisid = this.id;";
				dataOptions += "setTimeout(function(){$('#'+thisid).combobox('setValues',$('[name='+thisid.replace('_tmp','')+']').val().split(','));},300);},";
				dataOptions += "onChange:function(rec){$('[name='+this.id.replace('_tmp','')+']').val($('#'+this.id).combobox('getValues'));}";
				// The initial selection is written as a JavaScript array; for example, chooice
				// "1,a" becomes value:[1,'a'].
				if(StringUtils.isNotEmpty(chooice)) {
		    		dataOptions += ",value:["+getChooiceStr(chooice)+"]";
		    	}
			}
			sbf.append(" data-options=\"").append(dataOptions).append("\"");
		} else {
			// When no dataOptions attribute is given, a data-options attribute is written only in
			// multiple mode.
			if(multiple) {
				if( !FxzUtils.isObjectNull(width) ) {
					dataOptions += "width:"+width+",";
				}
				dataOptions += "editable:false,multiple:true,onLoadSuccess:function(){var thisid = this.id;";
				dataOptions += "setTimeout(function(){$('#'+thisid).combobox('setValues',$('[name='+thisid.replace('_tmp','')+']').val().split(','));},300);},";
				dataOptions += "onChange:function(rec){$('[name='+this.id.replace('_tmp','')+']').val($('#'+this.id).combobox('getValues'));}";
				if(StringUtils.isNotEmpty(chooice)) {
		    		dataOptions += ",value:["+getChooiceStr(chooice)+"]";
		    	}
				sbf.append(" data-options=\"").append(dataOptions).append("\"");
			}
		}
		return sbf.toString();
	}

	
	/**
	 * 拼装chooice 多选下使用
	 * @param chooice
	 * @return
	 */
	private String getChooiceStr(String chooice) {
		// Integer entries are written bare and other entries are quoted, each followed by a comma.
		// StringUtils.chop then drops the final comma, so "1,a,2" gives "1,'a',2".
		StringBuffer sb = new StringBuffer();
		for(String string : chooice.split(",")) {
    		if(string != null) {
    			if(FxzUtils.isInteger(string)) {
					sb.append(string).append(",");
				} else {
					sb.append("'").append(string).append("',");
				}
    		}
    	}
		return StringUtils.chop(sb.toString());
	}
	
	public List<Record<String, Object>> getDataList() {
		// The table name is compared without regard to case. The dictionary path ignores params
		// and orderBy.
		if(tableName.equalsIgnoreCase("T_SYS_DICT")) {
			return getDictList();
		}
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(tableName).append(" WHERE 1 = 1 ");
		// params must be wrapped in one character at each end, for example "(A=1, B='x')". After
		// stripping, this gives " AND A=1 AND B='x'". Values of three characters or fewer are
		// ignored. A comma inside a condition splits it in two.
		if(!FxzUtils.isObjectNull(params)&&params.length()>3){
			params = params.substring(1,params.length()-1).trim();
			String[] paramArr = params.split(",");
			for(String param : paramArr) {
				if(!FxzUtils.isObjectNull(param)) {
					sql.append(" AND ").append(param.trim()).append(" ");
				}
			}
		}

		// orderBy is appended as written, for example "NAME DESC".
		if(StringUtils.isNotEmpty(orderBy)){
			sql.append(" ORDER BY ").append(orderBy);
		}
		logger.debug("SelectTag \u6807\u7b7e\u83b7\u53d6\u8bb0\u5f55sql :" + sql.toString());
		try {
			// Any exception is logged and turned into null, so render then emits no database rows.
			return ActiveRecordDAOImpl.getInstance().sql(sql.toString()).list();
		} catch (Exception e) {
			logger.error("SelectTag \u6807\u7b7e\u83b7\u53d6\u8bb0\u5f55sql :" + sql , e);
			return null;
		}
	}

	
	/**
	 * Selects the dictionary rows whose PID equals dictPID (an empty string when the attribute is
	 * absent), sorted by ORDER_KEY and then LEVEL_CODE. A numeric dictLen also keeps only rows
	 * whose DICT_VALUE has that length. A DAOException is logged and returns null.
	 */
	protected List<Record<String, Object>> getDictList(){
		Record<String, Object> param = new RecordImpl();
		param.setColumn("PID",dictPID);
		try {
			Auto.Table table = ActiveRecordDAOImpl.getInstance().auto().table("T_SYS_DICT");
			if(StringUtils.isNotEmpty(dictLen)&&StringUtils.isNumeric(dictLen)){
				table.setCondition("AND", " LENGTH(DICT_VALUE)= "+ dictLen );
			}
			table.addSortOrder("ORDER_KEY","ASC");
			table.addSortOrder("LEVEL_CODE","ASC");
			return table.list(param);
		} catch (DAOException e) {
			logger.error("\u83b7\u53d6\u6570\u636e\u5b57\u5178\u5217\u8868\u53d1\u751f\u5f02\u5e38!",e);
		}
		return null;
	}
	
	/**
	 * 获取字符
	 * @param fieldName 字段名称
	 * @param def 默认值
	 * @return
	 */
	protected String getString(String fieldName,String def){
		// The cast throws ClassCastException if the attribute value is not a String, for example a
		// number passed from the template.
		String v = (String)this.getAttributeValue(fieldName);
		if(v==null) return def;
		return v;
	}
	
	/**
	 * 获取布尔值
	 * @param fieldName 字段名称
	 * @param def 默认值
	 * @return
	 */
	protected Boolean getBoolean(String fieldName,Boolean def){
		Object v = this.getAttributeValue(fieldName);
		if(v==null) return def;
		// Any value whose text is "true", ignoring case, gives true; every other non-null value
		// gives false.
		return Boolean.valueOf(String.valueOf(v));
	}
	
	/**
	 * 获取整数
	 * @param fieldName 字段名称
	 * @param def 默认值
	 * @return
	 */
	protected Integer getInteger(String fieldName,Integer def){
		String v = (String)this.getAttributeValue(fieldName);
		if(v==null) return def;
		// Throws NumberFormatException for text that is not an integer.
		return Integer.valueOf(v);
	}
}
