/*
 * Pairs a validation Form with a FastHashMap of rules from its source file. Both start as null and
 * are stored as given.
 */
package com.evvino.aeolus.utils.validator;

import org.apache.commons.collections.FastHashMap;

/**
 * 命名空间对应的校验表单及其所在校验文件的全局规则
 */
public class ValidatorMapperObject {

	private Form form;

	private FastHashMap localrule;

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public FastHashMap getLocalrule() {
		return localrule;
	}

	public void setLocalrule(FastHashMap localrule) {
		this.localrule = localrule;
	}
}
