/*
 * A Beetl tag whose render calls initVar, then writes the HTML that BeetlView.converthtmlByNone
 * produces for a new ModelAndView. initVar overwrites a field only when its attribute is present,
 * so the field initialisers act as defaults. appendCommon turns the fields into select-style
 * attributes, adding multiple-mode data-options. getChooiceStr turns chooice into a list of id
 * objects, and getDataList builds and runs a filtered SELECT on tableName.
 */
package com.evvino.aeolus.tag.htmltag;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.utils.FxzUtils;
import com.evvino.aeolus.view.BeetlView;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTag extends GeneralVarTagBinding {

	private static Logger logger = LoggerFactory.getLogger(TreeTag.class);

	private String 			id;
	private String 			name;//<!-- 字段名，应该与请求中的key名相同 -->
	/**
	 * Default column names for a node's id, label and parent; the node_id, node_text and node_pid
	 * attributes override them.
	 */
	private String 			node_id 	= "ID";//<!-- 结点ID名称 -->
	private String 			node_text 	= "TEXT";//<!-- 结点名称 -->
	private String 			node_pid 	= "PARENT_ID";//<!-- 父结点名称 -->
	private String 			width		= "100px";//<!-- 宽 -->
	private String 			tableName;//<!-- 表名 -->
	private String 			params;//<!-- 表附加语句 -->
	private String 			text;//<!-- TEXT字段 可以使用普通的字段名称 也可以使用sqlAS命令  --> 
	private String 			value;//<!-- VALUE字段 同上  -->
	private String 			chooice 	= "";//<!-- 选中的对象 -->
	private String 			clazz;//<!-- 类class -->
	private boolean 		shownull	= false;//<!-- 添加空行 -->
	private String 			nulltext	= "\u8bf7\u9009\u62e9";//<!-- 默认第一行文本 -->
	private String 			nullvalue	= "";//<!-- 默认第一行值 -->
	private String 			onclick;//<!-- 点击事件 -->
	private String 			onchange;//<!-- 改变事件 -->
	private String			disabled; //<!-- 禁用 -->
	private String			readonly; //<!-- 只读 -->
	private String 			other; //<!-- 其他 -->
	
	private String 			data; //<!-- 本地数据 -->
	private String 			dataurl 	= "";//<!--  远程dataUrl -->
	private String 			data_options= ""; //<!-- 配置项 -->
	private boolean 		multiple	= false;//<!--  选择 -->

	/**
	 * data 本地数据
	 * dataurl
	 * disabled 禁用
	 * readonly 只读
	 *
	 * node_id：结点ID
	 * node_text：结点描述文本
	 * node_pid：父结点ID
	 *
	 * data_options：data-options属性
	 * multiple 多选
	 *
	 */

	public void render() {
		// Any exception, including IOException, is logged by its message only, and nothing is
		// written.
		initVar();
		ModelAndView view;
		try {
			view = new ModelAndView();
			String html = new BeetlView().converthtmlByNone(view);
			bw.writeString(html);
		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * 初始化参数
	 */
	private void initVar(){
		String name 	= (String) getAttributeValue("name");
		this.name 		= name==null?this.name:name;
		String id 		= (String) getAttributeValue("id");
		// id falls back to this.name, which was already updated above, so name="dept" with no id
		// gives id "dept".
		this.id		 	= id==null?this.name:id;
		String width 	= (String) getAttributeValue("width");
		this.width 		= width==null?this.width:width;
		String tableName = (String) getAttributeValue("tableName");
		this.tableName 	= tableName==null?this.tableName:tableName;
		String params 	= (String) getAttributeValue("params");
		this.params 	= params==null?this.params:params;
		String text 	= (String) getAttributeValue("text");
		this.text 		= text==null?this.text:text;
		String value 	= (String) getAttributeValue("value");
		this.value 		= value==null?this.value:value;
		// Concatenating with "" means chooice is never null, an absent attribute gives "", and a
		// non-string value such as 5 becomes "5".
		String chooice 	= ""+(getAttributeValue("chooice")==null?"":getAttributeValue("chooice"));
		this.chooice	= chooice==null?this.chooice:chooice;
		String clazz 	= (String) getAttributeValue("clazz");
		this.clazz	 	= clazz==null?this.clazz:clazz;
		String shownullStr	= (String) getAttributeValue("shownull");
		// An absent shownull counts as "true", and only "false" (in any case) turns it off, so the
		// field's initial false is replaced on each render.
		shownullStr		= shownullStr==null?"true":shownullStr;
		Boolean shownull 		= !"false".equalsIgnoreCase(shownullStr)?true:false;
		this.shownull 	= shownull==null?this.shownull:shownull;
		String nulltext	= (String) getAttributeValue("nulltext");
		this.nulltext	= nulltext==null?this.nulltext:nulltext;
		String nullvalue= (String) getAttributeValue("nullvalue");
		this.nullvalue	= nullvalue==null?this.nullvalue:nullvalue;
		String onclick	= (String) getAttributeValue("onclick");
		this.onclick	= onclick==null?this.onclick:onclick;
		String onchange	= (String) getAttributeValue("onchange");
		this.onchange	= onchange==null?this.onchange:onchange;
		// disabled and readonly stay strings, and appendCommon passes them to
		// FxzUtils.isObjectNull rather than parsing them as booleans.
		String disabled	= (String) getAttributeValue("disabled");
		this.disabled	= disabled==null?this.disabled:disabled;
		String readonly	= (String) getAttributeValue("readonly");
		this.readonly	= readonly==null?this.readonly:readonly;
		String other 	= (String) getAttributeValue("other");
		this.other		= other==null?this.other:other;
		String data 	= (String) getAttributeValue("data");
		this.data		= data==null?this.data:data;
		String dataurl	= (String) getAttributeValue("dataurl");
		this.dataurl	= dataurl==null?this.dataurl:dataurl;
		String data_options= (String) getAttributeValue("data_options");
		this.data_options= data_options==null?this.data_options:data_options;
		String multipleStr = (String) getAttributeValue("multiple");
		multipleStr = multipleStr==null?"false":multipleStr;
		// Only "true" in any case enables multiple; anything else, or an absent attribute, gives
		// false.
		Boolean multiple = "true".equalsIgnoreCase(multipleStr)?true:false;
		this.multiple 	= multiple==null?this.multiple:multiple;
		
		// node
		String node_id	= (String) getAttributeValue("node_id");
		this.node_id	= node_id==null?this.node_id:node_id;
		String node_text= (String) getAttributeValue("node_text");
		this.node_text	= node_text==null?this.node_text:node_text;
		String node_pid	= (String) getAttributeValue("node_pid");
		this.node_pid	= node_pid==null?this.node_pid:node_pid;
		
	}

	/**
	 * 拼凑常用属性
	 */
	private String appendCommon(){
		StringBuffer sbf = new StringBuffer();
		if( !FxzUtils.isObjectNull(id) ) {
			sbf.append(" id=\"").append(id).append("\"");
		}
		if( !FxzUtils.isObjectNull(name) ) {
			sbf.append(" name=\"").append(name).append("\"");
		}
		if( !FxzUtils.isObjectNull(clazz) ) {
			sbf.append(" class=\"").append(clazz).append("\"");
		}
		if( !FxzUtils.isObjectNull(onclick) ) {
			sbf.append(" onclick=\"").append(onclick).append("\"");
		}
		if( !FxzUtils.isObjectNull(onchange) ) {
			sbf.append(" onchange=\"").append(onchange).append("\"");
		}
		if( !FxzUtils.isObjectNull(disabled) ) {
			sbf.append(" disabled=\"disabled\"");
		}
		if( !FxzUtils.isObjectNull(readonly) ) {
			sbf.append(" readonly=\"readonly\"");
		}
		if( !FxzUtils.isObjectNull(width) ) {
			sbf.append(" style=\"width:").append(width).append("\"");
		}
		if( !FxzUtils.isObjectNull(other) ) {
			sbf.append(" ").append(other).append(" ");
		}
		// With a data_options attribute, multiple mode always appends a value list, even for an
		// empty chooice. Without one, the value list is added only when chooice is non-empty.
		if( !FxzUtils.isObjectNull(data_options) ) {
			if(multiple) {
				data_options += ",multiple:true,value:["+getChooiceStr(chooice)+"]";
			}
			sbf.append(" data-options=\"").append(data_options).append("\"");
		} else {
			if(multiple) {
				data_options += "multiple:true";
				if(StringUtils.isNotEmpty(chooice)) {
					data_options += ",value:["+getChooiceStr(chooice)+"]";
				}
				sbf.append(" data-options=\"").append(data_options).append("\"");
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
		// Each entry becomes an id object, so "1,2" gives "{'id':'1'},{'id':'2'}" after chop
		// removes the trailing comma.
		StringBuffer sb = new StringBuffer();
		for(String string : chooice.split(",")) {
			if(string != null) {
				sb.append("{'id':'").append(string).append("'},");
			}
		}
		return StringUtils.chop(sb.toString());
	}

	/**
	 * Builds the same WHERE clause from params as SelectTag, with no ORDER BY and no dictionary
	 * branch. On any exception it logs and returns null.
	 */
	public List<Record<String, Object>> getDataList() {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(tableName).append(" WHERE 1 = 1 ");
		if(!FxzUtils.isObjectNull(params)&&params.length()>3){
			params = params.substring(1,params.length()-1).trim();
			String[] paramArr = params.split(",");
			for(String param : paramArr) {
				if(!FxzUtils.isObjectNull(param)) {
					sql.append(" AND ").append(param.trim()).append(" ");
				}
			}
		}
		logger.debug("SelectTag \u6807\u7b7e\u83b7\u53d6\u8bb0\u5f55sql :" + sql.toString());
		try {
			return ActiveRecordDAOImpl.getInstance().sql(sql.toString()).list();
		} catch (Exception e) {
			logger.error("SelectTag \u6807\u7b7e\u83b7\u53d6\u8bb0\u5f55sql :" + sql , e);
			return null;
		}
	}

}
