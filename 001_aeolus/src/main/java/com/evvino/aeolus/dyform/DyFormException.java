package com.evvino.aeolus.dyform;

/**
 * 自定义异常 <br/>
 */
public class DyFormException extends Exception
{
	/**
	 * Constructor with no details
	 */
	public DyFormException()
	{
		super();
	}

	/**
	 * Constructor with just a message
	 *
	 * @param message
	 */
	public DyFormException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with an original cause
	 *
	 * @param message
	 * @param e
	 */
	public DyFormException(String message, Exception e)
	{
		// Keeps e as the cause, so its stack trace is reported with this one.
		super(message, e);
	}
}
