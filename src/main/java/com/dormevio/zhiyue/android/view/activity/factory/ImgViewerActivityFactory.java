/*
 * Builds and starts intents for ImgViewerActivity, carrying a list of image URLs, the index of the
 * image to show first, and an optional article id, title and share text. Every start overload
 * funnels into buildIntent, which encodes the URL list as JSON text and returns null if that
 * fails, in which case nothing is launched. The getInput methods are the reading side: URLs are
 * parsed back from JSON, the offset defaults to 0, and the optional strings come back null when
 * they were blank at launch.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.view.activity.ImgViewerActivity;

import java.util.ArrayList;
import java.util.List;

public class ImgViewerActivityFactory {

    private static final String KEY_IMAGE_URLS = "imgUrls";
    private static final String KEY_IMAGE_OFFSET = "imgOffset";
    private static final String KEY_ARTICLEID = "articleId";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SHARE_TEXT = "shareText";

    public static void start(Context context, String imageUrl, String articleId, String title, String shareText) {
        // Wraps the one URL in a single-element list and opens it at offset 0, so the viewer
        // always receives a list.
        List<String> imgUrls = new ArrayList<String>(1);
        imgUrls.add(imageUrl);
        start(context, imgUrls, 0, articleId, title, shareText);
    }

    public static void start(Context context, List<String> imageUrls, int imageOffset, String articleId, String title, String shareText) {
        Intent intent = buildIntent(context, imageUrls, imageOffset, articleId, title, shareText);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void start(Context context, Article article, int imageOffset) {
        // The URLs come from the article's content, so both article and article.getContent() must
        // be non-null here.
        Intent intent = buildIntent(context, article.getContent().getImageUrls(), imageOffset, article.getId(), article.getTitle(), article.getShareText());
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static List<String> getInputImageUrls(Intent intent) {
        String json = intent.getStringExtra(KEY_IMAGE_URLS);
        List<String> urls = null;
        try {
            // If the JSON cannot be parsed the stack trace is printed and null is returned, so
            // callers must handle a null list.
            urls = JsonParser.getArrayEx(json, String.class);
        } catch (DataParserException e) {
            e.printStackTrace();
        }
        return urls;
    }

    public static int getInputImageOffset(Intent intent) {
        // With no offset extra the viewer starts at index 0.
        return intent.getIntExtra(KEY_IMAGE_OFFSET, 0);
    }

    public static String getInputArticleId(Intent intent) {
        return intent.getStringExtra(KEY_ARTICLEID);
    }

    public static String getInputImgTitle(Intent intent) {
        return intent.getStringExtra(KEY_TITLE);
    }

    public static String getInputShareText(Intent intent) {
        return intent.getStringExtra(KEY_SHARE_TEXT);
    }

    private static Intent buildIntent(Context context, List<String> imageUrls, int offset, String articleId, String title, String shareText) {
        Intent intent = null;
        try {
            intent = new Intent(context, ImgViewerActivity.class);
            intent.putExtra(KEY_IMAGE_URLS, JsonWriter.writeValue(imageUrls));
            intent.putExtra(KEY_IMAGE_OFFSET, offset);
            // A blank id, title or share text is left out rather than stored empty, so the
            // matching getter returns null for it.
            if (StringUtils.isNotBlank(articleId)) {
                intent.putExtra(KEY_ARTICLEID, articleId);
            }
            if (StringUtils.isNotBlank(title)) {
                intent.putExtra(KEY_TITLE, title);
            }
            if (StringUtils.isNotBlank(shareText)) {
                intent.putExtra(KEY_SHARE_TEXT, shareText);
            }
        } catch (JsonFormaterException e) {
            e.printStackTrace();
            // The partly filled intent is dropped; a null return tells the start methods to skip
            // startActivity.
            intent = null;
        }
        return intent;
    }
}
