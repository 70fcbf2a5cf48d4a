/*
 * Serializable base bean for dynamic-form resources, holding id, name, code and type strings;
 * subclasses inherit these accessors.
 */
package com.evvino.aeolus.dyform;

import java.io.Serializable;

/**
 * 资源对象，动态表单的基类 <br/>
 * 每个属性都有公开的getter，表单xml模板按属性名替换
 */
public class Resource implements Serializable
{
	private static final long serialVersionUID = 4120386451737215542L;

	/**
	 * Empty defaults instead of null let callers concatenate or compare without a null check,
	 * until a setter stores null.
	 */
	protected String id = ""; //资源id
	protected String name = ""; //资源名称
	protected String code = ""; //资源编码
	protected String type = ""; //资源类型

	public Resource()
	{
		super();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
