package com.evvino.aeolus.exception;

/**
 * 数据访问异常<br>
 */
public class DAOException extends ServiceException {

	/** 串行号 **/
	private static final long serialVersionUID = 4926380571146320873L;

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>errorDesc       错误描述 </li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public DAOException(String errorCode, String errorDesc, Throwable cause) {
		super(errorCode, errorDesc, cause);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码 </li>
	 * <li>errorDesc       错误描述 </li>
	 * </p>
	 */
	public DAOException(String errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * </p>
	 */
	public DAOException(String errorCode) {
		super(errorCode);
	}

	/**
	 * 构造函数
	 * <p>参数<br>
	 * <li>errorCode       错误代码</li>
	 * <li>cause           上层异常</li>
	 * </p>
	 */
	public DAOException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
