package com.evvino.aeolus.exception;

/**
 * 应用门面异常<br>
 */
public class FacadeException extends ApplicationException {
	
	/** serialVersionUID **/
	private static final long serialVersionUID = 3005508648430604485L;

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>errorDesc       错误描述 </li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public FacadeException(String errorCode, String errorDesc, Throwable cause) {
		// This delegates unchanged through ApplicationException, so a facade error carries the
		// same code, description and message format.
		super(errorCode, errorDesc, cause);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码 </li>
	 * <li>errorDesc       错误描述 </li>
	 * </p>
	 */
	public FacadeException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * </p>
	 */
	public FacadeException(String errorCode) {
		// The description is looked up from the code by the base class.
		super(errorCode);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public FacadeException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
