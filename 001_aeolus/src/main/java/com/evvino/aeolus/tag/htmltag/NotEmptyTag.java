/*
 * Renders the body when "value" is non-null and not the empty string; any non-String value counts
 * as present.
 */
package com.evvino.aeolus.tag.htmltag;

import org.beetl.core.GeneralVarTagBinding;

public class NotEmptyTag extends GeneralVarTagBinding {

	public void render() {
		Object object = this.getAttributeValue("value");
		if (object != null) {
			if (object instanceof String) {
				if (!"".equals(object))
					this.doBodyRender();
			} else 
				this.doBodyRender();
		}
	}
}
