package com.rendato.license.gen;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 生成器共用的 Jackson ObjectMapper
 */
public class JsonMapper extends ObjectMapper {
	private static final long serialVersionUID = 1L;

	private static final JsonMapper INSTANCE = new JsonMapper();

	public static JsonMapper getInstance() {
		return INSTANCE;
	}

	/**
	 * Throws on bad JSON rather than returning null, so a failed parse leaves the caller's earlier
	 * value in place.
	 */
	public <T> T fromJson(String json, Class<T> clazz) throws IOException {
		return readValue(json, clazz);
	}
}
