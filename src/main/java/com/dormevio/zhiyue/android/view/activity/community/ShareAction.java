/*
 * Shows a five-item share menu for one ShareInfo and turns the chosen item into an Android share:
 * a WeChat preview dialog, a Weibo binding check, an SMS, an email or the system chooser. The
 * first construction scans the apps that accept a JPEG send intent and keeps WeChat's friend and
 * moments entries in static fields that every instance shares. intentSetText and intentSetImage
 * fill the outgoing intents. intentSetImage gets its file from genDestImage, which writes a JPEG
 * into the disk cache from a local file or from the bitmap. Callers show the menu through
 * getDialog and should register the Weibo callback before the user picks Weibo.
 */
package com.dormevio.zhiyue.android.view.activity.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.FileUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageCache;
import com.dormevio.zhiyue.android.utils.bitmap.ImageResizer;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.ShareActivity;
import com.dormevio.zhiyue.android.view.ayncio.VenderLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 分享内容
 */
public class ShareAction {

    final static int MAX_TEXT_LENGTH_IN_SHARE_CONTENT = 40;
    /**
     * Length limit passed to buildSubTittle for email subjects; a 25-character text becomes its
     * first 19 characters plus "...".
     */
    final static int MAX_TEXT_LENGTH_IN_EMAIL_TITLE = 20;
    private static final String TAG = "ShareAction";

    /**
     * The dialog passes the clicked position to the switch, so this order must match the
     * SHARE_TO_* indices 0 to 4.
     */
    static final CharSequence[] LIST = new CharSequence[]{"微信好友", "分享到微博", "用短信分享", "用邮件分享", "更多..."};
    private final Context context;
    private final ShareInfo shareInfo;
    private final ZhiyueScopedImageFetcher imageFetcher;
    private final ZhiyueModel zhiyueModel;
    private final String appName;
    private WeiboNotBindOnShareCallback weiboNotBindOnShareCallback;

    private static List<ShareAppInfo> shareAppInfos;
    /**
     * WeChat target used by shareToWeixin; after the scan it points to the friend entry, and it
     * stays null when no such entry was found.
     */
    private static ShareAppInfo weixinChosed = null;
    private static ShareAppInfo weixinFriendAppInfo = null;
    private static ShareAppInfo weixinZoneAppInfo = null;
    private AlertDialog shareActionDialog;

    /**
     * Positions in LIST as reported by the menu click listener.
     */
    private static final int SHARE_TO_WEIXIN = 0;
    private static final int SHARE_TO_WEIBO = 1;
    private static final int SHARE_TO_MESSAGE = 2;
    private static final int SHARE_TO_EMAIL = 3;
    private static final int SHARE_MORE = 4;

    // 延迟初始化所有可能分享的程序列表
    private static synchronized void initShareAppInfos(Context context) {
        // The null check under the class lock makes the scan run once for all instances, so apps
        // installed afterwards are not seen by this list.
        if (shareAppInfos == null) {
            // The probe is a JPEG send, so only apps that accept an image share are collected; the
            // empty extras only shape the probe.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.putExtra(Intent.EXTRA_TITLE, "");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareAppInfos = ShareAppInfo.collectAppInfo(context, intent);

            for (ShareAppInfo appInfo : shareAppInfos) {
                // Entries are matched by package substring and by exact Chinese labels, so an
                // entry with any other label leaves both WeChat fields null.
                if (appInfo.getPkgName().toLowerCase().contains("com.tencent.mm")) {
                    if (appInfo.getAppLabel().equals("发送给朋友")) {
                        weixinFriendAppInfo = appInfo;
                    } else if (appInfo.getAppLabel().equals("发送到朋友圈")) {
                        weixinZoneAppInfo = appInfo;
                    }
                }
            }

            // The friend entry is the default target; the moments entry is recorded but not
            // selected here.
            weixinChosed = weixinFriendAppInfo;
        }
    }

