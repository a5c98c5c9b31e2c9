/*
 * Decides, on each broadcast it receives, whether this process should host the push service or end
 * itself. If push is not needed or the user turned notifications off, the process exits at once.
 * Otherwise RunningQuerier's code picks the path: 1 (a service of another package is running)
 * exits, -1 (none running) starts one through PushServiceMonitor, and 0 (ours is running)
 * reschedules its alarm on a connectivity change. The process is kept alive only when a start or
 * alarm succeeded or the code is 0.
 */
package com.dormevio.zhiyue.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;

import java.io.IOException;

public class PushWifiReceiver extends BroadcastReceiver {
	static final String TAG = "ZhiyuePushService";

	@Override
	public void onReceive(Context context, Intent intent) {

		ZhiyueApplication zhiyueApplication = (ZhiyueApplication) context.getApplicationContext();

		if (!zhiyueApplication.isNeedPushService() || !UserSettings.getInstance(zhiyueApplication).isReceiveNotification()) {
			Log.d(TAG, "service do not need push, exiting push process");
			// System.exit ends the whole process, not only this receiver, so the return after it
			// is never reached.
			System.exit(0);
			return;
		}

		// 0 means our service runs in this package, 1 means one runs in another package, -1 means
		// none was found.
		int code = RunningQuerier.getCode(zhiyueApplication, context.getPackageName());

		if (code == 1) {
			System.exit(0);
			return;
		} else {
			Log.d(TAG, "Receiver come, action = " + intent.getAction());
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A missing extra defaults to false, so the broadcast is treated as connected
				// unless it says otherwise.
				boolean isBreak = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				Log.d(TAG, "Receiver come, isBreak = " + (isBreak ? "isBreak" : "connected"));

				if (!isBreak) {
					NetworkInfo nwInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (nwInfo != null) {
						int type = nwInfo.getType();
						Log.d(TAG, "Receiver come, type = " + type + " and connected, starting service");

						try {

							// With -1 nothing is running, so a start is requested; with 0 ours is
							// running and only its alarm is set again using IMM_START_SECONDS.
							if (code == -1) {
								PushServiceMonitor.getInstance(zhiyueApplication).execute(true);
							}

							if (code == 0) {
								PushService.setupAlarm(context, PushService.IMM_START_SECONDS);
							}
							// Returning here skips the exit check at the end, keeping the process
							// alive.
							return;
						} catch (IOException e) {
							Log.d(TAG, "PushServiceMonitor initialize failed");
							ZhiyueEventTrace.foundReadProviderIOException("notify");
						}
					}

				} else {
					Log.d(TAG, "network breaked, skipping");
				}

			} else {
				// Any other action (the log names boot) only acts when no service was found; code
				// 0 falls through and survives the check below.
				if (code == -1) {
					try {
						Log.d(TAG, "Boot complete, starting service");
						PushServiceMonitor.getInstance(zhiyueApplication).execute(true);
						return;
					} catch (IOException e) {
						Log.d(TAG, "PushServiceMonitor initialize failed");
						ZhiyueEventTrace.foundReadProviderIOException("notify");
					}
				}
			}

			// Only code -1 gets here, after a failed start, a lost connection or missing network
			// info; code 0 keeps the process.
			if (code != 0) {
				Log.d(TAG, "exiting push process");
				System.exit(0);
			}
		}

	}
}
