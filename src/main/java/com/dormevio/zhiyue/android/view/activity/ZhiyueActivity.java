/*
 * Base activity that registers each instance with ActivityManager on create and removes it on
 * destroy, where SplashActivity's timeout looks it up. It also sets a 0.75 target heap
 * utilization, and on resume and pause it flags NetworkReceiver's app-in-use state and reports to
 * ZhiyueEventTrace.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dormevio.zhiyue.android.service.NetworkReceiver;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.ActivityManager;

import dalvik.system.VMRuntime;

public abstract class ZhiyueActivity extends Activity {

	static final float TARGET_HEAP_UTILIZATION = 0.75f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().add(this);

		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ActivityManager.getInstance().remove(this);
		System.gc();
	}


	@Override
	protected void onResume() {
		super.onResume();

		NetworkReceiver.setAppInuse(true);

		ZhiyueEventTrace.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		NetworkReceiver.setAppInuse(false);

		ZhiyueEventTrace.onPause(this);
	}
}
