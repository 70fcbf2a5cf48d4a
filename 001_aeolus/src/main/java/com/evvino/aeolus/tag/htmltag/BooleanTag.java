/*
 * Beetl tag that renders a yes/no field as two inputs: a hidden input that carries the id, name
 * and submitted value, followed by a checkbox. The checkbox's inline click script writes 1 or 0
 * into both itself and the hidden sibling. render first calls initVar to load the tag attributes
 * into the instance fields, then builds both elements through appendCommon and writes the markup
 * to the tag's output writer. appendCommon reads the fields, so render changes id and name between
 * its two calls to shape the second element.
 */
package com.evvino.aeolus.tag.htmltag;

import com.evvino.aeolus.utils.FxzUtils;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanTag extends GeneralVarTagBinding {

	private static Logger logger = LoggerFactory.getLogger(BooleanTag.class);
	private static final String EMPTY_STRING = "";

	private String id = EMPTY_STRING;
	private String name = EMPTY_STRING;
	private String width = EMPTY_STRING;
	/**
	 * Current value of the field, written as the initial value of both inputs; the checkbox starts
	 * checked only when this is exactly "1".
	 */
	private String chooice = EMPTY_STRING;
	private String cls = EMPTY_STRING;
	private String onchange = EMPTY_STRING;

	/**
	 * Held as text and never parsed: appendCommon adds disabled or readonly whenever isObjectNull
	 * rejects the string, whatever the string says.
	 */
	private String disabled = EMPTY_STRING;
	private String readonly = EMPTY_STRING;
	private String other = EMPTY_STRING;

	@Override
	public void render() {
		initVar();
		
		StringBuffer sbf = new StringBuffer();
		
		// Built before id is cleared below, so the jQuery sibling lookup embeds the hidden input's
		// id; example: id "agree" gives siblings("#agree").
		String clickscript = " onclick='javascript:";
		clickscript +=" var o=$(this).siblings(\"#" + id + "\");";
		clickscript += " var v=o.val();";
		clickscript +="  if ($(this).is(\":checked\")) {";
		clickscript +="   $(this).val(1);o.val(1);";
		clickscript +="  } else {";
		clickscript +="   $(this).val(0);o.val(0);";
		clickscript +="  }'";
		sbf.append("<input uitype=\"boolean\" type=\"hidden\"");
		sbf.append(this.appendCommon());
		sbf.append(" ").append("value=\"").append(StringEscapeUtils.escapeHtml(this.chooice)).append("\" ");
		sbf.append("/>");
		
		sbf.append("<input type=\"checkbox\"");
		// Cleared after the hidden input is written and before the checkbox's attributes are
		// built, so the id and name values go to the hidden input; initVar reloads both on the
		// next render.
		id = "";
		name = "";
		sbf.append(this.appendCommon());
		sbf.append(clickscript);
		String val = "1";
		sbf.append(" ").append("value=\"").append(StringEscapeUtils.escapeHtml(this.chooice)).append("\" ");
		// Example: chooice "1" starts checked, while "0" or "true" start unchecked, since only the
		// exact string "1" matches.
		if (!FxzUtils.isObjectNull(this.chooice) && this.chooice.equals(val)){
			sbf.append(" checked=\"checked\" ");
		}
		sbf.append("/>");
		

		try {
			bw.writeString(sbf.toString());
		}
		catch (IOException e) {
			// A write failure is only logged, and render returns normally.
			logger.error(e.getMessage());
		}
	}

	private void initVar() {
		name = getString("name", "");
		id = getString("id", "");
		width = getString("width", "");
		chooice = getString("chooice", "");
		cls = getString("cls", "");
		onchange = getString("onchange", "");

		disabled = getString("disabled", "");
		readonly = getString("readonly", "");

		other = getString("other", "");
	}

	/**
	 * Builds the shared attribute string from the current fields and skips each one isObjectNull
	 * rejects; width is written into an inline style, so it needs its unit, e.g. "80px".
	 */
	private String appendCommon() {
		StringBuffer sbf = new StringBuffer();

		if (!FxzUtils.isObjectNull(id))
			sbf.append(" id=\"").append(id).append("\"");

		if (!FxzUtils.isObjectNull(name))
			sbf.append(" name=\"").append(name).append("\"");

		if (!FxzUtils.isObjectNull(onchange))
			sbf.append(" onchange=\"").append(onchange).append("\"");

		if (!FxzUtils.isObjectNull(disabled))
			sbf.append(" disabled=\"disabled\"");

		if (!FxzUtils.isObjectNull(readonly))
			sbf.append(" readonly=\"readonly\"");

		if (!FxzUtils.isObjectNull(cls))
			sbf.append(" class=\"").append(cls).append("\"");

		if (!FxzUtils.isObjectNull(width))
			sbf.append(" style=\"width:").append(width).append("\"");

		if (!FxzUtils.isObjectNull(other))
			sbf.append(" ").append(other).append(" ");

		return sbf.toString();
	}

	// =============================== 公用方法 =============================

	protected String getString(String fieldName, String def) {
		// The cast requires string attribute values; any other type throws ClassCastException
		// instead of falling back to def.
		String v = (String) this.getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		return v;
	}

	protected Boolean getBoolean(String fieldName, Boolean def) {
		Object v = this.getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		// Only text equal to "true", ignoring case, yields true; for example "yes" or 1 yields
		// false.
		return Boolean.valueOf(String.valueOf(v));
	}

	protected Integer getInteger(String fieldName, Integer def) {
		String v = (String) this.getAttributeValue(fieldName);
		if (v == null) {
			return def;
		}
		// Non-numeric text throws NumberFormatException.
		return Integer.valueOf(v);
	}
}
