/*
 * Pairs a handling activity's package and label with an intent aimed straight at it, for building
 * a chooser of share targets.
 */
package com.dormevio.zhiyue.android.view.activity.community;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity that can take a share intent: its package, its label and an intent aimed at it.
 */
public class ShareAppInfo {

	private final String pkgName;

	private final String appLabel;

	private final Intent intent;

	public ShareAppInfo(String pkgName, String appLabel, Intent intent) {
		this.pkgName = pkgName;
		this.appLabel = appLabel;
		this.intent = intent;
	}

	/**
	 * Lists every activity that handles the given intent; each entry's intent is a copy of it
	 * with the component set to that activity.
	 */
	public static List<ShareAppInfo> collectAppInfo(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ShareAppInfo> ret = new ArrayList<ShareAppInfo>();
		// Flags 0 means no extra filtering; when nothing handles the intent the result is an empty
		// list.
		for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
			String pkgName = ri.activityInfo.packageName;
			// Each entry gets its own copy of the intent, so setting one component leaves the
			// caller's intent and the other entries unchanged.
			Intent target = new Intent(intent);
			target.setComponent(new ComponentName(pkgName, ri.activityInfo.name));
			ret.add(new ShareAppInfo(pkgName, ri.loadLabel(pm).toString(), target));
		}
		return ret;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public Intent getIntent() {
		return intent;
	}
}
