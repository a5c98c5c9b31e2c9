/*
 * Receives the alarm set by PushService.setupAlarm and runs one ArticleNotifyService pass on a new
 * thread, keeping the network fetch off the main thread that calls onReceive. That pass schedules
 * the next alarm itself.
 */
package com.dormevio.zhiyue.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Log;

public class PushAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "ZhiyuePushService"; 
	@Override
	public void onReceive(final Context context, Intent data) {  
		new Thread(){
			public void run() { 
				Log.d(TAG,"the time is up,start the alarm...");
				ZhiyueApplication zhiyueApplication = (ZhiyueApplication) context.getApplicationContext();  
				zhiyueApplication.resetAppName("push");
				zhiyueApplication.closeImageCache();
				new ArticleNotifyService(zhiyueApplication.getZhiyueModel(), zhiyueApplication.getSystemManager(), context).run();
				Log.d(TAG,"after execute by the alarm...");
				
			};
		}.start(); 
	}  

}
