/*
 * Chain handler that, when the target carries request data, parses URL and multipart parameters
 * and merges them into that data's parameter map before passing control on; without data it only
 * continues the chain.
 */
package com.evvino.aeolus.upload.handler;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.handler.Handler;
import com.evvino.aeolus.handler.HandlerChain;
import com.evvino.aeolus.handler.Target;
import com.evvino.aeolus.util.MultiValueMap;

public class MultipartFormDataHandler implements Handler {

	@Override
	public Object doHandler(HandlerChain chain, Target target) throws Exception {
		AeolusData data = target.getAeolusData();
		if (data != null) {
			MultiValueMap<String, Object> params = MultipartFormDataParser.parse(data);
			data.getParamsMap().putAll(params);
		}
		return chain.doHandler(target);
	}

}
