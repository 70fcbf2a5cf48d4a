/*
 * Holds the restrictions a builder applies, keyed by field id; each add method replaces any entry
 * already under that key. The one-argument add stores the DySqlRestriction defaults. The
 * two-string add overrides only the query type, and getRestrictions returns the map itself.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询Restriction组件 
 */
public class DySqlQueryRestrictions {

	private Map<String, DySqlRestriction> restrictions = new HashMap<String, DySqlRestriction>();

	public Map<String, DySqlRestriction> getRestrictions() {
		return restrictions;
	}

	public void addRestrictions(String columnid) {
		this.restrictions.put(columnid, new DySqlRestriction());
	}

	public void addRestrictions(String columnid, String querytype) {
		DySqlRestriction res = new DySqlRestriction();
		res.setQuerytype(querytype);
		this.restrictions.put(columnid, res);
	
	}

	public boolean isEmpty() {
		return this.restrictions.isEmpty();
	}

	public void addRestrictions(String columnid, DySqlRestriction res) {
		this.restrictions.put(columnid, res);
	}

	public DySqlRestriction get(String key) {		
		return restrictions.get(key);
	}

	public boolean containsKey(String key) {
		return restrictions.containsKey(key);
	}

	public void remove(String key) {
		restrictions.remove(key);		
	}
	
}
