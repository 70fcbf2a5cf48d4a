package com.evvino.aeolus.exception;

import com.evvino.aeolus.util.ErrorCodeUtils;

/**
 * 基础异常<br>
 */
public class AeolusException extends Exception {

	/** 串行号 **/
	private static final long serialVersionUID = -1358180479521253607L;

	/** 错误代码 **/
	protected String errorCode;

	/** 错误描述 **/
	protected String errorDesc;

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * <li>errorDesc 错误描述</li>
	 * <li>cause 上层异常</li>
	 * </p>
	 */
	public AeolusException(String errorCode, String errorDesc, Throwable cause) {
		// The message is JSON-like; code "0024" with description "x" gives
		// {"errorCode":"0024","errorDesc":"x"}. Quotes inside either part are inserted as they
		// are.
		super(getMessageString(errorCode, errorDesc), cause);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * <li>errorDesc 错误描述</li>
	 * </p>
	 */
	public AeolusException(String errorCode, String errorDesc) {
		super(getMessageString(errorCode, errorDesc));
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * </p>
	 */
	public AeolusException(String errorCode) {
		// The description is looked up from the code table twice, once for the message and once
		// for the field.
		super(getMessageString(errorCode, ErrorCodeUtils.getErrorDesc(errorCode)));
		this.errorCode = errorCode;
		this.errorDesc = ErrorCodeUtils.getErrorDesc(errorCode);
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * <li>cause 上层异常</li>
	 * </p>
	 */
	public AeolusException(String errorCode, Throwable cause) {
		super(getMessageString(errorCode, ErrorCodeUtils.getErrorDesc(errorCode)), cause);
		this.errorCode = errorCode;
		this.errorDesc = ErrorCodeUtils.getErrorDesc(errorCode);
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>cause 上层异常</li>
	 * </p>
	 */
	public AeolusException(Throwable cause) {
		// Only the cause is kept here. errorCode and errorDesc stay null, and toString then prints
		// "null" for both.
		super(cause);
	}

	public AeolusException() {

	}

	/**
	 * 函数获取异常信息
	 * 
	 * @return 异常信息 {"errorCode" : "", "errorDesc" : ""}
	 */
	private static String getMessageString(String errorCode, String errorDesc) {
		// toString uses this same format, so toString and getMessage agree whenever a code was
		// given.
		StringBuilder sb = new StringBuilder("{\"errorCode\":\"");
		sb.append(errorCode).append("\",\"errorDesc\":\"").append(errorDesc).append("\"}");
		return sb.toString();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getMessageString(errorCode, errorDesc);
	}

}
