/*
 * Shows the intent's URL in a WebView, with an optionally visible footer for refresh, back,
 * forward and opening the page externally, and a header title truncated to 12 characters.
 * JavaScript and zoom are on, and single-column layout is used when the intent's scale flag is
 * set. When a page load starts, or a link targets, the fixed authorization callback prefix, the
 * activity sets RESULT_OK and finishes. This lets a caller that started it for a result detect a
 * completed authorization.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;
import com.slidingmenu.lib.SlidingMenu;

public class InternalBrowser extends FrameActivity implements
		com.dormevio.zhiyue.android.view.activity.FrameActivity.FrameHeader1btn,
		com.dormevio.zhiyue.android.view.activity.FrameActivity.FrameFooter {

	private WebView web;
	private final static int MAX_TITLE_LENGTH = 12;

	/**
	 * 设定layout界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_browser);

		// 初始化头部 底部
		super.initSlidingMenu();
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		Intent intent = this.getIntent();

		Boolean enableFooter = InternalBrowserFactory.getInputEnableFooter(intent);
		if (enableFooter) {
			// The icons are given in the same order as btnActionFooter0 to 3 below: reload, back,
			// forward and open externally.
			super.initFooter(R.drawable.ico_browser_refresh,
					R.drawable.ico_browser_back, R.drawable.ico_browser_forward,
					R.drawable.ico_browser_openurl);
			findViewById(R.id.footer).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.footer).setVisibility(View.GONE);

		String title = InternalBrowserFactory.getInputTitle(intent);
		TextView headTitle = (TextView) findViewById(R.id.header_title);
		if (title != null && title.length() > 0) {
			// Example: a 15-character title shows its first 12 characters followed by "...".
			if (title.length() > MAX_TITLE_LENGTH) {
				title = title.substring(0, MAX_TITLE_LENGTH);
				title += "...";
			}
			headTitle.setText(title);
		}

		String url = InternalBrowserFactory.getInputUrl(intent);
		
		web = (WebView) findViewById(R.id.inter_web);

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		if (InternalBrowserFactory.getInputScale(intent)) {
			web.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
		final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progress_bar);
		// Visible only until the first time progress reaches 100; nothing in this class sets it
		// visible again.
		progressbar.setVisibility(View.VISIBLE);
		web.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress >= 100) {
					progressbar.setVisibility(View.INVISIBLE);
				}
			}
		});
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Cookie acceptance is set at both the start and the end of every page load, with
				// the sync manager created first as CookieManager expects on older platforms.
				CookieSyncManager.createInstance(InternalBrowser.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				CookieSyncManager.createInstance(InternalBrowser.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);

				// 授权回调地址出现时结束页面
				if (url.startsWith("http://app-host.example/auth/0")) {
					// The callback page itself is never loaded; the caller only receives
					// RESULT_OK.
					setResult(RESULT_OK);
					finish();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Link clicks get the same callback check, and every other URL is loaded in this
				// WebView rather than an outside browser.
				if (url.startsWith("http://app-host.example/auth/0")) {
					setResult(RESULT_OK);
					finish();
				} else {
					view.loadUrl(url);
				}
				return false;
			}
		});
		web.loadUrl(url);

	}

	/**
	 * FrameHeader回调动作
	 */
	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	/***
	 * 底部回调动作
	 */
	@Override
	public void btnActionFooter0(View v) {
		web.reload();
	}

	@Override
	public void btnActionFooter1(View v) {
		web.goBack();
	}

	@Override
	public void btnActionFooter2(View v) {
		web.goForward();
	}

	@Override
	public void btnActionFooter3(View v) {
		// Hands the current page URL to whatever external app handles ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.getUrl())));
	}

}
