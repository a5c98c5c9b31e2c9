/*
 * Shows the welcome background and decides whether to go straight into the app or wait for a VIP
 * login. When the app is not a VIP system, or the user already is a VIP, enterWithoutLogin starts
 * SplashInitTask and a 5-second fallback. If the splash is still registered in ActivityManager
 * when that time runs out, the fallback launches the main activity itself. Otherwise a login
 * button opens VipLoginActivity, whose result either starts the main activity with the returned
 * cover or falls back to enterWithoutLogin. A move or up touch also falls back to it while not
 * loading. onDestroy cancels the init task and recycles the background bitmap.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.ActivityManager;
import com.dormevio.zhiyue.android.view.activity.factory.MainActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;
import com.dormevio.zhiyue.android.view.activity.vip.VipLoginActivity;
import com.dormevio.zhiyue.android.view.ayncio.SplashInitTask;
import com.dormevio.zhiyue.android.view.ayncio.VipLogout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 欢迎画面
 * 
 */
public class SplashActivity extends ZhiyueActivity {

	private static final String TAG = "SplashActivity";
	private ZhiyueApplication application;
	private ZhiyueScopedImageFetcher imageFetcher;
	private View loginButton;
	private SplashInitTask splashInitTask;

	private Bitmap backGround = null;

	/**
	 * Set by showLoading and cleared by hideLoading; onTouchEvent checks it so a touch does not
	 * start another init task while one is loading.
	 */
	private boolean loading = false;

