package com.evvino.aeolus.ext.rs;

import com.evvino.aeolus.dao.data.Page;

import java.util.List;

/**
 * 返回结果转义器
 * @ClassName DataHandler
 */
public abstract class DataHandler{
	
	/**
	 * 将分页查询结果转成REST返回的结果数据
	 * @Title parseResult
	 * @param page
	 * @return ResultVO<Object>
	 */
	public static ResultVO<Object> parseResult(Page<?> page){
		// The page form also passes the total element count, so clients can page. The list form
		// below passes only the rows.
		return new ResultVO<>(page.getContent(), page.getTotalElements());
	}
	
	/**
	 * 将不分页查询结果转成REST返回的结果数据
	 * @Title parseResult
	 * @param list
	 * @return ResultVO<Object>
	 */
	public static ResultVO<Object> parseResult(List<?> list){		
		return new ResultVO<>(list);
	}
	
	/**
	 * 删除或更新成功后的返回结果数据
	 * @Title getSuccessResult
	 * @return ResultVO<Object>
	 */
	public static ResultVO<Object> getSuccessResult(){	
		return new ResultVO<>(true);
	}
	
	/**
	 * 增删改操作失败后的返回结果数据
	 * @Title getErrorResult
	 * @param errorCode
	 * @param errorDesc
	 * @return ResultVO<Object>
	 */
	public static ResultVO<Object> getErrorResult(String errorCode, String errorDesc){	
		ResultVO<Object> result = new ResultVO<>();
		// Errors always carry success false together with the given code and description.
		result.setSuccess(false);
		result.setErrorCode(errorCode);
		result.setErrorDesc(errorDesc);
		return result;
	}
}
