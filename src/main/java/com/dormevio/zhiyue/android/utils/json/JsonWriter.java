/*
 * Serializes any object to a JSON string with the shared mapper. Failures are rethrown as
 * JsonFormaterException naming the value's class, or "null" for a null value.
 */
package com.dormevio.zhiyue.android.utils.json;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;

/**
 * Writes objects as JSON text with the shared mapper.
 */
public class JsonWriter {

	public static String writeValue(Object value) throws JsonFormaterException {
		try {
			return JsonObjectMapper.getObjectMapper().writeValueAsString(value);
		} catch (Exception e) {
			throw new JsonFormaterException("write " + (value == null ? "null" : value.getClass().getSimpleName())
					+ " failed", e);
		}
	}
}