	private static final int REQUEST_CODE_LOGIN = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		init();
	}

	/**
	 * 闪屏最多只能显示5秒钟 这里设置一定时间为闪屏的最长显示时间，防止因为网络问题等待而导致闪屏时间过长的问题
	 */
	private void setDelayFinishSplash() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// containAndRemove both tests and unregisters, so the fallback start happens only
				// if the splash is still registered after 5000 ms; otherwise only a log line is
				// written.
				if (ActivityManager.getInstance().containAndRemove(
						SplashActivity.this)) {
					Log.d(TAG, "Splash timeout");
					ZhiyueEventTrace.startException(SplashActivity.this,
							"splash time out");
					SplashActivity.this.finish();

					// Passes a null cover along with the article JSON and draft carried by the
					// launching intent.
					MainActivityFactory.supperStart(SplashActivity.this,
							application, null, application.getAppType(),
							SplashActivityFactory.getArticleJson(getIntent()),
							SplashActivityFactory.getDraft(getIntent()));

				} else {
					Log.d(TAG, "already start");
				}
			}
		}, 5000);
	}

	private void showLoading() {
		loading = true;
		View loadingField = ViewUtils.getLoadingField(this);
		loadingField.setVisibility(View.VISIBLE);
		final Animation fadeIn = AnimationUtils.loadAnimation(this,
				R.anim.fade_in);
		// The fade-in starts 10 ms after the field is made visible.
		fadeIn.setStartOffset(10);
		loadingField.startAnimation(fadeIn);
	}

	private void hideLoading() {
		loading = false;
		ViewUtils.hideLoadingField(this);
	}

	private void init() {
		application = (ZhiyueApplication) getApplication();
		if (application.needWaterMark()) {
			findViewById(R.id.watermark).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.watermark).setVisibility(View.GONE);

		imageFetcher = application.createScopedImageFetcher();

		loginButton = findViewById(R.id.btn_login);

		boolean isVipSystem = application.isVipSystem();

		if (isVipSystem) {
			Log.d(TAG, "vip system");
			boolean isVip = application.isVip();
			if (isVip) {
				Log.d(TAG, "vip system is vip");
				enterWithoutLogin();
			} else {
				Log.d(TAG, "vip system not a vip");
				boolean isFirst = application.isFirstTime();

				// Only for a non-VIP in a VIP system on first use: runs VipLogout, and setUsed is
				// called right after starting it, without waiting for it to finish.
				if (isFirst) {
					Log.d(TAG, "vip system first time used");
					ZhiyueModel zhiyueModel = application.getZhiyueModel();
					String param = application.getUrlDefaultParam();
					DisplayMetrics dm = application.getDisplayMetrics();
					final boolean needCover = application.needCover();
					new VipLogout(zhiyueModel, param, needCover, dm,
							imageFetcher, this).execute();
					application.setUsed();

				} else {
					Log.d(TAG, "vip system, not the first time used");
				}

				// Clears loading so that a later touch can call enterWithoutLogin.
				hideLoading();

				loginButton.setVisibility(View.VISIBLE);
				findViewById(R.id.hint).setVisibility(View.VISIBLE);
				loginButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						VipLoginActivity
								.startForResult(
										SplashActivity.this,
										REQUEST_CODE_LOGIN);

					}
				});

			}
		} else {
			enterWithoutLogin();
			Log.d(TAG, "not a vip system");
		}

		/* 创建一个默认背景 */
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		AssetManager am = getAssets();
		InputStream welcome = null;
		try {
			// Looks in the asset root for bg_welcome.jpg first, then bg_welcome.png; the stream is
			// assigned inside the decode call so the finally block can close it, and an
			// IOException just leaves backGround null.
			List<String> files = Arrays.asList(am.list(""));
			if (files.contains("bg_welcome.jpg"))
				backGround = BitmapFactory.decodeStream(welcome = am
						.open("bg_welcome.jpg"));
			else if (files.contains("bg_welcome.png")) {
				backGround = BitmapFactory.decodeStream(welcome = am
						.open("bg_welcome.png"));
			}
		} catch (IOException e) {

		} finally {
			IOUtils.closeQuietly(welcome);
		}
		// Falls back to the bundled drawable when no asset was found or decoding failed.
		if (backGround == null) {
			backGround = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_welcome, opt);
		}
		ImageView bg = (ImageView) findViewById(R.id.bg);
		bg.setImageDrawable(new BitmapDrawable(backGround));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		switch (requestCode) {
		case REQUEST_CODE_LOGIN:

			switch (resultCode) {
			// Code 1 starts the main activity with the cover from the login result and closes the
			// splash; code 2 proceeds as a non-logged-in user; any other code leaves the splash
			// waiting.
			case 1: {
				CoverMeta coverMeta = VipLoginActivity
						.getResultCoverMeta(resultData);
				MainActivityFactory.supperStart(this, application, coverMeta,
						application.getAppType(),
						SplashActivityFactory.getArticleJson(getIntent()),
						SplashActivityFactory.getDraft(getIntent()));
				finish();
				break;
			}

			case 2: {
				enterWithoutLogin();
				break;
			}
			}

			break;
		}

	}

	/**
	 * Hides the hint and login button, shows loading, then starts the init task and the 5-second
	 * fallback; each call creates a new task and a new timer.
	 */
	private void enterWithoutLogin() {
		Log.d(TAG, "enterWithoutLogin");
		findViewById(R.id.hint).setVisibility(View.GONE);
		showLoading();
		loginButton.setVisibility(View.GONE);
		splashInitTask = new SplashInitTask(this, application, imageFetcher);
		splashInitTask.execute();
		setDelayFinishSplash();
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process with System.exit(0), not just this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			System.exit(0);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (splashInitTask != null && !splashInitTask.isCancelled()) {
			// cancel(true) lets the running task be interrupted, so its work does not continue for
			// a destroyed screen.
			splashInitTask.cancel(true);
		}
		if (backGround != null && !backGround.isRecycled()) {
			backGround.recycle();
			backGround = null;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		// Only move and up events count; a touch while not loading sends a non-VIP in a VIP system
		// in without logging in.
		if (action == MotionEvent.ACTION_MOVE || action==MotionEvent.ACTION_UP) {
			boolean isVipSystem = application.isVipSystem();
			if (isVipSystem) {
				boolean isVip = application.isVip();
				if (!isVip) {
					if (!loading) {
						enterWithoutLogin();
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}
}