    public ShareAction(Context context, ShareInfo shareInfo, ZhiyueScopedImageFetcher imageFetcher,
            ZhiyueModel zhiyueModel) {
        this.context = context;
        this.shareInfo = shareInfo;
        this.imageFetcher = imageFetcher;
        this.zhiyueModel = zhiyueModel;

        initDialog();
        this.appName = context.getString(R.string.app_name);

        initShareAppInfos(context);
    }

    private void initDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("分享到");
        builder.setItems(LIST, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // item is the position in LIST; any index outside 0 to 3 falls through to the
                // generic chooser.
                switch (item) {
                    case SHARE_TO_WEIXIN:
                        shareToWeixin();
                        break;
                    case SHARE_TO_WEIBO:
                        shareToWeibo();
                        break;
                    case SHARE_TO_MESSAGE:
                        shareToMessage();
                        break;
                    case SHARE_TO_EMAIL:
                        shareToEmail();
                        break;
                    case SHARE_MORE:
                    default:
                        // Generic share: text first, then the image, which replaces the text/plain
                        // type with image/jpeg when a file exists.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intentSetText(intent);
                        intentSetImage(intent);
                        // Checking for a handler first avoids starting an intent nothing can
                        // receive; a toast is shown instead.
                        if (SystemManagers.intentCanBeHandled(context, intent)) {
                            context.startActivity(Intent.createChooser(intent, "分享"));
                        } else {
                            ShareAction.this.notice("找不到任何分享组件");
                        }
                        break;
                }
                // Runs after every branch, so the menu closes even when a share could not start.
                shareActionDialog.dismiss();
            }

        });

        shareActionDialog = builder.create();
        shareActionDialog.setInverseBackgroundForced(true);
        shareActionDialog.setCanceledOnTouchOutside(true);
    }

    private void notice(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void intentSetText(Intent intent) {
        intent.setType("text/plain");
        // Null title or text become empty strings.
        intent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getTitle() != null ? shareInfo.getTitle() : "");
        intent.putExtra(Intent.EXTRA_TEXT, shareInfo.getShareText() != null ? shareInfo.getShareText() : "");
        // setFlags replaces every existing flag, including those on an intent cloned from
        // WeChat's; the new-task flag allows a start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Returns a JPEG named imageId + "_cutt.jpg" in the "images" disk cache, or null. Steps: a
     * blank image id gives null; an existing file is reused; otherwise the local file is copied,
     * and if that is missing or fails the bitmap is written. Example: image id "abc" gives
     * abc_cutt.jpg.
     */
    private File genDestImage() {
        if (StringUtils.isBlank(shareInfo.getImageId())) {
            return null;
        }

        File cacheDir = ImageCache.getDiskCacheDir(context, "images");
        File destImage = new File(cacheDir, shareInfo.getImageId() + "_cutt.jpg");
        // An existing cached file is returned without comparing it to the current source.
        if (!destImage.exists()) {

            if (StringUtils.isNotBlank(shareInfo.getShareImgLocalFilename())) {
                Log.d(TAG, "when post, try local file" + shareInfo.getShareImgLocalFilename());
                File imgLocal = new File(shareInfo.getShareImgLocalFilename());

                if (imgLocal.exists()) {
                    try {
                        Log.d(TAG, "when post, try local file" + shareInfo.getShareImgLocalFilename() + ", exist");
                        FileUtils.copyFile(imgLocal, destImage);
                        return destImage;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (shareInfo.getShareBitmap() == null) {
                return null;
            } else {
                try {
                    FileUtils.writeBitmapToFile(shareInfo.getShareBitmap(), destImage);
                    return destImage;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        }

        return destImage;
    }

    /**
     * Adds the file URI as the stream extra and forces image/jpeg; with no image file the intent
     * is left untouched, so call order decides the final type.
     */
    private void intentSetImage(Intent intent) {
        File destImage = genDestImage();
        if (destImage == null) {
            return;
        }

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destImage));
        intent.setType("image/jpeg");
    }

    public AlertDialog getDialog() {
        return shareActionDialog;
    }

    public void setWeiboNotBindOnShareCallback(WeiboNotBindOnShareCallback weiboNotBindOnShareCallback) {
        this.weiboNotBindOnShareCallback = weiboNotBindOnShareCallback;
    }

    /**
     * Receives the result of VenderLoader.check; the data argument is the ShareInfo passed as the
     * last argument of that call.
     */
    private class VendoerLoaderCehckCallback implements VenderLoader.CheckCallbak {

        final WeiboNotBindOnShareCallback weiboNotBindOnShareCallback;

        public VendoerLoaderCehckCallback(WeiboNotBindOnShareCallback weiboNotBindOnShareCallback) {
            this.weiboNotBindOnShareCallback = weiboNotBindOnShareCallback;
        }

        @Override
        public void onBinded(Object data) {
            ShareInfo shareInfo = (ShareInfo) data;
            // Bound account: opens ShareActivity with the article id, share text and image id.
            ShareActivity.start(ShareAction.this.context, shareInfo.getArticleId(), buildWeiboMessage(),
                    shareInfo.getImageId());
        }

        @Override
        public void onNotBinded(Object data) {
            ShareInfo shareInfo = (ShareInfo) data;
            weiboNotBindOnShareCallback.onNotBind(shareInfo);
        }

    }

    private void shareToWeibo() {
        // The callback is captured here, so one set later does not apply to this check.
        VenderLoader.check(zhiyueModel, ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, 2,
                new VendoerLoaderCehckCallback(weiboNotBindOnShareCallback), shareInfo);
    }

    private void shareToMessage() {
        // An empty smsto: address leaves the recipient to the user; the body holds only the share
        // URL.
        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", buildMessageBody());

        if (SystemManagers.intentCanBeHandled(context, intent)) {
            context.startActivity(intent);
        } else {
            notice("找不到任何分享组件");
        }
    }

    private void shareToEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String title = buildEmailTitle();
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody());
        intentSetImage(intent);
        // Set after intentSetImage, so message/rfc822 replaces image/jpeg while the attachment
        // extra stays.
        intent.setType("message/rfc822");

        if (SystemManagers.intentCanBeHandled(context, intent)) {
            context.startActivity(intent);
        } else {
            notice("找不到任何分享组件");
        }
    }

    /**
     * Shows a preview dialog first; nothing is sent until its positive button is pressed.
     */
    private void shareToWeixin() {
        if (weixinChosed == null || weixinChosed.getIntent() == null) {
            Toast.makeText(context, "未检查到本机有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_share_to_weichat, null);

        // A blank text hides its view instead of showing an empty line.
        if (StringUtils.isBlank(shareInfo.getShareText())) {
            v.findViewById(R.id.share_text).setVisibility(View.GONE);
        } else {
            TextView shareText = (TextView) v.findViewById(R.id.share_text);
            shareText.setText(shareInfo.getShareText());
        }

        if (StringUtils.isBlank(shareInfo.getImageId())) {
            v.findViewById(R.id.share_image).setVisibility(View.GONE);
        } else {
            ImageView shareImage = (ImageView) v.findViewById(R.id.share_image);
            Bitmap b = shareInfo.getShareBitmap();
            // Image source order: the share bitmap if usable, then the local file decoded to the
            // view's measured size, then an asynchronous fetch by image id.
            if (b == null || b.isRecycled()) {
                if (shareInfo.getShareImgLocalFilename() != null) {
                    File f = new File(shareInfo.getShareImgLocalFilename());
                    Log.d(TAG, "try local image = " + shareInfo.getShareImgLocalFilename());
                    if (f.exists()) {
                        b = ImageResizer.decodeSampledBitmapFromFile(f.getAbsolutePath(),
                                shareImage.getMeasuredWidth(), shareImage.getMeasuredHeight());
                        Log.d(TAG, "bitmap use local image file");
                        if (b != null) {
                            // Stores the absolute path back into shareInfo so the later image
                            // export copies the same file.
                            shareInfo.setShareImgLocalFilename(f.getAbsolutePath());
                        }
                    } else {
                        Log.d(TAG, "local image = " + shareInfo.getShareImgLocalFilename() + ", not exist");
                    }
                }
            } else {
                Log.d(TAG, "bitmap use drawing cache");
            }
            if (b == null || b.isRecycled()) {
                imageFetcher.loadImage(shareInfo.getImageId(), shareImage.getMeasuredWidth(),
                        shareImage.getMeasuredHeight(), shareImage);
            } else {
                shareImage.setImageBitmap(b);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("分享给微信好友").setView(v)
                .setPositiveButton(R.string.btn_share, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cloneFilter keeps WeChat's action, type and component but drops extras,
                        // so fresh text and image extras are added to a clean intent.
                        Intent intent = weixinChosed.getIntent().cloneFilter();
                        intentSetText(intent);
                        intentSetImage(intent);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private String buildWeiboMessage() {
        // Blank share text is sent as an empty string.
        return StringUtils.isBlank(shareInfo.getShareText()) ? "" : shareInfo.getShareText();
    }

    private String buildMessageBody() {
        return shareInfo.getShareUrl() == null ? "" : shareInfo.getShareUrl();
    }

    /**
     * Prefers the title; otherwise share text longer than maxLen is cut to maxLen - 1 characters
     * plus "...". A non-blank result is wrapped in 【】, else "" is returned. Example: maxLen 20 and
     * a 30-character text give 【 + 19 characters + ...】.
     */
    private String buildSubTittle(int maxLen) {
        String subTitle = null;
        if (StringUtils.isBlank(shareInfo.getTitle())) {
            if (shareInfo.getShareText() != null) {
                if (shareInfo.getShareText().length() > maxLen) {
                    subTitle = shareInfo.getShareText().substring(0, maxLen - 1) + "...";
                } else {
                    subTitle = shareInfo.getShareText();
                }
            }
        } else {
            subTitle = shareInfo.getTitle();
        }

        subTitle = StringUtils.isNotBlank(subTitle) ? "【" + subTitle + "】" : "";
        return subTitle;
    }

    private String buildEmailTitle() {
        String subTitle = buildSubTittle(MAX_TEXT_LENGTH_IN_EMAIL_TITLE);
        // Title "A" and app name "B" give "【A】分享自【B】"; with no title or text only the 分享自 part
        // remains.
        return subTitle + "分享自【" + appName + "】";
    }

    /**
     * Fields are inserted into the HTML without escaping, so markup inside them is interpreted by
     * Html.fromHtml. The link line is appended when there is a share URL.
     */
    private Spanned buildEmailBody() {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(shareInfo.getTitle())) {
            sb.append("<p><b>").append(shareInfo.getTitle()).append("</b></p>");
        }

        if (StringUtils.isNotBlank(shareInfo.getDetail())) {
            sb.append("<p>" + shareInfo.getDetail() + "</p>");
        }

        if (StringUtils.isNotBlank(shareInfo.getShareText())) {
            sb.append("<p>" + shareInfo.getShareText() + "</p>");
        }

        if (StringUtils.isNotBlank(shareInfo.getShareUrl())) {
            sb.append("<br /><p><a href=\"").append(shareInfo.getShareUrl()).append("\">查看原文</a></p>");
        }

        // The Spanned result goes out as the text extra, so mail apps receive styled text rather
        // than raw tags.
        Spanned spanned = Html.fromHtml(sb.toString());

        Log.d(TAG, spanned.toString());
        return spanned;
    }

    /**
     * Called with the ShareInfo being shared when the Weibo check reports no bound account.
     */
    public interface WeiboNotBindOnShareCallback {
        void onNotBind(ShareInfo shareInfo);
    }
}
