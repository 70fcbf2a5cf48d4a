/*
 * Accepts multipart/form-data requests and returns a new empty parameter map without reading the
 * request, so parts and fields are not parsed here.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.MultiValueMap;

public class MultipartFormDataDeserializer implements Deserializer {

	@Override
	public MultiValueMap<String, Object> deserialize(AeolusData data)
			throws AeolusException {
		return new LinkedMultiValueMap<String,Object>();
	}

	@Override
	public boolean supportDeserialize(MediaType mediaType) {
		return MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(mediaType);
	}

}
