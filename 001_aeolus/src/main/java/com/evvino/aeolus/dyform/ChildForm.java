/*
 * Describes one child form: its table and join settings plus its columns. Each column is stored
 * twice, in a list that keeps insertion order and in a map keyed by column name, and addColumn
 * fills both. getField and containsField read the map. getColumns turns the list into JSON and
 * swaps double quotes for single quotes so it can be placed in an HTML attribute.
 */
package com.evvino.aeolus.dyform;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 子表单 <br/>
 */
public class ChildForm implements Serializable
{
	protected String id = "";
	protected String type = "";
	protected String table = ""; //存储表名
	protected String fieldprefix = ""; //存储字段前缀
	protected String title = "";
	protected boolean join = false; //是否级联表
	protected boolean formshow = true; //编辑表单时显示
	protected String pkcolumn = ""; //对应表对应自己PK字段的名称
	protected String joincolumn = ""; //对应表对应关联表的PK字段名称 默认为join设定时存在
	protected String relationship = "one-to-one"; //对应表对应关联表的关系
	protected String columns = "[]"; //字段列表

	/**
	 * Columns in insertion order; lFieldsMap indexes the same objects by name, and addColumn keeps
	 * the two in step.
	 */
	protected List<ChildFormER> lFields = new ArrayList<ChildFormER>();
	protected Map<String, ChildFormER> lFieldsMap = new LinkedHashMap<String, ChildFormER>();

	public ChildForm()
	{
		super();
	}

	public void addColumn(ChildFormER column)
	{
		// A second column with the same name replaces the map entry, but the list keeps both, so
		// getFields can hold more columns than name lookup reaches.
		lFieldsMap.put(column.getName(), column);
		lFields.add(column);
	}

	public ChildFormER getField(String name)
	{
		if (containsField(name))
		{
			return lFieldsMap.get(name);
		}
		// An unknown name gives a new, empty ChildFormER rather than null, so callers can chain
		// getters; the result is not added to this form.
		return new ChildFormER();
	}

	public boolean containsField(String name)
	{
		return lFieldsMap.containsKey(name);
	}

	public List<ChildFormER> getFields()
	{
		// This is the internal list itself, so a caller that adds to it bypasses lFieldsMap.
		return lFields;
	}

	public String getFieldsJsonString()
	{
		// Uses fastjson with pretty printing off, so the JSON is on a single line.
		return JSONArray.toJSONString(lFields, false);
	}

	/**
	 * A new ordered map from sub-form type code to display label on each call; the LinkedHashMap
	 * keeps mode2, labelled as the default, first.
	 */
	public final static Map listSubFormType()
	{
		Map list = new LinkedHashMap();
		list.put("mode2", "集成展示-表单组件（默认类型）");
		list.put("mode1", "集成展示-列表组件");
		return list;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isJoin()
	{
		return join;
	}

	public void setJoin(boolean join)
	{
		this.join = join;
	}

	public boolean isFormshow()
	{
		return formshow;
	}

	public void setFormshow(boolean formshow)
	{
		this.formshow = formshow;
	}

	public String getTable()
	{
		return table;
	}

	public void setTable(String table)
	{
		this.table = table;
	}

	public String getFieldprefix()
	{
		return fieldprefix;
	}

	public void setFieldprefix(String fieldprefix)
	{
		this.fieldprefix = fieldprefix;
	}

	public String getPkcolumn()
	{
		return pkcolumn;
	}

	public void setPkcolumn(String pkcolumn)
	{
		this.pkcolumn = pkcolumn;
	}

	public String getJoincolumn()
	{
		return joincolumn;
	}

	public void setJoincolumn(String joincolumn)
	{
		this.joincolumn = joincolumn;
	}

	public String getRelationship()
	{
		return relationship;
	}

	public void setRelationship(String relationship)
	{
		this.relationship = relationship;
	}

	/**
	 * Built from lFields on each call; replaceAll swaps every double quote, including any inside
	 * values, for a single quote.
	 */
	public String getColumns()
	{
		//这里要转换为单引号，因为html<input>不能解析双引号，但是json值内部都必须是双引号
		return getFieldsJsonString().replaceAll("\"", "'");
	}

	public void setColumns(String columns)
	{
		this.columns = columns;
	}

}
