/*
 * Opens the app's main screen, whose activity class is supplied by the caller, with extras for
 * title, data type, clip id, image id, cover, article JSON and draft, and offers static getters to
 * read them back. Every start overload builds its intent through the public buildIntent, passing
 * null for the image id or cover it does not take. supperStart picks the destination from an app
 * type: 0 opens the user feed in the application's main activity, 1 opens CommunityActivity
 * showing all contributions, and any other value starts nothing.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.provider.ContribProvider;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.view.activity.community.CommunityActivity;

public class MainActivityFactory {
    private static final String KEY_ARTICLEJSON = "articleJson";
    private static final String KEY_DRAFT = "draft";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CLIPID = "clipId";
    private static final String KEY_DATATYPE = "dataType";
    private static final String KEY_IMAGE_ID = "imageId";
    private static final String KEY_COVER_STORY = "coverData";

    public static void start(Context context, Class<?> mainActivityClass, String title, String dataType, String clipId, CoverMeta coverData, String articleJson, String draft) throws JsonFormaterException {
        context.startActivity(buildIntent(context, mainActivityClass, title, dataType, clipId, null, coverData, articleJson, draft));
    }

    public static void start(Context context, Class<?> mainActivityClass, String title, String dataType, String clipId, String imageId, CoverMeta coverData, String articleJson, String draft) throws JsonFormaterException {
        context.startActivity(buildIntent(context, mainActivityClass, title, dataType, clipId, imageId, coverData, articleJson, draft));
    }

    public static void start(Context context, Class<?> mainActivityClass, String title, String dataType, String clipId, String articleJson, String draft) {
        context.startActivity(buildIntent(context, mainActivityClass, title, dataType, clipId, null, null, articleJson, draft));
    }

    public static void supperStart(Context context, ZhiyueApplication application, CoverMeta coverOrFeed, int appType, String articleJson, String draft) {
        switch (appType){
            case 0:
                // The cover is passed on only when it exists and has a non-blank id; otherwise the
                // feed opens without cover data.
                if(coverOrFeed!=null&& StringUtils.isNotBlank(coverOrFeed.getId())){
                    try {
                        start(context, application.getMainActivity(), context.getResources().getString(R.string.title_activity_feed), "userfeed", null, coverOrFeed, articleJson, draft);
                    } catch (JsonFormaterException ignored) {
                        // If the launch with a cover throws, the same user feed is started again
                        // without the cover.
                        start(context, application.getMainActivity(), context.getResources().getString(R.string.title_activity_feed), "userfeed", null, articleJson, draft);
                    }
                }else{
                    start(context, application.getMainActivity(), context.getResources().getString(R.string.title_activity_feed), "userfeed", null, articleJson, draft);
                }
            break;
            case 1:
                CommunityActivity.start(context, true, ContribProvider.ContribType.ALL);
                break;
        }
    }

    /**
     * Starts the user feed with only the data type and title extras, leaving clip id, article
     * JSON, draft, cover and image id unset.
     */
    private static void startMainActivity(Context context, Class<?> mainActivityClass) {
        Intent intent = new Intent(context, mainActivityClass);
        intent.setClass(context, mainActivityClass);
        intent.putExtra(KEY_DATATYPE, "userfeed");
        intent.putExtra(KEY_TITLE, context.getResources().getString(R.string.title_activity_feed));
        context.startActivity(intent);
    }

    public static String getArticleJson(Intent intent) {
        return intent.getStringExtra(KEY_ARTICLEJSON);
    }
    public static String getTitle(Intent intent) {
        return intent.getStringExtra(KEY_TITLE);
    }
    public static String getDataType(Intent intent) {
        return intent.getStringExtra(KEY_DATATYPE);
    }
    public static String getClipId(Intent intent) {
        return intent.getStringExtra(KEY_CLIPID);
    }
    public static String getImageId(Intent intent) {
        return intent.getStringExtra(KEY_IMAGE_ID);
    }
    public static CoverMeta getCoverData(Intent intent) {
        String json = intent.getStringExtra(KEY_COVER_STORY);
        CoverMeta cover = null;
        try {
            // A DataParserException is swallowed and leaves cover null, so callers must accept a
            // null cover.
            cover = JsonParser.getValueEx(json, CoverMeta.class);
        }catch(DataParserException ignored){
        }
        return cover;
    }

    /**
     * Returns the intent without starting it, so callers can adjust it before launch;
     * mainActivityClass decides which activity receives it.
     */
    public static Intent buildIntent(Context context, Class<?> mainActivityClass, String title, String dataType, String clipId, String imageId, CoverMeta coverData, String articleJson, String draft) {
        Intent intent = new Intent(context, mainActivityClass);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_DATATYPE, dataType);
        // Null arguments are stored as null extras, so the matching getters simply return null for
        // them.
        intent.putExtra(KEY_CLIPID, clipId);
        intent.putExtra(KEY_ARTICLEJSON, articleJson);
        intent.putExtra(KEY_DRAFT, draft);
        // The cover travels as JSON text and is decoded by getCoverData; a serialization error is
        // printed and the intent is still returned, only without the cover extra.
        if(coverData!=null) {
            try {
                intent.putExtra(KEY_COVER_STORY, JsonWriter.writeValue(coverData));
            } catch (JsonFormaterException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra(KEY_IMAGE_ID, imageId);
        return intent;
    }
}
