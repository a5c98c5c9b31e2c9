/*
 * Starts the draft box activity and builds the intent that is broadcast when the drafts change.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.view.activity.DraftActivity;

/**
 * Opens the draft box and builds the broadcast that tells it the drafts changed.
 */
public class DraftActivityFactory {
	public static final String ACTION_DRAFT_UPDATE = "com.dormevio.zhiyue.android.action.DRAFT_UPDATE";

	public static void start(Context context) {
		context.startActivity(new Intent(context, DraftActivity.class));
	}

	/**
	 * The intent carries only the action and no extras, so receivers must filter on
	 * ACTION_DRAFT_UPDATE.
	 */
	public static Intent buildReceiverIntent() {
		return new Intent(ACTION_DRAFT_UPDATE);
	}
}
