/*
 * Builds serializer and deserializer instances from the classes an AeolusConfig names, then
 * answers lookups over them. Media type lookups scan ordered lists and return the first converter
 * whose support check accepts the type. String key lookups read separate maps filled from the
 * config's keyed class maps, so a class named in both places yields two distinct instances.
 */
package com.evvino.aeolus.converter;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.config.AeolusConfig;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConverterMapperImpl implements ConverterMapper {

	private List<Serializer> serializers = null;
	private List<Deserializer> deserializers = null;
	private Map<String, Deserializer> deserializersMap =new HashMap<String, Deserializer>();
	private Map<String, Serializer> serializersMap =new HashMap<String, Serializer>();

	/**
	 * Each class is created with newInstance, so it needs an accessible no-argument constructor,
	 * and any failure aborts construction with that exception. The lists keep the config's order,
	 * which decides the winner when several converters accept one type.
	 */
	public ConverterMapperImpl(AeolusConfig config) throws Exception {
		serializers = new LinkedList<Serializer>();
		deserializers = new LinkedList<Deserializer>();

		for (Class<? extends Deserializer> deserializerClass : config
				.getDeserializers()) {
			deserializers.add(deserializerClass.newInstance());
		}
		Map<String, Class<? extends Deserializer>> deserializerClassMap=config.getDeserializersMap();
		Set<String> keys=deserializerClassMap.keySet();
		for(String key : keys){
			deserializersMap.put(key,deserializerClassMap.get(key).newInstance());
		}
		

		for (Class<? extends Serializer> serializerClass : config
				.getSerializers()) {
			serializers.add(serializerClass.newInstance());
		}
		Map<String, Class<? extends Serializer>> serializerClassMap=config.getSerializersMap();
		keys=serializerClassMap.keySet();
		for(String key : keys){
			serializersMap.put(key,serializerClassMap.get(key).newInstance());
		}
	}

	@Override
	public Serializer getSerializer(List<MediaType> mediaTypes) {
		// The outer loop over media types lets the caller's type order win over registration
		// order: for types [A, B], a serializer for A is returned even if one for B was registered
		// first. An empty list or no match gives null.
		for (MediaType type : mediaTypes) {
			for (Serializer s : serializers) {
				if (s.supportSerialize(type)) {
					return s;
				}
			}
		}
		return null;
	}

	@Override
	public Serializer getSerializer(MediaType mediaType) {
		for (Serializer s : serializers) {
			if (s.supportSerialize(mediaType)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public Deserializer getDeserializer(List<MediaType> mediaTypes) {
		for (MediaType type : mediaTypes) {
			for (Deserializer d : deserializers) {
				if (d.supportDeserialize(type)) {
					return d;
				}
			}
		}
		return null;
	}

	@Override
	public Deserializer getDeserializer(MediaType mediaType) {
		for (Deserializer d : deserializers) {
			if (d.supportDeserialize(mediaType)) {
				return d;
			}
		}
		return null;
	}

	@Override
	public void addSerializer(Serializer serializer) {
		// Appended after the configured serializers, so it is chosen only when none of those
		// accepts the type; the keyed map is left untouched.
		this.serializers.add(serializer);
	}

	@Override
	public void addDeserializer(Deserializer deserializer) {
		this.deserializers.add(deserializer);
	}
	@Override
	public Serializer getSerializer(String index) {
		return serializersMap.get(index);
	}
	@Override
	public Deserializer getDeserializer(String index) {
		return deserializersMap.get(index);
	}
}
