/*
 * Contract for reading a request into a multi-valued parameter map, with a check of which request
 * media types it accepts.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.MultiValueMap;

public interface Deserializer {
	public MultiValueMap<String, Object> deserialize(AeolusData data)
			throws AeolusException;
	public boolean supportDeserialize(MediaType mediaType);
}
