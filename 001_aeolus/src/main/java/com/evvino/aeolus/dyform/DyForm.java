/*
 * Holds a dynamic form definition: table and service settings, validator options, list paging, and
 * the form's fields and child forms. Fields are kept in three structures that addField and
 * removeField keep in step: a list in insertion order, a map from id to field, and a map from name
 * to id. Child forms are kept in a list and in a map keyed by table name. addField fills in a
 * missing id, sets the form id, trims the name and turns on the rowspan and attachment flags. The
 * layout methods sort fields by row and then column, then group the visible ones into rows,
 * copying each field's child form type from the table-keyed map.
 */
package com.evvino.aeolus.dyform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 动态表单对象 <br/>
 */
public class DyForm extends Resource implements Serializable, Cloneable
{
	private static final long serialVersionUID = -7266541155891295310L;

	protected String type = ""; //表单类型
	protected String alias = ""; //自定义别名
	protected String service = ""; //表单Service
	protected String modelname = ""; //表单url
	/**
	 * A fragment of option entries in which every line, the last included, ends in a comma;
	 * getValidatorConfig returns it as is.
	 */
	protected String validatorConfig = "theme: 'yellow_top',\n" + //校验设定
			"focusInvalid: false,\n" +
			"focusCleanup: true,\n" + //取焦并已校验通过时清除消息
			"stopOnError:false,\n" + //是否遇到错误就停止校验
			"debug: 0,\n" +
			"timely: 2,";
	protected String default_parentid = ""; //默认的父ID字段名称
	protected String default_id = ""; //默认ID字段名称
	protected String table = ""; //数据表名称
	protected String comment = ""; //表单描述
	protected String theme = ""; //表单主题
	protected String css = ""; //form自定义css文件
	protected boolean cached = false; //表单是否缓存
	protected boolean nostruct = false; //是否不产生表结构
	protected boolean backvalidate = true; //是否返回表单校验
	protected String quoteformid = ""; //引用表单id
	/**
	 * Insertion-ordered fields; lFieldsMap (id to field) and lFieldsNameMap (name to id) index the
	 * same objects.
	 */
	protected List<DyFormField> lFields = new ArrayList<DyFormField>();
	protected List<ChildForm> lChildForms = new ArrayList<ChildForm>();
	/**
	 * Keyed by child form table; getSortFieldsArray uses it to find each field's child form type.
	 */
	protected Map<String, ChildForm> lChildFormsMap = new LinkedHashMap<String, ChildForm>();
	protected String extcolumns = ""; //表扩展字段
	protected String extwheres = ""; //表扩展查询条件
	protected String extjoins = ""; //扩展关系
	protected int listpagesize = 20; //列表默认分页大小
	protected boolean listIsRowspan = false; //列表是否合并单元格
	protected Map<String, DyFormField> lFieldsMap = new LinkedHashMap<String, DyFormField>();
	protected Map<String, String> lFieldsNameMap = new LinkedHashMap<String, String>();
	protected String formPrimaryKey = ""; //表单主键id,为空时取默认ID字段对应的字段id
	protected boolean searchmode = false; //是否EXT多条件查询模式表单
	/**
	 * Set to true by addField when an attachment field is added; removeField never clears it.
	 */
	protected Boolean hasAttachment = false; //表单是否有引用附件

	public void addChildForm(ChildForm childForm)
	{
		// A child form with a table already present replaces the map entry, while the list keeps
		// both.
		lChildFormsMap.put(childForm.getTable(), childForm);
		lChildForms.add(childForm);
	}

	public List<ChildForm> getChildForms()
	{
		return lChildForms;
	}

