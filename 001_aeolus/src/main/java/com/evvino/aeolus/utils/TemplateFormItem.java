/*
 * Holds the settings of one form field: table, component type, field name, title, data type, blank
 * rule, mask, length, five extension slots and dictionary data. Every value is exposed through a
 * plain getter and setter. Only compType gets a default, in the constructor; every other property
 * stays null until a setter assigns it. Nothing here checks or converts values, so a caller that
 * fills an item decides what each string means.
 */
package com.evvino.aeolus.utils;

public class TemplateFormItem {

	/**
	 * Every property is a String, including flag- and number-like ones such as allowBlank and
	 * maxlength, so readers must parse or compare them as text.
	 */
	private String entityName;// 表名
	private String compType;// 组件类型
	private String name;// 字段名
	private String relname;// 拼音字段名
	private String title;// 字段标题
	private String dataType;// 字段类型
	private String allowBlank;// 是否允许为空
	private String clasz;// 如只读、收缩变形等
	private String mask;// 掩码
	private String maxlength;//最大长度
	private String ext;// 组件值类型
	private String ext2;// 表单控件长度
	private String ext3;// ext3 组件拓展信息
	private String ext4;// ext4 字典项
	private String ext5;// ext5备用
	private String relDic;//默认字典信息，以json数组的格式
	private String dicDefaultValue;
	
	/**
	 * A new item counts as a plain text component unless setCompType changes it.
	 */
	public TemplateFormItem(){
		this.compType = "text";
	}
	
	/**
	 * Returns "text" until setCompType is called; passing null there removes the default.
	 */
	public String getCompType() {
		return compType;
	}
	public void setCompType(String compType) {
		this.compType = compType;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getAllowBlank() {
		return allowBlank;
	}
	public void setAllowBlank(String allowBlank) {
		this.allowBlank = allowBlank;
	}
	public String getClasz() {
		return clasz;
	}
	public void setClasz(String clasz) {
		this.clasz = clasz;
	}
	public String getMask() {
		return mask;
	}
	public void setMask(String mask) {
		this.mask = mask;
	}
	public String getMaxlength() {
		return maxlength;
	}
	public void setMaxlength(String maxlength) {
		this.maxlength = maxlength;
	}
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public String getRelDic() {
		return relDic;
	}
	public void setRelDic(String relDic) {
		this.relDic = relDic;
	}
	public String getDicDefaultValue() {
		return dicDefaultValue;
	}
	public void setDicDefaultValue(String dicDefaultValue) {
		this.dicDefaultValue = dicDefaultValue;
	}
	public String getExt2() {
		return ext2;
	}
	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}
	public String getExt3() {
		return ext3;
	}
	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}
	public String getExt4() {
		return ext4;
	}
	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}
	public String getExt5() {
		return ext5;
	}
	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}
	public String getRelname() {
		return relname;
	}
	public void setRelname(String relname) {
		this.relname = relname;
	}
	@Override
	public String toString() {
		// Lists every property by name, and unset ones appear as "null". The output suits logging
		// but is not a format meant to be parsed back.
		return "TemplateFormItem [entityName=" + entityName + ", compType="
				+ compType + ", name=" + name + ", relname=" + relname
				+ ", title=" + title + ", dataType=" + dataType
				+ ", allowBlank=" + allowBlank + ", clasz=" + clasz + ", mask="
				+ mask + ", maxlength=" + maxlength + ", ext=" + ext + ", ext2="
				+ ext2 + ", ext3=" + ext3 + ", ext4=" + ext4 + ", ext5=" + ext5
				+ ", relDic=" + relDic + ", dicDefaultValue=" + dicDefaultValue
				+ "]";
	}
	
}
