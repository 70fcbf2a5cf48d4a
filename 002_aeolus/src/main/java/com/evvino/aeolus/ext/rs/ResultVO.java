/*
 * Serializable REST response carrying a success flag, an error code and description, a single
 * result, or list rows with a total count.
 */
package com.evvino.aeolus.ext.rs;

import java.io.Serializable;
import java.util.List;

/**
 * REST返回结果数据
 */
public class ResultVO<T> implements Serializable {

	private static final long serialVersionUID = -2946305861538719374L;

	private boolean success; // 是否成功

	private String errorCode; // 错误代码

	private String errorDesc; // 错误描述

	private T result; // 结果数据

	private List<?> rows; // 列表数据

	private long total; // 总记录数

	/**
	 * Leaves success false until it is set.
	 */
	public ResultVO() {
	}

	public ResultVO(boolean success) {
		this.success = success;
	}

	public ResultVO(List<?> rows) {
		// The total defaults to the list size, or to 0 for a null list.
		this(rows, null == rows ? 0 : rows.size());
	}

	public ResultVO(List<?> rows, long total) {
		// Every list response counts as successful. Rows and total have no setters, so they are
		// fixed here.
		this.success = true;
		this.rows = rows;
		this.total = total;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public List<?> getRows() {
		return rows;
	}

	public long getTotal() {
		return total;
	}
}
