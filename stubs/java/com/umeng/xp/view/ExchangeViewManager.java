package com.umeng.xp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.umeng.xp.controller.ExchangeDataService;

/**
 * Stand-in for the ad SDK's view manager (com.umeng.xp), which can't be had here: it only shows
 * the given drawable on the ad view.
 */
public class ExchangeViewManager {

	public ExchangeViewManager(Context context, ExchangeDataService service) {
	}

	public void addView(int style, View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}
}
