package com.evvino.aeolus.attach.facade;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.converter.Deserializer;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.AntPathMatcher;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.MultiValueMap;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class MultipartFormDataUpfile implements Deserializer {
	
	private static final String URL_PATTERN = "attach/**";
	//网络附件路径
	private static final String URL_PATTERN_NET = "networkattach/**";
	private static AntPathMatcher pathMatcher = new AntPathMatcher();

	@Override
	public MultiValueMap<String, Object> deserialize(AeolusData data) throws AeolusException {
		String uri = data.getRequestPath();
		// A path outside both patterns, such as "/other/x", takes this branch. A matching path
		// such as "/attach/a" falls through to the same empty result.
		if (!pathMatcher.match(URL_PATTERN, StringUtils.removeStart(uri, "/")) && !pathMatcher.match(URL_PATTERN_NET, StringUtils.removeStart(uri, "/")) ) {
			return new LinkedMultiValueMap<String, Object>();
		}
		return new LinkedMultiValueMap<String, Object>();
	}

	@Override
	public boolean supportDeserialize(MediaType mediaType) {
		return MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(mediaType);
	}

}
