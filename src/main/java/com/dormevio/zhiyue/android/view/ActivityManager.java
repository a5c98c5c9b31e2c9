/*
 * Holds one process-wide list of activities. All access takes the instance's lock, so add, remove
 * and containAndRemove never interleave.
 */
package com.dormevio.zhiyue.android.view;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live ZhiyueActivity instances. containAndRemove lets exactly one of two racing paths (the
 * splash timeout and the splash init task) go on with an activity.
 */
public class ActivityManager {

	private static final ActivityManager instance = new ActivityManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityManager getInstance() {
		return instance;
	}

	public synchronized void add(Activity activity) {
		activities.add(activity);
	}

	public synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	/** True only for the first call after the activity was added. */
	public synchronized boolean containAndRemove(Activity activity) {
		// List.remove reports whether the element was present, so a second caller for the same
		// activity gets false.
		return activities.remove(activity);
	}
}
