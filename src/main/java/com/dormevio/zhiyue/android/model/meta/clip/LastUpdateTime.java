package com.dormevio.zhiyue.android.model.meta.clip;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

/**
 * When a clip (by name) was last brought up to date, in milliseconds; stored as JSON.
 */
public class LastUpdateTime {
	private String name;
	private long time;

	LastUpdateTime() {
	}

	public LastUpdateTime(String name, long time) {
		this.name = name;
		this.time = time;
	}

	/**
	 * Reads a value written by toJsonString; null for blank or unreadable text.
	 */
	public static LastUpdateTime parserFromJsonString(String json) {
		// Blank text returns null before any parsing, so an empty stored value is the same as no
		// record.
		if (StringUtils.isBlank(json))
			return null;
		try {
			return JsonParser.getValueEx(json, LastUpdateTime.class);
		} catch (DataParserException e) {
			return null;
		}
	}

	public String toJsonString() throws JsonFormaterException {
		return JsonWriter.writeValue(this);
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
