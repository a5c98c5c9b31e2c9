/*
 * Gives preference screens the app's common lifecycle. Each instance is added to ActivityManager
 * on create and removed on destroy. The app-in-use flag and event tracing follow resume and pause,
 * and once the content is set the shared header gets its title and its right button. Subclasses
 * supply only their preferences and the header's button actions.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.service.NetworkReceiver;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.ActivityManager;

/**
 * A preference screen with the shared header of FrameActivity: the title is the activity's label,
 * the left button calls btnActionHeaderLeft and the right button shows (as an about icon) only
 * when the subclass implements FrameActivity.FrameHeader2btn. Like ZhiyueActivity it registers
 * with ActivityManager and marks the app in use while resumed.
 */
public abstract class ZhiyuePreferenceActivity extends PreferenceActivity implements FrameActivity.FrameHeader {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().add(this);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after every setContentView, so a subclass layout that includes the header is filled
		// in each time its content changes.
		TextView title = (TextView) findViewById(R.id.header_title);
		// The framework's own preference layout has no header.
		if (title == null) {
			return;
		}
		title.setText(getTitle());
		// A layout that has header_title must also have btn_header_right_0 as an ImageButton,
		// because the code below casts it and calls methods on it without a null check.
		View right = findViewById(R.id.btn_header_right_0);
		if (this instanceof FrameActivity.FrameHeader2btn) {
			((ImageButton) right).setImageResource(R.drawable.ico_about);
			right.setVisibility(View.VISIBLE);
		} else {
			right.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set true here and false in onPause, so the flag follows this screen's foreground state.
		NetworkReceiver.setAppInuse(true);
		ZhiyueEventTrace.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NetworkReceiver.setAppInuse(false);
		ZhiyueEventTrace.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().remove(this);
	}
}
