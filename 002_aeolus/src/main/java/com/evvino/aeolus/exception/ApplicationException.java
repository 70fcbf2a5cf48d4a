package com.evvino.aeolus.exception;

/**
 * 应用层异常<br>
 */
public class ApplicationException extends AeolusException {
	
	/** 串行号 **/
	private static final long serialVersionUID = -3871977980916036031L;

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>errorDesc       错误描述 </li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public ApplicationException(String errorCode, String errorDesc, Throwable cause) {
		// Every constructor delegates unchanged, so message format and code lookup are exactly
		// those of AeolusException.
		super(errorCode, errorDesc, cause);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码 </li>
	 * <li>errorDesc       错误描述 </li>
	 * </p>
	 */
	public ApplicationException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * </p>
	 */
	public ApplicationException(String errorCode) {
		// The description is looked up from the error code table by the base class.
		super(errorCode);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public ApplicationException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
