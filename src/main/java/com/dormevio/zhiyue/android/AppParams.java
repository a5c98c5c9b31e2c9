/*
 * Answers the app's build-time feature flags: user upload, full mode, contribution, default
 * auto-share, push, ads and cover. Each getter first asks for the BuildParam loaded from
 * ZhiyueModel and treats a field value of 1 as on; the cover flag is the exception and is on when
 * the hide value is 0. When no BuildParam is available, the getter reads a string resource and
 * checks whether it says "true". The BuildParam is fetched lazily and cached in one field that all
 * getters share.
 */
package com.dormevio.zhiyue.android;

import android.content.Context;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.BuildParam;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;

public class AppParams {
    final ZhiyueModel zhiyueModel;
    final Context context;
    static final String TAG = "AppParams";

    public enum MainType {
        CARD, LIST, RIGTHLIST
    }

    public AppParams(Context context, ZhiyueModel zhiyueModel) {
        this.context = context;
        this.zhiyueModel = zhiyueModel;
        // Starting at null makes the first getter call trigger the load in buildParam().
        this.buildParam = null;
    }

    public boolean userUpload() {
        boolean userUpload = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            userUpload = (buildParam.getUserUpload() == 1);
        } else {
            userUpload = string2Boolean(R.string.user_upload);
        }
        return userUpload;
    }

    public boolean isFull() {
        boolean isFull = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            isFull = (buildParam.getFull() == 1);
        } else {
            isFull = string2Boolean(R.string.full);
        }
        return isFull;
    }

    public boolean needPost() {
        boolean needPost = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            needPost = (buildParam.getContrib() == 1);
        } else {
            needPost = string2Boolean(R.string.need_post);
        }
        return needPost;
    }

    public boolean defaultAutoShare() {
        boolean autoShare = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            autoShare = (buildParam.getDefaultShare() == 1);
        } else {
            autoShare = string2Boolean(R.string.autoshare);
        }
        return autoShare;
    }

    public boolean needPush() {
        boolean needPush = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            needPush = (buildParam.getPush() == 1);
        } else {
            needPush = string2Boolean(R.string.need_push);
        }
        return needPush;
    }

    public boolean needAd() {
        boolean needAd = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            needAd = (buildParam.getAd() == 1);
        } else {
            needAd = string2Boolean(R.string.need_ad);
        }
        return needAd;
    }

    public boolean needCover() {
        boolean needCover = true;
        BuildParam buildParam = buildParam();
        if (null != buildParam) {
            // The stored field is a hide flag, so it is inverted: a hide value of 0 gives true,
            // and any other value gives false.
            needCover = (buildParam.getHideCover() == 0);
        } else {
            needCover = string2Boolean(R.string.need_cover);
        }
        return needCover;
    }

    /**
     * Only "true" in any letter case counts as true. For example, "TRUE" gives true, while "yes",
     * an empty string or null give false.
     */
    private boolean string2Boolean(int rid) {
        String str = context.getString(rid);
        return str != null && str.equalsIgnoreCase("true");
    }

    private BuildParam buildParam;

    /**
     * Loads the BuildParam from the model once and keeps it. A DataParserException is only logged
     * and leaves the field null, and the callers then fall back to resources. Because null is
     * never cached as a result, a failed load (or a null result from the model) is retried on the
     * next call.
     */
    private BuildParam buildParam() {
        if (null == buildParam) {
            try {
                buildParam = zhiyueModel.buildParam();
            } catch (DataParserException e) {
                Log.d(TAG, "needCover() " + e.getMessage());
            }
        }
        return buildParam;
    }

}