	public void addField(DyFormField f)
	{
		if (f.getId() == null || "".equals(f.getId()))
		{
			// A missing id becomes "F" plus the 32 upper-case hex digits of a random UUID with its
			// dashes removed, 33 characters in all.
			f.setId("F" + UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
		}
		// Uses this form's id as it is now; fields added earlier keep the old value if the id
		// changes later.
		f.setFormid(getId());
		if (f.getRowspan() != null && !"".equals(f.getRowspan()))
		{
			// One field with a non-empty rowspan is enough to set this, and removing that field
			// does not reset it.
			listIsRowspan = true;
		}
		if (f.getName() != null && !"".equals(f.getName()))
		{
			// Trimmed so that it matches getFieldByName and getFieldIdByName, which also trim
			// their argument.
			f.setName(f.getName().trim());
		}
		lFields.add(f);
		lFieldsMap.put(f.getId(), f);
		// A repeated name now points to the newer field's id; the older field can then be reached
		// only by its id.
		lFieldsNameMap.put(f.getName(), f.getId());
		if (f.isAttachment())
		{
			this.setHasAttachment(true);
		}
	}

	public List<DyFormField> getFields()
	{
		return lFields;
	}

	/**
	 * Returns a new list of fields whose table exactly equals the argument, which is
	 * case-sensitive; table must not be null.
	 */
	public List<DyFormField> getFields(String table)
	{
		List<DyFormField> list = new ArrayList<DyFormField>();
		for (DyFormField field : lFields)
		{
			if (table.equals(field.getTable()))
			{
				list.add(field);
			}
		}
		return list;
	}

	/**
	 * An explicit formPrimaryKey wins; otherwise this is the id of the field whose name equals
	 * default_id, or "" if there is none.
	 */
	public String getFormPrimaryKey()
	{
		if (formPrimaryKey != null && !"".equals(formPrimaryKey))
		{
			return formPrimaryKey; //类初始定义
		}
		else
		{
			return getFieldIdByName(this.getDefault_id()); //约定表单主键
		}
	}

	/**
	 * Returns the name, not the id, of the first field marked as primary key in insertion order,
	 * and falls back to default_id.
	 */
	public String getPK()
	{
		for (DyFormField dyFormField : lFields)
		{
			if (dyFormField.isPk())
			{
				return dyFormField.getName();
			}
		}
		return default_id; //默认主键
	}

	public void setFormPrimaryKey(String formPrimaryKey)
	{
		this.formPrimaryKey = formPrimaryKey;
	}

	public DyFormField[] getSortFields()
	{
		List<ChildForm> childForms = new ArrayList<ChildForm>();
		List<DyFormField> fields = getFields();
		// Sorts a separate array, so lFields keeps its insertion order; Arrays.sort on objects is
		// stable, so fields with the same row and column stay in insertion order.
		DyFormField[] arr = getFields().toArray(new DyFormField[fields.size()]);
		Arrays.sort(arr, getLayoutFormComparator());

		return arr;
	}

	/**
	 * 获取按行分组的排序后字段
	 */
	public List<List<DyFormField>> getSortFieldsArray()
	{
		List<List<DyFormField>> list = new ArrayList<List<DyFormField>>();
		DyFormField[] fields = getSortFields();
		// Fields are grouped by row, starting from row 1. For example, sorted rows 1, 1, 3 give
		// [[f1, f2], [f3]]. Fields with a row or column of 0 or less, and hidden fields, are
		// skipped.
		int i = 1;

		List<DyFormField> fieldlist = new ArrayList<DyFormField>();

		for (DyFormField dyFormField : fields)
		{
			if (dyFormField.getRow() > 0 && dyFormField.getCol() > 0)
			{
				if (dyFormField.isShow())
				{
					// df is the same object as the stored field, so setChildFormType changes the
					// form's own field.
					DyFormField df = dyFormField;
					df.setChildFormType(lChildFormsMap
							.get(dyFormField.getTable()).getType());
					if (dyFormField.getRow() == i)
					{
						fieldlist.add(df);
					}
					else
					{
						// Keeps an empty first group out of the result when the first visible row
						// is not 1.
						if (fieldlist.size() > 0)
						{
							list.add(fieldlist);
						}
						fieldlist = new ArrayList<DyFormField>();
						fieldlist.add(df);
						i = df.getRow();
					}
				}
			}
		}

		if (fieldlist.size() > 0)
		{
			list.add(fieldlist);
		}

		return list;
	}

	protected Comparator getLayoutFormComparator()
	{
		// Orders by row and then by column. For example, (2,1) sorts after (1,5) and before (2,3).
		return new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				DyFormField f0 = (DyFormField) o1;
				DyFormField f1 = (DyFormField) o2;
				Integer row0 = f0.getRow();
				Integer row1 = f1.getRow();
				Integer col0 = f0.getCol();
				Integer col1 = f1.getCol();
				int flag = row0.compareTo(row1);
				if (flag == 0)
				{
					return col0.compareTo(col1);
				}
				return flag;
			}
		};
	}

	public DyFormField getField(String id)
	{
		if (containsField(id))
		{
			return lFieldsMap.get(id);
		}
		// An unknown id gives a new, empty DyFormField that is not registered in this form.
		return new DyFormField();
	}

	public DyFormField getFieldByName(String name)
	{
		// name must not be null; it is trimmed before the lookup.
		name = name.trim();
		if (lFieldsNameMap.containsKey(name))
		{
			String id = lFieldsNameMap.get(name);
			return lFieldsMap.get(id);
		}
		return new DyFormField();
	}

	public String getFieldIdByName(String name)
	{
		name = name.trim();
		if (lFieldsNameMap.containsKey(name))
		{
			return lFieldsNameMap.get(name);
		}
		return "";
	}

	public Collection<String> getFieldIds()
	{
		// A live view of the name map's values. When names repeat, it holds only the latest id for
		// each name, so it can be shorter than getFields.
		return lFieldsNameMap.values();
	}

	public Collection<String> getFieldNames()
	{
		return lFieldsNameMap.keySet();
	}

	public boolean containsField(String id)
	{
		return lFieldsMap.containsKey(id);
	}

	public void removeField(String id)
	{
		DyFormField field = lFieldsMap.get(id);
		lFields.remove(field);
		lFieldsMap.remove(id);
		// The name entry is removed only if it still points to this field, so a newer field with
		// the same name keeps its mapping.
		if (field != null && field.getId().equals(lFieldsNameMap.get(field.getName())))
		{
			lFieldsNameMap.remove(field.getName());
		}
	}

	@Override
	public String toString()
	{
		// Writes the form id and then each field's own toString, one field per block.
		StringBuffer results = new StringBuffer();
		results.append("Form: ");
		results.append(this.id);
		results.append("\n");
		Iterator i = lFields.iterator();
		while (i.hasNext())
		{
			results.append("\tField: \n");
			results.append(i.next());
			results.append("\n");
		}
		return results.toString();
	}

	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	public String getTable()
	{
		if (table != null && !"".equals(table))
		{
			// Normalizes on read and writes the result back, so " orders " is stored and returned
			// as "ORDERS"; null and "" are returned unchanged.
			table = table.trim().toUpperCase();
		}
		return table;
	}

	public void setTable(String table)
	{
		if (table != null && !"".equals(table))
		{
			table = table.trim().toUpperCase();
		}
		this.table = table;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getTheme()
	{
		return theme;
	}

	public void setTheme(String theme)
	{
		this.theme = theme;
	}

	public String getCss()
	{
		return css;
	}

	public void setCss(String css)
	{
		this.css = css;
	}

	public int getListpagesize()
	{
		return listpagesize;
	}

	public void setListpagesize(int listpagesize)
	{
		this.listpagesize = listpagesize;
	}

	public boolean isNostruct()
	{
		return nostruct;
	}

	public void setNostruct(boolean nostruct)
	{
		this.nostruct = nostruct;
	}

	public boolean isListIsRowspan()
	{
		return listIsRowspan;
	}

	public void setListIsRowspan(boolean listIsRowspan)
	{
		this.listIsRowspan = listIsRowspan;
	}

	public String getDefault_parentid()
	{
		return default_parentid;
	}

	public String getDefault_id()
	{
		return default_id;
	}

	@Override
	public DyForm clone()
	{
		// Returns null, after printing the stack trace, if super.clone throws
		// CloneNotSupportedException.
		DyForm form = null;
		try
		{
			form = (DyForm) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return form;
	}

	public String getService()
	{
		// A lazy default that is written back into the field, so setting "" makes the next read
		// return "dynamicService" again.
		if (service == null || "".equals(service))
		{
			service = "dynamicService";
		}
		return service;
	}

	public void setService(String service)
	{
		this.service = service;
	}

	public String getModelname()
	{
		// Same lazy default as getService, using "dyform".
		if (modelname == null || "".equals(modelname))
		{
			modelname = "dyform";
		}
		return modelname;
	}

	public void setModelname(String modelname)
	{
		this.modelname = modelname;
	}

	public void setDefault_parentid(String default_parentid)
	{
		this.default_parentid = default_parentid;
	}

	public void setDefault_id(String default_id)
	{
		this.default_id = default_id;
	}

	public String getValidatorConfig()
	{
		return validatorConfig;
	}

	public void setValidatorConfig(String validatorConfig)
	{
		this.validatorConfig = validatorConfig;
	}

	public String getQuoteformid()
	{
		return quoteformid;
	}

	public void setQuoteformid(String quoteformid)
	{
		this.quoteformid = quoteformid;
	}

	public boolean isSearchmode()
	{
		return searchmode;
	}

	public void setSearchmode(boolean searchmode)
	{
		this.searchmode = searchmode;
	}

	public String getExtwheres()
	{
		return extwheres;
	}

	public void setExtwheres(String extwheres)
	{
		this.extwheres = extwheres;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public String getExtjoins()
	{
		return extjoins;
	}

	public void setExtjoins(String extjoins)
	{
		this.extjoins = extjoins;
	}

	public String getExtcolumns()
	{
		return extcolumns;
	}

	public void setExtcolumns(String extcolumns)
	{
		this.extcolumns = extcolumns;
	}

	public boolean isBackvalidate()
	{
		return backvalidate;
	}

	public void setBackvalidate(boolean backvalidate)
	{
		this.backvalidate = backvalidate;
	}

	public Boolean getHasAttachment()
	{
		return hasAttachment;
	}

	public void setHasAttachment(Boolean hasAttachment)
	{
		this.hasAttachment = hasAttachment;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public void setType(String type)
	{
		this.type = type;
	}

}
