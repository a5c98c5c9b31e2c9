/*
 * Serializes drafts and other values to JSON text through JsonWriter. A format error is logged and
 * gives null instead of being thrown, so callers must check for null before putting the text in an
 * intent.
 */
package com.dormevio.zhiyue.android.service.draft;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

/**
 * JSON text of the drafts DraftUploadService passes in its intents.
 */
public class Utils {
	private static final String TAG = "DraftUtils";

	/**
	 * The JSON text of a draft, or null when it cannot be written.
	 */
	public static String getJson(Object value) {
		try {
			return JsonWriter.writeValue(value);
		} catch (JsonFormaterException e) {
			Log.e(TAG, e);
			return null;
		}
	}
}
