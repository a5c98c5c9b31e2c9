/*
 * Binds a seek bar in the preference layout to a stored brightness and applies each drag straight
 * to the window of the chosen activity, so the change shows while dragging. Until setActivity is
 * called, values are only stored and no window changes.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;

/**
 * Screen brightness as a seek bar (0 to 255). The value is kept under the preference's key and
 * applied to the window of the activity given by setActivity; -1 (never set) keeps the system
 * brightness.
 */
public class CustomSeekbarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	static final int MAX_BRIGHTNESS = 255;

	private Activity activity;

	public CustomSeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_seekbar);
	}

	/** Applies the stored brightness to the activity now and to every later change. */
	public void setActivity(Activity activity) {
		this.activity = activity;
		// Called here so that a screen opened with a stored value takes that value before the user
		// touches the bar.
		applyBrightness(getBrightness());
	}

	public int getBrightness() {
		return getPersistedInt(-1);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		seekBar.setMax(MAX_BRIGHTNESS);
		int brightness = getBrightness();
		if (brightness < 0) {
			// With nothing stored, the bar starts at the system brightness, or at full if that
			// setting cannot be read.
			brightness = Settings.System.getInt(getContext().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, MAX_BRIGHTNESS);
		}
		seekBar.setProgress(brightness);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only user drags are saved, so the setProgress call in onBindView never replaces the
			// stored -1 with the system value.
			persistInt(progress);
			applyBrightness(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Traced once per drag, when the finger lifts, not on every step.
		ZhiyueEventTrace.setScreenBrightness(getContext());
	}

	private void applyBrightness(int brightness) {
		if (activity == null || brightness < 0) {
			return;
		}
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0 to 255 onto the window's 0 to 1 scale, so for example 128 gives about 0.5.
		lp.screenBrightness = brightness / (float) MAX_BRIGHTNESS;
		activity.getWindow().setAttributes(lp);
	}
}
