package com.evvino.aeolus.exception;

/**
 * 验证异常<br>
 */
public class ValidateException extends DAOException {

	/** 串行号 **/
	private static final long serialVersionUID = 3399952468523733572L;

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * <li>errorDesc 错误描述</li>
	 * <li>cause 上层异常</li>
	 * </p>
	 */
	public ValidateException(String errorCode, String errorDesc, Throwable cause) {
		// All constructors pass their arguments straight to DAOException. DefaultColumnFormat
		// throws this with code 0024 and the failing value or column name as description.
		super(errorCode, errorDesc, cause);
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * <li>errorDesc 错误描述</li>
	 * </p>
	 */
	public ValidateException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * </p>
	 */
	public ValidateException(String errorCode) {
		super(errorCode);
	}

	/**
	 * 构造函数
	 * <p>
	 * 参数 <br>
	 * <li>errorCode 错误代码</li>
	 * <li>cause 上层异常</li>
	 * </p>
	 */
	public ValidateException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
