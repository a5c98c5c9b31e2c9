/*
 * Drives one draft's upload and keeps a single notification (tag "10001", id 10001) in step with
 * it. runImpl shows the uploading state, registers the draft with DraftManager, then uploads
 * through DraftActionImpl when the draft is a PostDraft. Success or failure is recorded with
 * resolveDraft, the notification is redrawn for that state, and a broadcast tells draft screens to
 * refresh. Every failure sets a reason on the draft first: no network, an unsupported draft type,
 * a null result, or the message returned by the upload.
 */
package com.dormevio.zhiyue.android.service.draft;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.PostDraft;
import com.dormevio.zhiyue.android.model.meta.draft.UploadStat;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.activity.factory.DraftActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;

public class Uploader extends AbstractUploader {

	/**
	 * Appended to the failure text, giving e.g. " 3 条上传失败，点击进入草稿箱" when three drafts have failed.
	 */
	private static final String append_draft = "，点击进入草稿箱";
	private static final String append_failed = " 条上传失败";

	private NotificationManager mNotificationMgr;
	ZhiyueModel zhiyueModel;
	Draft draft;
	boolean retry;
	Context context;

	private SystemManagers systemManagers;

	DraftManager draftManager;

	public Uploader(ZhiyueModel zhiyueModel, Draft draft, Context context, DraftManager draftManager, NotificationManager mNotificationMgr, boolean retry,
			SystemManagers systemManagers) {
		this.zhiyueModel = zhiyueModel;
		this.draft = draft;
		this.context = context;
		this.draftManager = draftManager;
		this.mNotificationMgr = mNotificationMgr;
		this.retry = retry;
		this.systemManagers = systemManagers;
	}

	@Override
	public void runImpl() {
		String text = draft.viewPostText();
		if (retry) {
			ZhiyueEventTrace.foundDraftRetryEvent(context, text);
		}

		// Clears whatever the previous upload left under this tag and id before the uploading
		// state is shown.
		mNotificationMgr.cancel("10001", 10001);

		updateNotification(draft, UploadStat.UPLOADING);
		// The draft is registered before the upload starts; resolveDraft later marks it succeeded
		// or failed.
		draftManager.addDraft(this.draft);


		// With no network the upload is not attempted and control falls to the failure steps below
		// with this reason.
		if (systemManagers.netWorkable() == false) {
			draft.setReason("无法连接到网络，请检查网络配置");
		} else {
			ActionMessage actionMessage;
			DraftAction draftAction = null;

			// Only PostDraft has an upload action; any other type gets code -1, which takes the
			// failure path with that message as its reason.
			if (draft instanceof PostDraft) {
				draftAction = new DraftActionImpl(zhiyueModel);
			}

			if (draftAction != null) {
				actionMessage = draftAction.upload(draft);
			} else {
				actionMessage = new ActionMessage(-1, "未定义处理方法");
			}
			if (actionMessage != null) {
				int code = actionMessage.getCode();
				// Code 0 is the only success; any other code's message becomes the draft's failure
				// reason.
				if (code == 0) {
					draftManager.resolveDraft(draft, UploadStat.UPLOAD_SUCCESS);
					ZhiyueEventTrace.foundDraftSuccessEvent(context, text);
					finishThis(draft, UploadStat.UPLOAD_SUCCESS);
					// Returning skips the failure bookkeeping below.
					return;
				}
				draft.setReason(actionMessage.getMessage());
			} else {
				draft.setReason("上传结果返回为空");
			}
		}
		// Every failure branch above ends here, after its reason was set.
		ZhiyueEventTrace.foundDraftFailedEvent(context, text);
		draftManager.resolveDraft(draft, UploadStat.UPLOAD_FAILED);
		finishThis(draft, UploadStat.UPLOAD_FAILED);
	}

	/**
	 * The notification is redrawn before the broadcast goes out.
	 */
	private void finishThis(Draft upload, UploadStat uploadStat) {
		updateNotification(upload, uploadStat);
		sendDraftUpdate();
	}

	private void sendDraftUpdate() {
		context.sendBroadcast(DraftActivityFactory.buildReceiverIntent());
	}

	// Shows the upload notification for the given state
	void updateNotification(Draft upload, UploadStat stat) {
		NotificationCompat.Builder mNotificationBuilder = build(upload, stat);

		String text = "";
		// The failure count comes from DraftManager each time the notification is drawn, so every
		// state shows the current count.
		int failed = draftManager.getFailed();
		if (stat == UploadStat.UPLOAD_FAILED) {
			mNotificationBuilder.setSmallIcon(R.drawable.attitude_falseinfo_icon);
			text = context.getString(R.string.notification_upload_failed);
			mNotificationBuilder.setContentText(" " + failed + append_failed + append_draft);
		} else if (stat == UploadStat.UPLOADING) {
			mNotificationBuilder.setSmallIcon(R.drawable.upload_gif3);
			text = context.getString(R.string.notification_uploading_progress);
			mNotificationBuilder.setContentText("正在上传：" + upload.viewPostText());
		} else if (stat == UploadStat.UPLOAD_SUCCESS) {
			mNotificationBuilder.setSmallIcon(R.drawable.post_success);
			text = context.getString(R.string.notification_uploadsuccess_post);
			// E.g. with two failures left: " 1 条上传成功，仍有 2 条上传失败"; with none only the first part is
			// shown.
			mNotificationBuilder.setContentText(" 1 条上传成功" + (failed == 0 ? "" : "，仍有 " + failed + append_failed));
			if (failed == 0)
				mNotificationBuilder.setAutoCancel(true);
		}

		mNotificationBuilder.setWhen(System.currentTimeMillis());
		// The title is the draft's name followed by the state text, and also serves as the ticker.
		String title = (upload.name() + text);
		mNotificationBuilder.setContentTitle(title);
		mNotificationBuilder.setTicker(title);
		// The fixed tag and id make each call replace the previous notification instead of adding
		// one.
		mNotificationMgr.notify("10001", 10001, mNotificationBuilder.getNotification());
	}

	/**
	 * The notification is ongoing only while uploading, so it cannot be swiped away until a result
	 * is shown. Only the failed state gets an Intent that opens the splash screen with the draft;
	 * the other states get an empty Intent. FLAG_UPDATE_CURRENT with request code 10001 makes each
	 * build refresh the same PendingIntent's extras.
	 */
	private NotificationCompat.Builder build(Draft upload, UploadStat stat) {
		NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context);
		mNotificationBuilder.setContentText(upload.viewPostText());
		if (stat == UploadStat.UPLOADING)
			mNotificationBuilder.setOngoing(true);
		mNotificationBuilder.setAutoCancel(true);
		Intent notificationIntent = new Intent();
		if (stat == UploadStat.UPLOAD_FAILED) {
			notificationIntent = SplashActivityFactory.buildIntentFromDraft(context, upload);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 10001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationBuilder.setContentIntent(contentIntent);
		return mNotificationBuilder;
	}

}
