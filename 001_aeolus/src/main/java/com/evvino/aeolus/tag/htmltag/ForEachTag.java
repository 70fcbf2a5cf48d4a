/*
 * Renders the tag body once per item of the "items" attribute: each element of a Collection or
 * array, the constants of an enum value's class, or 0 to n-1 for an Integer n. Without items, it
 * loops over a numeric range built from the begin, end and step string attributes. Each round
 * binds the current value, plus a status map with index, count, first and last when a status
 * variable is declared, and then renders the body.
 */
package com.evvino.aeolus.tag.htmltag;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.beetl.core.GeneralVarTagBinding;

public class ForEachTag extends GeneralVarTagBinding {

	public void render() {
		Object object = this.getAttributeValue("items");
		
		// With no items, both begin and end missing renders nothing, but begin without end throws.
		if (object == null) {
			String begin = (String)this.getAttributeValue("begin");
			String end = (String)this.getAttributeValue("end");
			if (end == null && begin == null)
				return ;
			if (end == null)
				throw new UnknownError("必须设置结束位置[end]");
			
			String step = (String)this.getAttributeValue("step");
			// Integer.valueOf throws NumberFormatException when an attribute is not a decimal
			// integer.
			NumForEach(begin == null?null:Integer.valueOf(begin), end == null?null:Integer.valueOf(end), 
					step == null?null:Integer.valueOf(step));
		} else if (object instanceof Collection) {
			this.collectionForEach((Collection<?>)object);
		} else if (object instanceof Integer) {
			Integer i = (Integer)object;
			// An Integer n renders the body n times with values 0 to n-1; zero or a negative n
			// renders nothing.
			this.NumForEach(0, i, 1);
		} else if (object.getClass().isArray()) {
			// Array.get boxes primitive elements, so int[] and Object[] are both copied into one
			// Object[].
			Object[] arrays = new Object[Array.getLength(object)];
			for (int k = 0; k < arrays.length; k++)
				arrays[k] = Array.get(object, k);
			this.ArrayForEach(arrays);
		} else if (object.getClass().isEnum()) {
			Object[] enmuValues = object.getClass().getEnumConstants();
			this.ArrayForEach(enmuValues);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void collectionForEach(Collection collection) {
		if (collection == null || collection.size() == 0)
			return ;
		// The index only advances when a status map is built, because nothing else reads it.
		int i = 0;
		for (Object object : collection) {
			if (this.hasVarStatus())
				binds(new Object[]{object, this.setVarStatus(i ++, 0, collection.size())});
			else
				binds(new Object[]{object});
			this.doBodyRender();
		}
	}
	
	/**
	 * A missing begin defaults to 0 and a missing step to 1. For begin 0, end 9 and step 3 the
	 * body runs for 0, 3 and 6, and count is reported as 9, the end value.
	 */
	private void NumForEach(Integer begin, Integer end, Integer step) {
		if (begin == null)
			begin = 0;
		if (step == null)
			step = 1;
		if (end == null)
			return ;
		for (int i = begin; i < end; i += step) {
			if (this.hasVarStatus()) {
				// For end 9, setVarStatus would never mark last, because 8 is never reached. The
				// override marks round 6 as last, since 6 + 3 >= 9.
				Map varStatus = this.setVarStatus(i, begin, end);
				// the last round is the last value the step reaches, not always end - 1
				varStatus.put("last", i + step >= end);
				binds(new Object[]{i, varStatus});
			} else
				binds(new Object[]{i});
			this.doBodyRender();
		}
	}
	private void ArrayForEach(Object[] array) {
		if (array == null)
			return ;
		int i = 0;
		for(Object object : array) {
			if (this.hasVarStatus())
				binds(new Object[]{object, this.setVarStatus(i ++, 0, array.length)});
			else
				binds(new Object[]{object});
			this.doBodyRender();
		}
	} 
 
	/**
	 * count holds whatever end is passed in: the size for collections and arrays, and the range
	 * end for numbers. first compares the index with start, and last compares it with end - 1.
	 */
	private Map setVarStatus(int index, int start, int end) {
		Map varMap = new HashMap();
		varMap.put("index", index);
		varMap.put("count", end);
		varMap.put("first", index == start);
		varMap.put("last", index == end - 1);
		return varMap;
	}
	
	// A status variable is requested when the declared var list contains a comma
	private boolean hasVarStatus() {
		// The binding's third argument is read as the declared variable-name list.
		String var = (String)args[2];
		if (var != null && var.contains(","))
			return true;
		return false;
	}
}
