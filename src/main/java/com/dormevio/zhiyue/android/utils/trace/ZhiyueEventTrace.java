/*
 * Static facade that forwards analytics calls to EventTrace, so callers use named methods instead
 * of raw event strings. init first refreshes the online config, then uses it to switch
 * activity-duration tracking, and fixes the report policy, debug mode and auto location. Each
 * event method sends one fixed event-name constant, with an optional label. The overloads without
 * a Context read the static context field, which only registerExceptionFeedback sets, so it must
 * run before them.
 */
package com.dormevio.zhiyue.android.utils.trace;

import android.content.Context;

import com.dormevio.zhiyue.android.utils.Log;

/**
 * 事件跟踪
 * */
public class ZhiyueEventTrace {
	/**
	 * Shared by the context-less overloads (foundReadProviderIOException(String) and the like); it
	 * holds null until registerExceptionFeedback stores a context.
	 */
	static Context context;
	/**
	 * Policies are passed to EventTrace as the integer from getValue, not the ordinal, so DAILY is
	 * sent as 4 even though it is the third constant.
	 */
	public enum ZhiyueReportPolicy{
				REALTIME(0),
				BATCH_AT_LAUNCH(1),			
				DAILY(4),
				WIFIONLY(5),
				BATCH_BY_INTERVAL(6);
			final int value;
			ZhiyueReportPolicy(int value){
				this.value =value;
			}
			
			public int getValue(){
				return value;
			}
	};
	private static final String TAG = "ZhiyueEventTrace";  
	
	private  static final String activityDurationTrack="activityDurationTrack";
	/**
	 * updateOnlineConf runs before the config is read so the lookup can see refreshed values. This
	 * method does not fill the static context field.
	 */
	public  static void init(Context context){
		updateOnlineConf(context);
		String activityDurationTrackConf=getActivityDurationTrackConf(context);
		// Tracking is enabled only for a case-insensitive "true": "TRUE" enables it, while null,
		// "" or "yes" disable it.
		if(activityDurationTrackConf!=null&&activityDurationTrackConf.equalsIgnoreCase("true")){
			Log.d(TAG, "activityDurationTrackConf = true");
			setActivityDurationTrack(true);
		}else{
			Log.d(TAG, "activityDurationTrackConf = false");
			setActivityDurationTrack(false);
		}		
	
		// The report policy, debug mode and auto location are fixed here regardless of the online
		// config; only duration tracking follows it.
		setReportPolicy(context,ZhiyueReportPolicy.DAILY);
		setDebugMode(true);
		setAutoLocation(false);				
	}
	/**
	 * Returns whatever string EventTrace holds for the key "activityDurationTrack", which may be
	 * null.
	 */
	public static String getActivityDurationTrackConf(Context context){
		return EventTrace.getConfigParams(context, activityDurationTrack);
	}
	public static void setAutoLocation(boolean isAutoLocation){
        EventTrace. setAutoLocation(isAutoLocation);
	}
	public static void setDebugMode(boolean mode){
		  EventTrace.setDebugModel(mode);
	}
	public static void setReportPolicy(Context context, ZhiyueReportPolicy policy){
		EventTrace.setReportPolicy(context,policy.getValue());
	}
	public static void updateOnlineConf(Context context){
		EventTrace.updateOnlineConf(context);
	}
	public static void setActivityDurationTrack(boolean value){
		EventTrace.setActivityDurationTrack(value);
	}
	public static void onResume(Context context){
		EventTrace.onResume(context);
	}
	public static void onPause(Context context){
		EventTrace.onPause(context);
	}
	/**
	 * Besides registering, this is the only place the static context is set, which the
	 * context-less overloads rely on.
	 */
	public static void registerExceptionFeedback(Context context){
		EventTrace.registerExceptionFeedback(context);
		ZhiyueEventTrace.context=context;
	}

	private static final String EVENT_VIEW_ARTICLE = "viewArticle";
	/**
	 * Begin and end overloads share the EVENT_VIEW_ARTICLE name, so a begin with an articleId
	 * should be closed by the end overload with the same id.
	 */
	public static void beginViewArticle(Context context,String articleId){
		EventTrace.onEventBegin(context, EVENT_VIEW_ARTICLE, articleId);
	}
	public static void beginViewArticle(Context context){
		EventTrace.onEventBegin(context, EVENT_VIEW_ARTICLE);
	}
	public static void endViewArticle(Context context, String articleId){
		EventTrace.onEventEnd(context, EVENT_VIEW_ARTICLE, articleId);
	}
	
