/*
 * Holds one connection object and one application per process. For each execute it starts a fresh
 * PushServiceOperatorAsyncTask with them and logs the task's result through a Callback. Bind and
 * unbind take the same path and differ only in the boolean passed to the task.
 */
package com.dormevio.zhiyue.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.IOException;

/**
 * One per process: binds this app into the push service (execute(true)) or takes it out
 * (execute(false)), each time through a new PushServiceOperatorAsyncTask so the package file is
 * read afresh.
 */
public class PushServiceMonitor {
	private static final String TAG = PushService.TAG;
	private static PushServiceMonitor instance;

	private final ZhiyueApplication application;

	/**
	 * Shared by every task, because Android unbinds a service through the same ServiceConnection
	 * object that was used to bind it. The callbacks only log.
	 */
	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "push service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "push service disconnected");
		}
	};

	private PushServiceMonitor(ZhiyueApplication application) {
		this.application = application;
	}

	public static synchronized PushServiceMonitor getInstance(ZhiyueApplication application) {
		// A new application object (a fresh process) gets a new monitor.
		if (instance == null || instance.application != application) {
			instance = new PushServiceMonitor(application);
		}
		return instance;
	}

	/**
	 * @throws IOException when the package file cannot be read
	 */
	public void execute(final boolean bind) throws IOException {
		new PushServiceOperatorAsyncTask(application, conn).setCallBack(new Callback() {
			@Override
			public void handle(Boolean result) {
				// bind is final so the anonymous callback can read it for the log line.
				Log.d(TAG, (bind ? "bind" : "unbind") + " push service: " + result);
			}
		}).execute(bind);
	}

	/**
	 * Told the task's result on the main thread.
	 */
	public interface Callback {
		void handle(Boolean result);
	}
}
