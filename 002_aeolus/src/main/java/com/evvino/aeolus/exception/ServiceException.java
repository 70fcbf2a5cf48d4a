package com.evvino.aeolus.exception;

/**
 * 业务服务异常<br>
 */
public class ServiceException extends FacadeException {

	/** 串行号 **/
	private static final long serialVersionUID = -6412507263781345521L;

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>errorDesc       错误描述 </li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public ServiceException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode, errorDesc, cause);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码 </li>
	 * <li>errorDesc       错误描述 </li>
	 * </p>
	 */
	public ServiceException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * </p>
	 */
	public ServiceException(String errorCode) {
		super(errorCode);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public ServiceException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