	public static void endViewArticle(Context context){
		EventTrace.onEventEnd(context,EVENT_VIEW_ARTICLE);
	}
	public static void viewArticle(Context context, String key){
		EventTrace.onEvent(context, EVENT_VIEW_ARTICLE, key);
	}
	public static void viewArticle(Context context){
		EventTrace.onEvent(context, EVENT_VIEW_ARTICLE);
	}
	private static final String EVENT_VIEW_ARTICLE_IMAGE="viewArticleImage";
	public static void viewArticleImage(Context context,String key){
		EventTrace.onEvent(context,EVENT_VIEW_ARTICLE_IMAGE,key);
	}
	public static void viewArticleImage(Context context){
		EventTrace.onEvent(context,EVENT_VIEW_ARTICLE_IMAGE);
	}
	/*
	 * 个人中心设置
	 * */
	private static final String EVENT_GO_SETTING = "goSetting";
	public static void goSetting(Context context){
		EventTrace.onEvent(context, EVENT_GO_SETTING);
	}
	private static final String EVENT_GO_COMMENT = "goComment";
	public static void goComment(Context context){
		EventTrace.onEvent(context, EVENT_GO_COMMENT);
	}
	private static final String EVENT_GO_POST = "goPost";
	public static void goPost(Context context){
		EventTrace.onEvent(context, EVENT_GO_POST);
	}
	private static final String EVENT_SELECT_PICTRUE = "selectPicture";
	public static void selectPicture(Context context){
		EventTrace.onEvent(context, EVENT_SELECT_PICTRUE);
	}
	private static final String EVENT_TAKE_PICTRUE = "takePicture";
	public static void takePicture(Context context){
		EventTrace.onEvent(context, EVENT_TAKE_PICTRUE);
	}
	private static final String EVENT_UPLOAD_PICTRUE_FAIL = "uploadPictureFail";
	/**
	 * The size is sent as its decimal string, e.g. 2048 becomes the label "2048".
	 */
	public static void uploadPictureFail(Context context,long picSize){
		EventTrace.onEvent(context, EVENT_UPLOAD_PICTRUE_FAIL, ""+picSize);
	}
	private static final String EVENT_SET_FONTSIZE = "setFontSize";
	public static void setFontSize(Context context,String value){
		EventTrace.onEvent(context, EVENT_SET_FONTSIZE,value);
	}
	private static final String EVENT_SET_SCREEN_BRIGHTNESS = "setScreenBrightness";
	public static void setScreenBrightness(Context context){
		EventTrace.onEvent(context, EVENT_SET_SCREEN_BRIGHTNESS);
	}
	private static final String EVENT_CLEARE_CACHE = "clearCache";
	/**
	 * The before value is sent as a decimal string label, like picSize above.
	 */
	public static void clearCache(Context context,long before){
		EventTrace.onEvent(context, EVENT_CLEARE_CACHE, ""+before);
	}
	private static final String EVENT_SET_AUTO_SHARE = "setAutoShare";
	public static void setAutoShare(Context context,boolean value){
		// The boolean is sent as the literal label "true" or "false".
		EventTrace.onEvent(context, EVENT_SET_AUTO_SHARE, value?"true":"false");
	}
	private static final String EVENT_COMMIT_LIKE_FAIL = "commitLikeFail";
	public static void commitLikeFailed(Context context){
		EventTrace.onEvent(context, EVENT_COMMIT_LIKE_FAIL);
	}
	private static final String EVENT_COMMIT_COMMENT_FAIL = "commitCommentFail";
	public static void commentFailed(Context context,String key){
		EventTrace.onEvent(context, EVENT_COMMIT_COMMENT_FAIL,key);
	}
	
	private static final String EVENT_START_FAIL_ON_NETERROR="startFailOnNetError";
	public static void startFailedOnNetError(Context context){
		EventTrace.onEvent(context, EVENT_START_FAIL_ON_NETERROR);
	}
	private static final String EVENT_START_FAIL_ON_DATAERROR="startFailOnDataError";
	public static void startFailedOnDataError(Context context){
		EventTrace.onEvent(context,EVENT_START_FAIL_ON_DATAERROR);
	}
	
