/*
 * Declares the single entry point that processes one request's AeolusData.
 */
package com.evvino.aeolus.controller;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

/**
 * 说明： RESTful传统的控制器，是所有请求的处理的入口点
 */
public interface AeolusController{
	void execute(AeolusData data) throws AeolusException;
}
