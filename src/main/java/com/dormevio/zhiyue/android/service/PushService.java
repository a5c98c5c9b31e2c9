/*
 * Schedules push checks with AlarmManager. Creating the service schedules the first check 20
 * seconds out, and every ArticleNotifyService run calls setupAlarm again, forming a chain of
 * one-shot alarms. The alarm manager and pending intent are static so that setupAlarm, called from
 * outside the service, can cancel the previous alarm before setting the next, and onDestroy can
 * end the chain.
 */
package com.dormevio.zhiyue.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dormevio.zhiyue.android.utils.Log;

public class PushService extends Service {
	
	public static final String TAG = "ZhiyuePushService"; 
	private static  final  long START_SECONDS = 20;
	public static final long IMM_START_SECONDS = 8;
	
	/**
	 * Null until the first setupAlarm call, which is why cancelSchedule checks both statics.
	 */
	static AlarmManager alarmManager;
	static PendingIntent pendingIntent; 
	
	BindAppPackages bindAppPackages;  
	
	public PushService() {
		bindAppPackages = new BindAppPackages();
	}
	
	@Override
	public IBinder onBind(Intent intent) { 
		return bindAppPackages;  
	}

	@Override
	public void onCreate() {
		super.onCreate(); 
		setupAlarm(this, START_SECONDS);
		Log.d(TAG,"PushService-->onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		Log.d(TAG,"PushService-->onStartCommand");
		return START_STICKY; // 强制系统在版本返回资源不足时再次启动 
	}  
	
	public static void setupAlarm(Context context, long second){
		cancelSchedule();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
		Intent intent = new Intent(context, PushAlarmReceiver.class);  
		// The same receiver intent and request code 0 are used each time, so the PendingIntent
		// stored here matches any earlier one and cancel finds it.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);  
		// RTC_WAKEUP wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+second*1000, pendingIntent);  
		// Under 60 the log shows seconds, otherwise whole minutes by integer division: 1200 gives
		// 20 and 90 gives 1.
		Log.d(TAG,"准备"+(second<60?(second+"秒"):(""+(second/60)+"分"))+"后启动push"); 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		Log.d(TAG,"PushService-->onDestroy");
		// Cancelling here stops the chain, since no alarm remains to trigger the next run.
		cancelSchedule();
	}
	
	private static void cancelSchedule(){
		if (alarmManager!=null && pendingIntent!=null){
			alarmManager.cancel(pendingIntent); 
			Log.d(TAG,"取消预设的alarm"); 
		}  
	}

}
