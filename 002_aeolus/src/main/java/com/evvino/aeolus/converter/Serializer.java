/*
 * Contract for writing a result into the HTTP response held by AeolusData, paired with a check of
 * which accepted media types it can produce.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

public interface Serializer {
	public void  serialize(Object result,AeolusData data) throws AeolusException;
	/**
	 * 
	 * 方法说明：判断给定的请求媒体类型是否能被序列化器支持进行序列化数据
	 * @param  mediaType   请求接受的媒体类型
	 */
	boolean supportSerialize(MediaType mediaType);
}
