/*
 * Fetches pending push messages from the model and posts one Android notification per message for
 * the app package it targets, then schedules its own next run through PushService. run first skips
 * the fetch when the network is down. Otherwise it fetches with one retry and reloads the package
 * list from the notify cache file. For each push it then loads the article JSON and builds a
 * notification whose view uses the target package's resources. Each branch of run ends with
 * exactly one reschedule: 45 minutes after a network outage, 20 minutes otherwise.
 */
package com.dormevio.zhiyue.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.push.PushVO;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.bitmap.ImageUtils;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpException;

public class ArticleNotifyService { 
	private static String TAG = PushService.TAG;  
	/**
	 * Delays in minutes; reschedule converts them to seconds.
	 */
	static final private int LONG_RETRY = 45, NORMAL_RETRY = 20; 
  
	SimpleDateFormat simpleDateFormat;  
	NotificationManager mNotificationManager;  
	ArticleInfoLoader articleInfoLoader; 
	Resources res;	
	Context context; 
	ZhiyueModel zhiyueModel;
	/**
	 * Set by updateBind only on runs that receive pushes; the push loop and makeNotify read it, so
	 * updateBind must run first.
	 */
	ServicePackageSuit servicePackageSuit;
	SystemManagers systemManagers;
	
	public ArticleNotifyService(ZhiyueModel zhiyueModel,
			SystemManagers systemManagers, Context context) {
		this.zhiyueModel = zhiyueModel; 
		this.context = context; 
		this.systemManagers = systemManagers;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		articleInfoLoader = new ArticleInfoLoader(zhiyueModel); 
		res = context.getResources();
		// Formats the notification's time view as 24-hour hours and minutes.
		simpleDateFormat = new SimpleDateFormat("HH:mm");
	} 
	 
	private void updateBind() throws IOException{  
		File apppackageFile = systemManagers.getNotifyCacheFile();   
		// An IOException here leaves the method, and run treats it as no app having joined the
		// push list.
		servicePackageSuit = ServiceUtils.getOrginalAppPackageList(apppackageFile);
		Log.i(TAG,"updated servicePackageSuit");
	}
	/**
	 * When retryAllowed is true, one retry is allowed on HttpException or DataParserException. The retry
	 * passes false, so there are at most two attempts. The result is null when both fail.
	 */
	private List<PushVO> tryGetPush(boolean retryAllowed){     
		List<PushVO> pushes = null;
		try{
			pushes = zhiyueModel.getPush(); 
		} catch(HttpException e){
			if(retryAllowed){ 
				Log.i(TAG, "网络出错，重试一次获取. error:"+e);
				pushes = tryGetPush(false);
			}
		} catch(DataParserException e){
			if(retryAllowed){ 
				Log.i(TAG, "数据解析出错，重试一次获取. error:"+e);
				pushes = tryGetPush(false);
			}
		}
		return pushes;
	}
 
	private void reschedule(int minutes){
		// Minutes to seconds: 20 becomes 1200. setupAlarm replaces any alarm still pending.
		PushService.setupAlarm(context, minutes * 60);  
	} 
 
    public void run() {
    	if(!systemManagers.netWorkable()){ 
            Log.i(TAG, "网络不可用，获取push跳过"); 
            reschedule(LONG_RETRY);
    	} else {
    		// A null result (both attempts failed) and an empty list take the same branch.
    		List<PushVO> pushVOlist = tryGetPush(true);
        	if(pushVOlist!=null && !pushVOlist.isEmpty()){
        		Log.i(TAG, "received:" + pushVOlist.size());
        		try{ 
        			updateBind(); 
        		} catch(IOException e){
        			Log.i(TAG, "没有启动任何应用加入push列表，获取push跳过");
        			reschedule(NORMAL_RETRY);
        			return;
        		}  
        		for(PushVO pushVO:pushVOlist) { 
        			// An unknown pid gets a package entry built from it, which is then stored in
        			// the suit.
        			final String appId = "" + pushVO.getPid(); 
        			// An unknown pid gets a package entry built from it and stored in the suit.
        			// For example, pid 12 becomes package com.dormevio.zhiyue.android.app12 with the
        			// name app12.
        			AppPackage appPackage = servicePackageSuit.get(appId);
        			if(appPackage==null){
        				appPackage = new AppPackage(appId, "com.dormevio.zhiyue.android.app"+appId, "app"+appId);
        				servicePackageSuit.put(appPackage);
        			}
        			addNotify(appId, pushVO, appPackage);   
        		}
        		reschedule(NORMAL_RETRY);   
        	} else {
        		Log.i(TAG, "没有获取到新的push");  
        		reschedule(NORMAL_RETRY);
        	} 
    	}
    }
	public void addNotify(String appId, PushVO pushVO, AppPackage appPackage) {
		String title = pushVO.getMsg();
		String aid = ""+pushVO.getAid();  
		// A push whose article JSON cannot be loaded is dropped with a log line; the remaining
		// pushes still go through.
		String jsonString = articleInfoLoader.getArticleJson(aid); 
		if(jsonString==null) {
			Log.i(TAG, "fetch json of :" + aid + " not found");
			return; 
		}
		makeNotify(appId, jsonString, title, aid, appPackage); 
	}
  
	private void makeNotify(String appId, String jsonString, String title, String aid, AppPackage appPackage){
		Notification notify = new Notification(R.drawable.notification_icon,
				title, System.currentTimeMillis()); 
		String packageName = appPackage.getPackageName();
		try{
			// Icon and layout are loaded under the target package name; if that package is
			// missing, NameNotFoundException removes the app through ServiceUtils and no
			// notification is posted.
			Bitmap bitmap = ImageUtils.reload(packageName, context);
			RemoteViews pushRemoteViews = new RemoteViews(packageName, R.layout.notification);
			pushRemoteViews.setImageViewBitmap(R.id.icon, bitmap);
			pushRemoteViews.setTextViewText(R.id.title, appPackage.getAppName());
			pushRemoteViews.setTextViewText(R.id.text, title);
			pushRemoteViews.setTextViewText(R.id.time, simpleDateFormat.format(new Date()));
			notify.contentView = pushRemoteViews;
		} catch(PackageManager.NameNotFoundException e) {
			Log.e(TAG, "package "+packageName+" not found, skip make notify", e);
			try {
				ServiceUtils.removeApp(systemManagers, appId, servicePackageSuit);
			} catch (IOException ex) { 
				ex.printStackTrace();
			} 
			return;
		}
		// AUTO_CANCEL removes the notification once the user taps it.
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		int requestId;
		// The article id doubles as the PendingIntent request code: aid "12345" gives 12345, a
		// non-numeric aid gives 0, and ids beyond int range are truncated by the cast. With
		// FLAG_UPDATE_CURRENT, a matching PendingIntent keeps its identity but takes the new
		// extras.
		try{ requestId = (int) Long.parseLong(aid); } catch (Exception e){requestId = 0;}
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestId,
				SplashActivityFactory.buildIntentFromNotify(packageName, jsonString), PendingIntent.FLAG_UPDATE_CURRENT);
		notify.contentIntent = contentIntent;
		// The tag aid plus the app's int id identify the notification, so the same article pushed
		// again to the same app replaces the one shown rather than adding another.
		mNotificationManager.notify(aid, appPackage.getAppInt(), notify);
		Log.i(TAG, "success notified app: " + appId + " & package:" + packageName + " with article: " + aid);
	}

}
