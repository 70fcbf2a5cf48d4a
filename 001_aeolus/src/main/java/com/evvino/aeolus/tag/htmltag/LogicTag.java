/*
 * Renders the body conditionally. When both col1 and col2 are set, it evaluates "col1 <logic>
 * col2" as a Beetl expression. Otherwise logic itself must be Boolean true.
 */
package com.evvino.aeolus.tag.htmltag;

import java.util.HashMap;
import java.util.Map;

import org.beetl.core.BeetlKit;
import org.beetl.core.GeneralVarTagBinding;

public class LogicTag extends GeneralVarTagBinding {

	public void render() {
		Object logic = this.getAttributeValue("logic");
		if (logic == null) 
			throw new UnknownError("必须设置逻辑判断[logic]");
		Object col1 = this.getAttributeValue("col1");
		Object col2 = this.getAttributeValue("col2");
		
		if (col1 != null && col2 != null) {
			if (this.logic(logic, col1, col2))
				this.doBodyRender();
		} else {
			if (logic instanceof Boolean) {
				boolean test = Boolean.valueOf((boolean)logic).booleanValue();
				if (test)
					doBodyRender();
			}
		}
	}

	/**
	 * The logic text is spliced in as the operator. For example, logic "==" gives "${col1 ==
	 * col2}", and the body renders only if the output reads "true", ignoring case.
	 */
	private boolean logic(Object logic, Object col1, Object col2) {
		Map paras = new HashMap();
		paras.put("col1", col1);
		paras.put("col2", col2);
		String result = BeetlKit.render("${col1 " + logic + " col2}", paras);
		if ("true".equalsIgnoreCase(result))
			return true;
		return false;
	}
}
