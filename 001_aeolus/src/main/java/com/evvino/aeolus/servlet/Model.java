package com.evvino.aeolus.servlet;

import java.util.Collection;
import java.util.Map;

/**
 * Named attribute container. Every add and merge method returns a Model, so calls can be chained.
 */
public interface Model {

	/**
	 * Add the supplied attribute to the model under the given name.
	 * @param attributeName assign a name to be used in the model
	 * @param attributeValue the model attribute value
	 */
	Model addAttribute(String attributeName, Object attributeValue);

	/**
	 * Add the supplied attribute to the model under the generated name.
	 * @param attributeValue the model attribute value (never {@code null})
	 */
	Model addAttribute(Object attributeValue);

	/**
	 * Add all of the supplied attributes, using generated attribute names. See {@link #addAttribute(Object)}.
	 * @param attributeValues the values to be added
	 */
	Model addAllAttributes(Collection<?> attributeValues);

	/**
	 * Copy all attributes in the supplied {@code Map} into this {@code Map}.
	 * @see #addAttribute(String, Object)
	 */
	Model addAllAttributes(Map<String, ?> attributes);

	/**
	 * Copy attributes in the supplied {@code Map} with existing objects of the same name taking precedence (i.e. not getting replaced).
	 */
	Model mergeAttributes(Map<String, ?> attributes);

	/**
	 * Reports whether a value is already stored under exactly this name.
	 */
	boolean containsAttribute(String attributeName);

	/**
	 * Return the current set of model attributes as a Map.
	 */
	Map<String, Object> asMap();

}
