/*
 * Checked exception for validation failures, with or without a message; it only passes its
 * arguments to Exception's constructors.
 */
package com.evvino.aeolus.utils.validator;

/***********************************************************************
 * 校验异常
 ***********************************************************************/
public class ValidatorException extends Exception
{
    /**
     * 构造函数
     */
    public ValidatorException()
    {
        super();
    }

    /**
     * 构造函数
     */
    public ValidatorException(String message)
    {
        super(message);
    }
}
