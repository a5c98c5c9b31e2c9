/*
 * Builds the single ObjectMapper once, at class load, and hands the same instance to every caller,
 * so JsonParser and JsonWriter share its settings.
 */
package com.dormevio.zhiyue.android.utils.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one shared Jackson mapper. Unknown properties are ignored, so the server may send fields
 * the app does not know.
 */
public class JsonObjectMapper {

	private static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}
}
