/*
 * Serializable bean that pairs a child-form field name with an operation string. Both start as
 * empty strings and become null only if a setter is given null.
 */
package com.evvino.aeolus.dyform;

import java.io.Serializable;

/**
 * 子表单字段操作 <br/>
 * name为字段名，ope为新增时的取值操作（now/uuid）
 */
public class ChildFormER implements Serializable
{
	private static final long serialVersionUID = -3260736468424539470L;

	protected String name = ""; //字段名称
	protected String ope = ""; //操作

	public ChildFormER()
	{
		super();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOpe()
	{
		return ope;
	}

	public void setOpe(String ope)
	{
		this.ope = ope;
	}
}
