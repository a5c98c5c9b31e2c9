/*
 * An Android service that uploads drafts away from the main thread. startService packs the draft
 * as JSON with its concrete class name and a retry flag into the Intent; onStartCommand rebuilds
 * the draft by reflection and runs an Uploader on a single-thread executor. Uploads therefore run
 * one at a time in the order the start requests arrived. stopService cancels the upload
 * notification and stops the service.
 */
package com.dormevio.zhiyue.android.service.draft;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DraftUploadService extends Service {

	private NotificationManager mNotificationMgr;
	private ExecutorService mExecutor;
	private ZhiyueModel zhiyueModel;
	SystemManagers systemManagers;
	DraftManager draftManager;
	private JsonParser jsonParser;

	public static void stopService(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("10001", 10001);
		context.stopService(new Intent(context, DraftUploadService.class));
	}

	public static void startService(Context context, Draft draft, boolean retry) {
		Intent myIntent = new Intent(context, DraftUploadService.class);
		// With a null draft the Intent carries no extras, and the worker below only calls
		// stopSelf.
		if (draft != null) {
			myIntent.putExtra("draft", Utils.getJson(draft));
			// The class name lets the worker rebuild the concrete Draft subtype rather than the
			// base type.
			myIntent.putExtra("clazz", draft.getClass().getName());
			myIntent.putExtra("retry", retry);
		}
		context.startService(myIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {

		// Parsing and then the upload run off the main thread, in turn on the executor, so stopSelf
		// comes only after the upload ends. It gets this startId, so a later start request keeps
		// the service alive.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (intent != null && intent.getExtras() != null) {
					String postJson = intent.getStringExtra("draft");
					String clazz = intent.getStringExtra("clazz");
					boolean retry = intent.getBooleanExtra("retry", false);
					if (postJson == null || clazz == null) {
						return;
					}
					Draft draft;
					try {
						// Parse errors and unknown class names are ignored; the upload is skipped
						// and stopSelf still runs.
						draft = (Draft) jsonParser.getValue(postJson, Class.forName(clazz));
						startUpload(draft, retry);
					} catch (DataParserException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				DraftUploadService.this.stopSelf(startId);
			}
		});
		// START_NOT_STICKY: if the system kills the service it is not recreated unless start
		// requests are pending, and a running upload is not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One worker thread, so a second draft waits until the first upload finishes.
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryImpl("current"));
		mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		jsonParser = new JsonParser();
		ZhiyueApplication zhiyueApplication = (ZhiyueApplication) getApplication();
		zhiyueModel = zhiyueApplication.getZhiyueModel();
		systemManagers = zhiyueApplication.getSystemManager();
		draftManager = zhiyueApplication.getDraftManager();
	}

	@Override
	public void onDestroy() {
		// shutdown lets already-started requests run to completion but accepts no new ones.
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startUpload(Draft draft, boolean retry) {
		// A new Uploader per draft, given this service as its Context and the shared managers,
		// runs from the executor thread.
		new Uploader(zhiyueModel, draft, DraftUploadService.this, draftManager, mNotificationMgr, retry, systemManagers).run();
	}


}
