package com.evvino.aeolus.utils.validator;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Class Describing the &lt;form&gt;s and &lt;global&gt;s of a validator
 * configuration.
 * </p>
 *  用于描述forsets对象
 */
public class FormSet implements Serializable {

	/** The log used by FormSet. */
	private transient Log log = LogFactory.getLog(FormSet.class);

	/**
	 * LinkedHashMap keeps forms in the order they were added, and getForms exposes that order.
	 */
	private Map<String,Form> forms = new LinkedHashMap<String,Form>();

	/**
	 * <code>Global</code>s keyed by name.
	 */
	protected FastHashMap globals = new FastHashMap();

	/**
	 * Adds a <code>Form</code>; a form whose name is already present is
	 * logged and ignored.
	 * 
	 * @param form
	 *            the form to add
	 */
	public void addForm(Form form) {

		String formName = form.getName();

		// The first form added under a name wins, and a duplicate is only logged. Globals behave
		// the other way: a later one replaces the earlier.
		if (forms.containsKey(formName)) {
			// Ignore and log attempted overrides.
			getLog().error(
					"Form '" + formName
							+ "' already exists in FormSet - ignoring.");

		} else {
			forms.put(form.getName(), form);
		}
	}

	/**
	 * Adds a <code>Global</code> to this <code>FormSet</code>
	 */
	public void addGlobal(Global global) {
		// A global with an existing name silently replaces the earlier one.
		globals.put(global.getName(), global);
	}

	/**
	 * Merges a <code>Map</code> of <code>Globals</code> into the
	 * <code>Set</code> of <code>Globals</code> for this
	 * <code>FormSet</code>.
	 * 
	 * @param otherGlobals
	 *            map of Globals
	 */
	public void mergeGlobal(FastHashMap otherGlobals) {

		// Entries in otherGlobals overwrite same-named globals already here.
		globals.putAll(otherGlobals);

	}

	/**
	 * Given the name of a form, return a <code>Form</code> instance,
	 * populated from the <code>Form</code> configuration, or
	 * <code>null</code> if the <code>Form</code> doesn't exist.
	 * 
	 * @param formName
	 *            form名称
	 */
	public Form getForm(String formName) {
		return forms.get(formName);
	}

	
	/**
	 * Return this <code>FormSet</code>'s immutable <code>Map</code> of <code>Form</code> elements, keyed by name; each value is a
	 * populated <code>Form</code> instance.
	 */
	public Map<String,Form> getForms() {
		// This is a read-only view, not a snapshot, so forms added later still show through it.
		return Collections.unmodifiableMap(forms);
	}

	/**
	 * Accessor method to support lazy logger initialization.
	 */
	private Log getLog() {
		// log is transient, so it is null after deserialization and has to be rebuilt here.
		if (log == null) {
			log = LogFactory.getLog(FormSet.class);
		}

		return log;
	}

	/**
	 * Return the global <code>FastHashMap</code>
	 */
	public FastHashMap getGlobals() {
		return globals;
	}

	/**
	 * Set the global <code>FastHashMap</code>
	 * 
	 * @param globals
	 *            The globals to set.
	 */
	public void setGlobals(FastHashMap globals) {
		this.globals = globals;
	}

	public void setForms(Map<String,Form> forms) {
		// This replaces the whole map without duplicate checks. Iteration order and mutability now
		// follow the supplied map.
		this.forms = forms;
	}

	@Override
	public String toString() {
		return "FormSet [forms=" + forms.toString() + ", globals="
				+ globals.toString() + "]";
	}
	
		
}
