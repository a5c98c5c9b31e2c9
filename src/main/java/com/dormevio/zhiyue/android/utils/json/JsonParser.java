/*
 * Turns JSON text into typed objects. The instance getValue and getValueEx pass the shared mapper
 * to the static getValue, while getArrayEx builds a List type of the element class for the same
 * mapper. Null text and any mapper exception are rethrown as DataParserException naming the target
 * class.
 */
package com.dormevio.zhiyue.android.utils.json;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Reads JSON text into objects; every failure, a null text included, is a DataParserException.
 */
public class JsonParser {

	/** Reads with the shared mapper, like getValueEx. */
	public <T> T getValue(String json, Class<T> valueType) throws DataParserException {
		return getValueEx(json, valueType);
	}

	public static <T> T getValue(ObjectMapper mapper, String json, Class<T> valueType) throws DataParserException {
		if (json == null)
			throw new DataParserException("no json text for " + valueType.getSimpleName());
		try {
			return mapper.readValue(json, valueType);
		} catch (Exception e) {
			throw new DataParserException("parse " + valueType.getSimpleName() + " failed", e);
		}
	}

	/** Reads with the shared mapper. */
	public static <T> T getValueEx(String json, Class<T> valueType) throws DataParserException {
		return getValue(JsonObjectMapper.getObjectMapper(), json, valueType);
	}

	/** Reads a JSON array whose elements are of the given class. */
	public static <T> List<T> getArrayEx(String json, Class<T> elementType) throws DataParserException {
		if (json == null)
			throw new DataParserException("no json text for list of " + elementType.getSimpleName());
		ObjectMapper mapper = JsonObjectMapper.getObjectMapper();
		try {
			// The collection type keeps the element class at run time, so elements come back as T
			// rather than as generic maps.
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, elementType));
		} catch (Exception e) {
			throw new DataParserException("parse list of " + elementType.getSimpleName() + " failed", e);
		}
	}
}
