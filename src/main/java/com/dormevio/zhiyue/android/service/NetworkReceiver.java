/*
 * Keeps at most one receiver registered, on the application context, through the synchronized
 * register and unresister. setAppInuse records whether a screen is in front. On each connectivity
 * broadcast, onReceive checks that flag and the Wi-Fi state, then starts the feed download on a
 * new thread.
 */
package com.dormevio.zhiyue.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;

/**
 * Registered at run time while "enable_wifi_auto_download" is on. When Wi-Fi connects and no
 * screen of the app is in front, the user feed is fetched from the server in the background so
 * it can be read later without a connection.
 */
public class NetworkReceiver extends BroadcastReceiver {
	static final String TAG = "NetworkReceiver";

	/**
	 * Null means not registered. register and unresister check it so the receiver is never
	 * registered twice or unregistered when absent.
	 */
	private static NetworkReceiver receiver = null;

	/**
	 * Volatile, so a change made on any thread is seen by onReceive.
	 */
	private static volatile boolean appInuse = false;

	public static synchronized void register(Context context) {
		if (receiver == null) {
			receiver = new NetworkReceiver();
			// Registered on the application context, which outlives any activity that calls
			// register.
			context.getApplicationContext().registerReceiver(receiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public static synchronized void unresister(Context context) {
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public static void setAppInuse(boolean inuse) {
		appInuse = inuse;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final ZhiyueApplication application = (ZhiyueApplication) context.getApplicationContext();
		// The broadcast fires on every connectivity change, so the Wi-Fi state is checked here
		// rather than assumed.
		if (appInuse || !application.getSystemManager().isWifiConnected()) {
			return;
		}
		Log.d(TAG, "wifi connected while the app is not in use, downloading the feed");
		// onReceive runs on the main thread and must return quickly, so the network fetch runs on
		// a thread of its own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					application.getZhiyueModel().getUserFeedManager().getNewRemote();
				} catch (Exception e) {
					Log.e(TAG, e);
				}
			}
		}).start();
	}
}
