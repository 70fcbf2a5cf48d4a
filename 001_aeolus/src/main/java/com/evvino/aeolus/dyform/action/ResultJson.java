/*
 * Adds no fields or behaviour to ResJson, only its own serialVersionUID.
 */
package com.evvino.aeolus.dyform.action;

import com.evvino.aeolus.object.ResJson;

/**
 * 动态表单操作结果，即ajax返回的json结构ResJson（success, msg）
 */
public class ResultJson extends ResJson {

	private static final long serialVersionUID = 5087366317702521847L;

}
