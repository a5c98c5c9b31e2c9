/*
 * Carries the data for one share: title, article id, share text, image id, share URL and an
 * optional bitmap are fixed at construction, while the local image filename can be replaced later.
 * Readers such as ShareAction treat null or blank values as absent.
 */
package com.dormevio.zhiyue.android.view.activity.community;

import android.graphics.Bitmap;

/**
 * 分享内容信息
 */
public class ShareInfo {

    private String detail;
    private final String title;
    private final String articleId;
    private final String shareText;
    private final String imageId;
    private final String shareUrl;
    private final Bitmap shareBitmap;
    /**
     *  文章时间
     */
    private String articleTime;
    /**
     * 分享图片名字
     */
    private  String shareImgLocalFilename;
    
	/**
     *  用户名
     */
    private String userName;

    public ShareInfo(String detail, String title, String articleId, String shareText, String imageId, String shareUrl,
                     Bitmap shareBitmap, String shareImgLocalFilename) {
        this.detail = detail;
        this.title = title;
        this.articleId = articleId;
        this.shareText = shareText;
        this.imageId = imageId;
        this.shareUrl = shareUrl;
        this.shareBitmap = shareBitmap;
        this.shareImgLocalFilename = shareImgLocalFilename;
    }

    public String getDetail() {
        return detail;
    }

 /**
  * ShareAction calls this after decoding the local file, so a later image export copies from that
  * same path.
  */
 public void setShareImgLocalFilename(String shareImgLocalFilename) {
	this.shareImgLocalFilename = shareImgLocalFilename;
}

public String getShareImgLocalFilename() {
		return shareImgLocalFilename;
}

public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getShareText() {
        return shareText;
    }

    public String getImageId() {
        return imageId;
    }

}
