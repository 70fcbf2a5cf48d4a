package com.evvino.aeolus.dyform;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 动态表单-表字段
 * 1.字段名称一定不能使用数据库字段保留字
 */
public class DyFormField implements Cloneable,Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable. Serializing also needs
	 * value to hold null or a serializable object.
	 */
	private static final long serialVersionUID = 8701507087255923697L;
	
	/**
	 * 字段id
	 */
	protected String id="";
	
	protected String table="";//字段所属的表名,支持单个表单关联多个表
	
	protected String fieldprefix="";//字段前缀
	
	protected boolean systemfield = false;//是否为系统内置字段
	
	/**
	 * 表单ID
	 */
	protected String formid="";
	/**
	 * 字段名(英文，不能中文)
	 */
	protected String name="";
	/**
	 * 字段标题 (用于显示)
	 */
	protected String title="";
	/**
	 * 是否是主键，默认false
	 */
	protected boolean pk=false;
	/**
	 * 字段在生成数据库中的类型
	 */
	protected String gdatatype="";
	
	/**
	 * 是否是索引，默认false
	 */
	protected boolean index=false;
	
	
	/**
	 * 是否列表显示
	 */
	protected boolean listshow=false;
	
	/**
	 * 是否列表排序
	 */
	protected boolean listsort=false;
	
	/**
	 * 列表显示长度
	 */
	protected String listwidth="";
	
	/**
	 * 列表显示对齐方式
	 */
	protected String listalign="left";
	
	/**
	 * 默认排序方式
	 */
	protected String defaultsort="";
	
	
	/**
	 * 行 *
	 */
	protected int row=0;
	/**
	 * 列
	 */
	protected int col=0;
	
	/**
	 * 保存方式
	 */
	protected String savemode="1";
	
	protected boolean required=false;
	
	protected boolean show=true;
	/**
	 * 字段在生成数据库中的类型
	 */
	protected String datatype="";
	
	protected String datalength="";
	
	/**
	 * This is the only Integer field, and it stays null until set, while the string fields default
	 * to "".
	 */
	protected Integer sqltype;//数据库字段类型,在生成数据库时生成
	
	/**
	 * 默认值
	 */
	protected String defaultvalue="";
	/**
	 * 字段描述
	 */
	protected String comment="";
	/**
	 * UI显示类型
	 */
	protected String uitype="text";
	/**
	 * 初始值
	 */
	protected String initvalue="";
	/**
	 * 可选值列表 
	 * 
	 * 例如：aa,bb,cc,dd
	 * 
	 *  
	 */
	protected String lists="";
	
	/**
	 * 动态列表配置JSON
	 */
	protected String dylistconfig="";
	
	/**
	 * 样式类名
	 */
	protected String classname="";
	
	/**
	 * 内敛样式
	 */
	protected String style="";
	/**
	 * 只读，默认false
	 */
	protected boolean readonly=false;
	/**
	 *字段描述
	 */
	protected String description="";
	
	/**
	 * 脚本(例如：requried)
	 */
	protected String script="";
	
	/**
	 * 扩展信息(json格式)
	 */
	protected String extendinfo="";
	/**
	 * 扩展信息1
	 */
	protected String extendinfo1="";
	/**
	 * 扩展信息2
	 */
	protected String extendinfo2="";
	/**
	 * 扩展信息3
	 */
	protected String extendinfo3="";
	/**
	 *  扩展信息4
	 */
	protected String extendinfo4="";
	/**
	 *  扩展信息5
	 */
	protected String extendinfo5="";
	
	protected String onclick="";
	protected String ondblclick="";
	protected String onfocus="";
	protected String onchange="";
	protected String onblur="";
	
	/**
	 * label的长度
	 */
	protected String labelwidth="";
	/**
	 * 组件的长度
	 */
	protected String compwidth="";
	
	/**
	 * html代码
	 */
	protected String html="";
	
	/**
	 * 字段值
	 */
	protected Object value=null;
	
	/**
	 * 验证器
	 */
	protected String validator="";
	
	/**
	 * 是否有内置的验证器
	 */
	protected boolean hasBuiltinValidator=true;
	
	/**
	 * 系统内置的验证参数
	 */
	protected String systemValidateRules="";
	
	/**
	 * 查询类型 noquery:不参与查询，fuzzyQuery:模糊查询，equal:相等
	 */
	protected String querytype="";
	
	/**
	 * 查询条件boolean
	 * 查询类型为noquery，为.;
	 * 查询类型为布尔值或单选框时,为=;
	 * 查询语句为数值类型且不含横线,为=;
	 * 查询语句为数值类型且含横线,为between;
	 * 查询语句为日期类型,为like;
	 * 查询语句为其他,为like
	 */
	protected String condition="";
	
	/**
	 * 跨度
	 */
	protected String rowspan="";
	
	/**
	 * 子表类型
	 */
	protected String childFormType="";
	
	/**
	 * UIType选项
	 * @return map
	 */
	public static final Map listUitype(){
		// LinkedHashMap keeps insertion order, so the options appear in this order with the
		// default "text" first. A new map is built on every call, so a caller may change it. The
		// keys are the values stored in uitype.
		Map ui = new LinkedHashMap();
		ui.put("text", "通用");
		ui.put("hint", "提示");
		ui.put("num", "数字");
		ui.put("amount","金额");
		ui.put("password", "密码");
		ui.put("datetime", "日期时间");
		ui.put("date", "日期");
		ui.put("time", "时间");
		ui.put("yearmonth", "年月");
		ui.put("boolean", "真假");
		ui.put("checkboxgroup", "多选组");
		ui.put("email", "邮件地址");
		ui.put("selectlist", "列表信息");
		ui.put("ip", "IP地址");
		ui.put("file", "文件");
		ui.put("multifile", "多文件");
		ui.put("textarea", "大文本");
		ui.put("image", "图片");
		ui.put("multiimage", "多图片");
		ui.put("button", "按钮");
		ui.put("rstree", "单资源树选择");
		ui.put("rstree_multi", "多资源树选择");
		ui.put("dytree_curr","当前表单资源树控件");
		ui.put("dytree","表单资源树");
		ui.put("richtextarea", "多彩文档");
		ui.put("curruser", "当前用户");
		ui.put("currdept", "所属部门");
		ui.put("url", "URL");
		ui.put("radio", "真假radio");
		ui.put("radiogroup", "单选组");
		ui.put("hidden", "隐藏域");
		ui.put("searchbox", "搜索框");
		ui.put("linkageselect", "联动下拉控件");
		ui.put("codeeditor", "代码编辑器");
		ui.put("customhtml", "自定义HTML");
		return ui;
	}
	
	/**
	 * QueryType 选项
	 * @return map
	 */
	public static final Map listQueryType(){
		// Ordered like listUitype. The keys are the values stored in querytype, with "noquery"
		// first.
		Map list = new LinkedHashMap();
		list.put("noquery", "不使用搜索");
		list.put("fuzzyQuery", "模糊搜索");
		list.put("prefixQuery", "前缀搜索");
		list.put("suffixQuery", "后缀搜索");
		list.put("equal", "等于");
		list.put("noequal", "不等于");
		list.put("queryYear", "年份");
		list.put("queryYearMonth", "年月");
		list.put("date", "日期");
		return list;
	}
	/**
	 * 比较二个字段是否相等
	 * 比较id,name,pk,index,defaultvalue,datatype,comment,gdatatype
	 * 八个字段
	 * @param comparefield
	 * @return true:是相等 false:不相等
	 */
	public boolean equalField(DyFormField comparefield){
		// Only these eight attributes are compared. Title, uitype, list and layout settings are
		// ignored, so fields differing only there count as equal. The name is trimmed and compared
		// ignoring case; every other string is compared exactly. This side's values must be
		// non-null, or a NullPointerException is thrown. comparefield must not be null, but its
		// values may be.
		if(!this.getId().equals(comparefield.getId())){//ID不相等
			return false;
		}
		if(!this.getName().equalsIgnoreCase(comparefield.getName())){//字段名不相等
			return false;
		}
		if(this.isPk()!=comparefield.isPk()){//主键不相等
			return false;
		}
		if(this.isIndex()!=comparefield.isIndex()){//索引不相等
			return false;
		}
		if(!this.getDefaultvalue().equals(comparefield.getDefaultvalue())){//默认值不相等
			return false;
		}
		if(!this.getDatatype().equals(comparefield.getDatatype())){//数据库类型不相等
			return false;
		}
		if(!this.getComment().equals(comparefield.getComment())){//描述不相等
			return false;
		}
		if(!this.getGdatatype().equals(comparefield.getGdatatype())){//数据库字段类型不相等
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		// The trimmed name is written back, so the first read changes the stored value: " code "
		// becomes "code" for good. A null name stays null.
		if(this.name!=null){
			this.name=this.name.trim();
		}
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * @return the pk
	 */
	public boolean isPk() {
		return pk;
	}

	/**
	 * @param pk the pk to set
	 */
	public void setPk(boolean pk) {
		this.pk = pk;
	}

	/**
	 * @return the gdatatype
	 */
	public String getGdatatype() {
		return gdatatype;
	}

	/**
	 * @param gdatatype the gdatatype to set
	 */
	public void setGdatatype(String gdatatype) {
		this.gdatatype = gdatatype;
	}


	/**
	 * @return the index
	 */
	public boolean isIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(boolean index) {
		this.index = index;
	}

	/**
	 * @return the row
	 */
	public int getRow() {
		return row;
	}

	/**
	 * @param row the row to set
	 */
	public void setRow(int row) {
		this.row = row;
	}

	/**
	 * @return the col
	 */
	public int getCol() {
		return col;
	}

	/**
	 * @param col the col to set
	 */
	public void setCol(int col) {
		this.col = col;
	}


	/**
	 * @return the datatype
	 */
	public String getDatatype() {
		return datatype;
	}

	/**
	 * @param datatype the datatype to set
	 */
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	/**
	 * @return the defaultvalue
	 */
	public String getDefaultvalue() {
		return defaultvalue;
	}

	/**
	 * @param defaultvalue the defaultvalue to set
	 */
	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}


	public String getUitype() {
		return uitype;
	}

	public void setUitype(String uitype) {
		// Null or empty falls back to "text", the field's default, so this setter never leaves
		// uitype null or empty.
		if("".equals(uitype)||uitype==null){
			uitype="text";
		}
		this.uitype = uitype;
	}

	/**
	 * @return the initvalue
	 */
	public String getInitvalue() {
		return initvalue;
	}

	/**
	 * @param initvalue the initvalue to set
	 */
	public void setInitvalue(String initvalue) {
		this.initvalue = initvalue;
	}

	/**
	 * @return the lists
	 */
	public String getLists() {
		return lists;
	}

	/**
	 * @param lists the lists to set
	 */
	public void setLists(String lists) {
		this.lists = lists;
	}

	/**
	 * @return the classname
	 */
	public String getClassname() {
		return classname;
	}

	/**
	 * @param classname the classname to set
	 */
	public void setClassname(String classname) {
		this.classname = classname;
	}

	/**
	 * @return the readonly
	 */
	public boolean isReadonly() {
		return readonly;
	}

	/**
	 * @param readonly the readonly to set
	 */
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/**
	 * @return the listshow
	 */
	public boolean isListshow() {
		return listshow;
	}

	/**
	 * @param listshow the listshow to set
	 */
	public void setListshow(boolean listshow) {
		this.listshow = listshow;
	}

	

	/**
	 * @return the listsort
	 */
	public boolean isListsort() {
		return listsort;
	}

	/**
	 * @param listsort the listsort to set
	 */
	public void setListsort(boolean listsort) {
		this.listsort = listsort;
	}

	

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	

	/**
	 * @return the script
	 */
	public String getScript() {
		return script;
	}

	/**
	 * @param script the script to set
	 */
	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * @return the extendinfo
	 */
	public String getExtendinfo() {
		return extendinfo;
	}

	/**
	 * @param extendinfo the extendinfo to set
	 */
	public void setExtendinfo(String extendinfo) {
		this.extendinfo = extendinfo;
	}

	/**
	 * 
	 * @return the onclick
	 */
	public String getOnclick() {
		return onclick;
	}

	/**
	 * 
	 * @param onclick the onclick to set
	 */
	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	/**
	 * 
	 * @return the ondblclick
	 */
	public String getOndblclick() {
		return ondblclick;
	}

	/**
	 * 
	 * @param ondblclick the ondblclick to set
	 */
	public void setOndblclick(String ondblclick) {
		this.ondblclick = ondblclick;
	}

	/**
	 * 
	 * @return the onfocus
	 */
	public String getOnfocus() {
		return onfocus;
	}

	/**
	 * 
	 * @param onfocus the onfocus to set
	 */
	public void setOnfocus(String onfocus) {
		this.onfocus = onfocus;
	}

	/**
	 * 
	 * @return the onchange
	 */
	public String getOnchange() {
		return onchange;
	}

	/**
	 * 
	 * @param onchange the onchange to set
	 */
	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}

	/**
	 * 
	 * @return the onblur
	 */
	public String getOnblur() {
		return onblur;
	}

	/**
	 * 
	 * @param onblur the onblur to set
	 */
	public void setOnblur(String onblur) {
		this.onblur = onblur;
	}

	/**
	 * @return the html
	 */
	public String getHtml() {
		return html;
	}

	/**
	 * @param html the html to set
	 */
	public void setHtml(String html) {
		this.html = html;
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		// A null or empty id becomes "F" plus the UUID with its four hyphens removed, in upper
		// case: 1 + 32 = 33 characters. So setId never stores an empty id, though the field starts
		// as "" until setId is called.
		if(id==null||"".equals(id)){
			id="F"+UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
		}
		this.id = id;
	}
	
	/**
	 * @return the labelwidth
	 */
	public String getLabelwidth() {
		return labelwidth;
	}

	/**
	 * @param labelwidth the labelwidth to set
	 */
	public void setLabelwidth(String labelwidth) {
		this.labelwidth = labelwidth;
	}

	/**
	 * @return the compwidth
	 */
	public String getCompwidth() {
		return compwidth;
	}

	/**
	 * @param compwidth the compwidth to set
	 */
	public void setCompwidth(String compwidth) {
		this.compwidth = compwidth;
	}
	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	/**
	 * @return the formid
	 */
	public String getFormid() {
		return formid;
	}
	/**
	 * @param formid the formid to set
	 */
	public void setFormid(String formid) {
		this.formid = formid;
	}
	/**
	 * @return the validator
	 */
	public String getValidator() {
		return validator;
	}
	/**
	 * @param validator the validator to set
	 */
	public void setValidator(String validator) {
		this.validator = validator;
	}
	/**
	 * @return the querytype
	 */
	public String getQuerytype() {
		return querytype;
	}
	/**
	 * @param querytype the querytype to set
	 */
	public void setQuerytype(String querytype) {
		this.querytype = querytype;
	}
	/**
	 * 
	 * @return condition
	 */
	public String getCondition() {
		return condition;
	}
	/**
	 * 
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}
	/**
	 * @return the rowspan
	 */
	public String getRowspan() {
		return rowspan;
	}
	/**
	 * @param rowspan the rowspan to set
	 */
	public void setRowspan(String rowspan) {
		this.rowspan = rowspan;
	}
	/**
	 * @return the listwidth
	 */
	public String getListwidth() {
		return listwidth;
	}
	/**
	 * @param listwidth the listwidth to set
	 */
	public void setListwidth(String listwidth) {
		this.listwidth = listwidth;
	}
	/**
	 * @return the listalign
	 */
	public String getListalign() {
		return listalign;
	}
	/**
	 * @param listalign the listalign to set
	 */
	public void setListalign(String listalign) {
		this.listalign = listalign;
	}

	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @param required the required to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
	/**
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}
	/**
	 * @param style the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}
	/**
	 * @return the extendinfo1
	 */
	public String getExtendinfo1() {
		return extendinfo1;
	}
	/**
	 * @param extendinfo1 the extendinfo1 to set
	 */
	public void setExtendinfo1(String extendinfo1) {
		this.extendinfo1 = extendinfo1;
	}
	/**
	 * @return the extendinfo2
	 */
	public String getExtendinfo2() {
		return extendinfo2;
	}
	/**
	 * @param extendinfo2 the extendinfo2 to set
	 */
	public void setExtendinfo2(String extendinfo2) {
		this.extendinfo2 = extendinfo2;
	}
	/**
	 * @return the extendinfo3
	 */
	public String getExtendinfo3() {
		return extendinfo3;
	}
	/**
	 * @param extendinfo3 the extendinfo3 to set
	 */
	public void setExtendinfo3(String extendinfo3) {
		this.extendinfo3 = extendinfo3;
	}
	/**
	 * @return the extendinfo4
	 */
	public String getExtendinfo4() {
		return extendinfo4;
	}
	/**
	 * @param extendinfo4 the extendinfo4 to set
	 */
	public void setExtendinfo4(String extendinfo4) {
		this.extendinfo4 = extendinfo4;
	}
	/**
	 * @return the extendinfo5
	 */
	public String getExtendinfo5() {
		return extendinfo5;
	}
	/**
	 * @param extendinfo5 the extendinfo5 to set
	 */
	public void setExtendinfo5(String extendinfo5) {
		this.extendinfo5 = extendinfo5;
	}
	/**
	 * @return the show
	 */
	public boolean isShow() {
		return show;
	}
	/**
	 * @param show the show to set
	 */
	public void setShow(boolean show) {
		this.show = show;
	}
	/**
	 * @return the systemfield
	 */
	public boolean isSystemfield() {
		return systemfield;
	}
	/**
	 * @param systemfield the systemfield to set
	 */
	public void setSystemfield(boolean systemfield) {
		this.systemfield = systemfield;
	}

	/**
	 * @return the defaultsort
	 */
	public String getDefaultsort() {
		return defaultsort;
	}

	/**
	 * @param defaultsort the defaultsort to set
	 */
	public void setDefaultsort(String defaultsort) {
		this.defaultsort = defaultsort;
	}
	
	@Override
	public DyFormField clone(){
		DyFormField field=null;
		try {
			// Object.clone cannot throw here because the class implements Cloneable, so null is
			// not returned in practice. The copy is shallow, and both fields share the same value
			// object.
			field=(DyFormField) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return field;
	}

	/**
	 * @return the savemode
	 */
	public String getSavemode() {
		return savemode;
	}

	/**
	 * @param savemode the savemode to set
	 */
	public void setSavemode(String savemode) {
		this.savemode = savemode;
	}

	/**
	 * @return the systemValidateRules
	 */
	public String getSystemValidateRules() {
		return systemValidateRules;
	}

	/**
	 * @param systemValidateRules the systemValidateRules to set
	 */
	public void setSystemValidateRules(String systemValidateRules) {
		this.systemValidateRules = systemValidateRules;
	}

	/**
	 * @return the hasBuiltinValidator
	 */
	public boolean isHasBuiltinValidator() {
		return hasBuiltinValidator;
	}
	
	public Boolean isAttachment(){
		// Matches the four upload types of listUitype, ignoring case; a null uitype gives false.
		if("file".equalsIgnoreCase(uitype) || "multifile".equalsIgnoreCase(uitype) || "image".equalsIgnoreCase(uitype) || "multiimage".equalsIgnoreCase(uitype)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * @param hasBuiltinValidator the hasBuiltinValidator to set
	 */
	public void setHasBuiltinValidator(boolean hasBuiltinValidator) {
		this.hasBuiltinValidator = hasBuiltinValidator;
	}

	public String getDylistconfig() {
		return dylistconfig;
	}

	public void setDylistconfig(String dylistconfig) {
		this.dylistconfig = dylistconfig;
	}

	/**
	 * @return the table
	 */
	public String getTable() {
		return table;
	}

	/**
	 * @param table the table to set
	 */
	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * @return the fieldprefix
	 */
	public String getFieldprefix() {
		return fieldprefix;
	}

	/**
	 * @param fieldprefix the fieldprefix to set
	 */
	public void setFieldprefix(String fieldprefix) {
		this.fieldprefix = fieldprefix;
	}

	public String getChildFormType() {
		return childFormType;
	}

	public void setChildFormType(String childFormType) {
		this.childFormType = childFormType;
	}

	public Integer getSqltype() {
		return sqltype;
	}

	public void setSqltype(Integer sqltype) {
		this.sqltype = sqltype;
	}

	public String getDatalength() {
		return datalength;
	}

	public void setDatalength(String datalength) {
		this.datalength = datalength;
	}

	
	
}
