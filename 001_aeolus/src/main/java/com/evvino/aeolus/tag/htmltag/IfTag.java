/*
 * Renders the body only when "test" is Boolean true. A missing test throws, and any non-Boolean
 * value renders nothing.
 */
package com.evvino.aeolus.tag.htmltag;

import org.beetl.core.GeneralVarTagBinding;

public class IfTag extends GeneralVarTagBinding {

	@Override
	public void render() {
		Object object = this.getAttributeValue("test");
		if (object == null) 
			throw new UnknownError("必须设置逻辑判断[test]");
		if (object instanceof Boolean) {
			boolean test = ((Boolean)object).booleanValue();
			if (test)
				doBodyRender();
		}
	}

}
