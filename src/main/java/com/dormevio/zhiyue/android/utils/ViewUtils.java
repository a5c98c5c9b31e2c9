/*
 * Finds the included loading field by its id and changes its visibility or its text. Every method
 * looks the field up again on each call.
 */
package com.dormevio.zhiyue.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;

/**
 * Shows, hides and labels the loading field (layout loading_field) a screen includes.
 */
public class ViewUtils {

	public static View getLoadingField(Activity activity) {
		// Returns null when the screen's layout has no loading_field, and the other methods then
		// throw NullPointerException.
		return activity.findViewById(R.id.loading_field);
	}

	public static View getLoadingField(Activity activity, String text) {
		View loadingField = getLoadingField(activity);
		((TextView) loadingField.findViewById(R.id.loading_text)).setText(text);
		return loadingField;
	}

	public static void showLoadingField(Activity activity) {
		getLoadingField(activity).setVisibility(View.VISIBLE);
	}

	public static void hideLoadingField(Activity activity) {
		getLoadingField(activity).setVisibility(View.GONE);
	}
}
