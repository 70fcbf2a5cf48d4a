/*
 * Declares how serializers and deserializers are registered and looked up: by one media type, by a
 * list of media types, or by a string key, plus two request parameter name constants.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;

import java.util.List;

public interface ConverterMapper {
	public static final String SERIALIZER_INDEX_REQUEST_PARAM_NAME="_$s";
	public static final String DESERIALIZER_INDEX_REQUEST_PARAM_NAME="_$d";
	public Serializer getSerializer(List<MediaType> mediaTypes);
	public Serializer getSerializer(MediaType mediaType);
	public Deserializer getDeserializer(List<MediaType> mediaTypes);
	public Deserializer getDeserializer(MediaType mediaType);
	public void addSerializer(Serializer serializer);
	public void addDeserializer(Deserializer deserializer);
	public Serializer getSerializer(String index);
	public Deserializer getDeserializer(String index);
}
