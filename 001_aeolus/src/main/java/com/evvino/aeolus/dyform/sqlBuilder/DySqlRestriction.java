/*
 * Holds how one field becomes a condition: the query type (default equal), the joiner (default
 * and) and the nonull and noempty flags (default true and false). It only stores values; the
 * builders pass it to their inherited where, insertset and updateset.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

/** 查询Restriction 
 * 
 *
 */
public class DySqlRestriction{

	private boolean nonull = true;
	private boolean noempty = false;
	private String querytype = "equal";
	private String andOr = "and";
	
	public boolean isNonull() {
		return nonull;
	}

	public void setNonull(boolean nonull) {
		this.nonull = nonull;
	}
	

	public boolean isNoempty() {
		return noempty;
	}

	public void setNoempty(boolean noempty) {
		this.noempty = noempty;
	}

	public String getQuerytype() {
		return querytype;
	}

	public void setQuerytype(String querytype) {
		this.querytype = querytype;
	}

	public String getAndOr() {
		return andOr;
	}

	public void setAndOr(String andOr) {
		this.andOr = andOr;
	}


}