	private static final String EVENT_START_FAIL="startFail";
	public static void startFailedOnError(Context context,String result){
		EventTrace.onEvent(context, EVENT_START_FAIL,result);
	}
	private static final String EVENT_START_WARN="startException";
	public static void startException(Context context,String result){
		EventTrace.onEvent(context, EVENT_START_WARN,result);
	}
	private static final String EVENT_READ_PROVIDER_IOEX="readProviderIoException";
	/**
	 * Uses the static context, so results depend on registerExceptionFeedback having run first.
	 */
	public static void foundReadProviderIOException(String tag){
		foundReadProviderIOException(ZhiyueEventTrace.context, tag);
	}
	public static void foundWriteProviderIOException(String tag){
		foundWriteProviderIOException(ZhiyueEventTrace.context, tag);
	}
	public static void foundReadIMGIOException(String imgType,String tag){
		foundReadIMGIOException(ZhiyueEventTrace.context,imgType, tag);
	}
	public static void foundWriteIMGIOException(String imgType,String tag){
		foundWriteIMGIOException(ZhiyueEventTrace.context,imgType, tag);
	}
	public static void foundReadProviderIOException(Context context,String tag){
		EventTrace.onEvent(context, EVENT_READ_PROVIDER_IOEX, tag);
	}
	private static final String EVENT_DRAFT_FAILED="draftFailed";
	public static void foundDraftFailedEvent(Context context,String tag){
		EventTrace.onEvent(context, EVENT_DRAFT_FAILED, tag);
	}
	
	private static final String EVENT_DRAFT_SUCCESS="draftSucess";
	public static void foundDraftSuccessEvent(Context context,String tag){
		EventTrace.onEvent(context, EVENT_DRAFT_SUCCESS, tag);
	}
	
	private static final String EVENT_DRAFT_RETRY="draftRetry";
	public static void foundDraftRetryEvent(Context context,String tag){
		EventTrace.onEvent(context, EVENT_DRAFT_RETRY, tag);
	}
	
	private static final String EVENT_WRITE_PROVIDER_IOEX="writeProviderIoException";
	public static void foundWriteProviderIOException(Context context,String tag){
		EventTrace.onEvent(context, EVENT_WRITE_PROVIDER_IOEX, tag);
	}
	private static final String EVENT_READ_IMG_IOEX="readImgIoException";
	/**
	 * The event name is built from the type, e.g. type "avatar" gives "avatar-readImgIoException",
	 * so each image type is reported as a separate event.
	 */
	public static void foundReadIMGIOException(Context context,String type,String tag){
		EventTrace.onEvent(context, type+"-"+EVENT_READ_IMG_IOEX, tag);
	}
	private static final String EVENT_WRITE_IMG_IOEX="writeImgIoException";
	/**
	 * Named the same way as reads: type "cover" gives "cover-writeImgIoException".
	 */
	public static void foundWriteIMGIOException(Context context,String type,String tag){
		EventTrace.onEvent(context, type+"-"+EVENT_WRITE_IMG_IOEX, tag);
	}
	private static final String EVENT_WRITE_COMMON_IOEX="writeCommonIoException";
	public static void foundCommonWriteIOException(Context context,String tag){
		EventTrace.onEvent(context, EVENT_WRITE_COMMON_IOEX, tag);
	}
	/**
	 * Context-less overload; it reads the static context set by registerExceptionFeedback.
	 */
	public static void foundCommonWriteIOException(String tag){
		foundCommonWriteIOException(ZhiyueEventTrace.context, tag);
	}
	private static final String EVENT_READ_COMMON_IOEX="readCommonIoException";
	public static void foundCommonReadIOException(Context context,String tag){
		EventTrace.onEvent(context, EVENT_READ_COMMON_IOEX, tag);
	}
	
	private static final String EVENT_UPDATE_APP="updateApp";
	public static void updateApp(Context context,String tag){
		EventTrace.onEvent(context, EVENT_UPDATE_APP, tag);
	}
	/**
	 * Context-less overload; like the others, it depends on registerExceptionFeedback having
	 * stored a context.
	 */
	public static void foundCommonReadIOException(String tag){
		foundCommonReadIOException(ZhiyueEventTrace.context, tag);
	}
	
}
