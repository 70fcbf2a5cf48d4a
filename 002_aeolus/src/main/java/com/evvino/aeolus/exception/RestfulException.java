package com.evvino.aeolus.exception;

/**
 * RESTFUL异常<br>
 */
public class RestfulException extends AeolusException {

	/** serialVersionUID **/
	private static final long serialVersionUID = 2447360972458687266L;

	/** Http status **/
	private int status;

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>status 状态</li>
	 * <li>errorCode 错误代码</li>
	 * <li>cause 上层异常</li>
	 * </p>
	 */
	public RestfulException(int status, String errorCode, Throwable cause) {
		// The description is looked up from the code. Status is kept separately and does not
		// appear in the message or in toString.
		super(errorCode, cause);
		this.status = status;
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>status 状态</li>
	 * <li>errorCode 错误代码</li>
	 * <li>errorDesc 错误描述</li>
	 * </p>
	 */
	public RestfulException(int status, String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
		this.status = status;
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>status 状态</li>
	 * <li>errorCode 错误代码</li>
	 * </p>
	 */
	public RestfulException(int status, String errorCode) {
		super(errorCode);
		this.status = status;
	}

	/**
	 * Every constructor sets the status alongside the code, so it is always the value the thrower
	 * passed.
	 */
	public int getStatus() {
		return status;
	}

}
