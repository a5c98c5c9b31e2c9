/*
 * Builds intents that start the splash with one string extra naming what to open afterwards, and
 * reads those extras back on the splash side. The notify intent names the splash by package and
 * class name, so it can target another installed package. The draft intent serialises the draft to
 * JSON. Both add FLAG_ACTIVITY_NEW_TASK so they can be started from a context that is not an
 * activity.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.view.activity.SplashActivity;

/**
 * Intents that start the app at the splash with something to open once the main screen shows:
 * a pushed article (its JSON) or the draft box (a failed draft).
 */
public class SplashActivityFactory {

	static final String TAG = "SplashActivityFactory";
	private static final String KEY_ARTICLEJSON = "articleJson";
	private static final String KEY_DRAFT = "draft";

	/** The splash of the app installed as packageName, which shares this code. */
	public static Intent buildIntentFromNotify(String packageName, String articleJson) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName, SplashActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(KEY_ARTICLEJSON, articleJson);
		return intent;
	}

	public static Intent buildIntentFromDraft(Context context, Draft draft) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If serialising fails, the extra is the empty string rather than null, so getDraft still
		// returns non-null and the draft box opens.
		String json = "";
		try {
			json = JsonWriter.writeValue(draft);
		} catch (JsonFormaterException e) {
			Log.e(TAG, e);
		}
		intent.putExtra(KEY_DRAFT, json);
		return intent;
	}

	public static String getArticleJson(Intent intent) {
		return intent.getStringExtra(KEY_ARTICLEJSON);
	}

	/** Non-null when the draft box should open. */
	public static String getDraft(Intent intent) {
		return intent.getStringExtra(KEY_DRAFT);
	}
}
