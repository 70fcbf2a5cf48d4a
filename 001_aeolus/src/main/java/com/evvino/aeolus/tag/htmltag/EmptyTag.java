/*
 * Renders the tag body only when the value attribute is missing or an empty String; any other
 * value, String or not, renders nothing.
 */
package com.evvino.aeolus.tag.htmltag;

import org.beetl.core.GeneralVarTagBinding;

public class EmptyTag extends GeneralVarTagBinding {

	@Override
	public void render() {
	    Object value = this.getAttributeValue("value");
	    if(null == value){
	        this.doBodyRender();
	    }else if (value instanceof String) {
			String string = (String) value;
			if ("".equals(string)) {				
				this.doBodyRender();
			}
		}
	}
}
