/*
 * Runs a screen where the user adds a comment to a prepared share text and posts it, either about
 * an article or about the app itself, to the target taken from the model's vendors. The static
 * starters pack extras into an Intent, and onCreate reads them back through BoundReader. It then
 * shows the text, the image or QR image and the two vendor icons, and keeps a character counter in
 * step with the comment. The right header button joins comment and share text, checks the 140
 * limit and runs one of two AsyncTasks. Their result is shown as a toast, and on success the
 * screen sets RESULT_OK and finishes.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.user.Vender;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageResizer;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

import java.io.File;

import org.apache.http.HttpException;

public class ShareActivity extends FrameActivity implements FrameActivity.FrameHeader2btn {
	/**
	 * The limit covers the comment plus the share text, including the leading space BoundReader
	 * adds; for a share text "abc" (stored as " abc", 4 chars) the comment may be up to 136 chars.
	 */
	static final int MAX_SHARE_TEXT_LENGTH = 140;

	static final String TAG = "ShareActivity";

	ZhiyueModel zhiyueModel;

	Vendors vendors;

	/**
	 * Taken from vendors in onCreate and sent with both article shares and app shares.
	 */
	String target;

	String articleId;

	/**
	 * Never null once onCreate has read it, because BoundReader returns " " or " " + text; the
	 * text watcher and onShare rely on that to call length() and concatenate.
	 */
	String shareText;

	/**
	 * Empty string rather than null when the extra is missing, so setShareInfo's length check
	 * skips the image lookup.
	 */
	String shareImageId;
	
	/**
	 * May be null; buildShareAppIntent is the only builder that puts it.
	 */
	String shareQr;


	/**
	 * Selects which commit task onShare runs, and lets onCreate accept a blank article id.
	 */
	boolean shareApp = false;

	ZhiyueScopedImageFetcher imageFetcher;

	/**
	 * Launches without a request code, so the caller gets no result back.
	 */
	public static void start(Context context, String articleId,
			String shareText, String shareImageId) {
		context.startActivity(buildIntent(context, articleId, shareText,
				shareImageId));
	}

	/**
	 * The caller receives RESULT_OK only after a successful share; leaving through the header's
	 * left button just finishes.
	 */
	public static void startForResult(Activity activity, String articleId,
			String shareText, String shareImageId, int requestCode) {
		activity.startActivityForResult(
				buildIntent(activity, articleId, shareText, shareImageId),
				requestCode);
	}

	/**
	 * Starts the screen in app-share mode with the QR URL; startActivity is used, so no result
	 * callback reaches the caller.
	 */
	public static void startForAppShareResult(Activity activity,
			String shareText, String shareQr) {
		activity.startActivity(buildShareAppIntent(activity, shareText, shareQr));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share);
		super.initHeader2BtnSP(R.string.title_activity_share,
				R.drawable.ico_arrowleft, R.drawable.btn_style1,
				R.string.btn_post);
		super.initSlidingMenu();

		zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
		imageFetcher = ((ZhiyueApplication) getApplication())
				.createScopedImageFetcher();
		vendors = zhiyueModel.getVendors();
		// Without vendors there is no target to share to; the return stops the rest of onCreate,
		// which would otherwise call vendors.getTarget().
		if (vendors == null) {
			finish();
			return;
		}
		target = vendors.getTarget();
		BoundReader boundReader = new BoundReader(getIntent());

		shareApp = boundReader.getShareApp();
		articleId = boundReader.getArticleId();
		// finish() only schedules the close; the rest of onCreate still runs.
		if (StringUtils.isBlank(articleId) && !shareApp) {
			finish();
		}
		shareText = boundReader.getShareText();
		shareImageId = boundReader.getImageId();
		Log.d(TAG, "shareImageId = " + shareImageId);
		shareQr = boundReader.getShareQr();

		// Must follow the field reads above; it also sets the first counter value from the share
		// text alone.
		setShareInfo();
		// getImageResourceId maps vendor "11" to the sina icons and "12" to the tengxun icons.
		setVender(vendors.getVendor("11"), R.id.sns_sina);
		setVender(vendors.getVendor("12"), R.id.sns_tengxun);

		EditText et = (EditText) findViewById(R.id.edit_share_comment);
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts the comment plus the share text: a 10-char comment with " abc" gives 14,
				// so 126 is left.
				resetRestInputChar(s.length() + shareText.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				resetRestInputChar(s.length() + shareText.length());
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing stops pending image work early and writes the cache out; onResume re-enables the
		// tasks.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	/**
	 * Computes 140 minus length; a value of 0 or more shows char_sheng and the number in black,
	 * and a negative value shows char_chaochu and the overflow in red (length 150 gives num -10,
	 * shown as 10).
	 */
	private void resetRestInputChar(int length) {
		TextView tv_num = (TextView) findViewById(R.id.count_num);
		TextView tv_desc = (TextView) findViewById(R.id.count_desc);
		int num = MAX_SHARE_TEXT_LENGTH - length;
		if (num >= 0) {
			tv_desc.setText(R.string.char_sheng);
			tv_num.setText("" + num);
			tv_num.setTextColor(getResources().getColor(R.color.font_black));
		} else if (num < 0) {
			tv_desc.setText(R.string.char_chaochu);
			tv_num.setText("" + (-num));
			tv_num.setTextColor(getResources().getColor(R.color.font_red));
		}
	}

	private void setShareInfo() {
		if (shareText != null) {
			TextView staticContent = (TextView) findViewById(R.id.static_content);
			staticContent.setText(shareText);
			// Starts the counter before the user types anything.
			resetRestInputChar(shareText.length());
		}

		ImageView iv = (ImageView) findViewById(R.id.share_img);
		// Builds the image URL at screen size and maps it to a local file name; an existing file
		// is decoded down to about 100x100, and a missing file or failed decode falls back to
		// fetching by image id.
		if (shareImageId != null && shareImageId.length() > 0) {
			ZhiyueApplication app = (ZhiyueApplication) getApplication();
			DisplayMetrics dm = app.getSystemManager().getDisplayMetrics();
			String url = ZhiyueUrl.genImageUrl(shareImageId, dm.widthPixels,
					dm.heightPixels);
			String fileName = app.getArticleContentTransform()
					.getLocalImageFileName(url);
			File localFile = new File(fileName);
			Bitmap bitmap = null;
			if (localFile.exists()) {
				bitmap = ImageResizer.decodeSampledBitmapFromFile(
						localFile.getAbsolutePath(), 100, 100);
				if (bitmap != null)
					iv.setImageBitmap(bitmap);
				else
					imageFetcher.loadImage(shareImageId, 100, 100, iv);
			} else
				imageFetcher.loadImage(shareImageId, 100, 100, iv);
		}
		// The QR image goes into the same ImageView as the share image, so when both are present
		// the QR load targets the view last.
		if (StringUtils.isNotBlank(shareQr)) {
			// 与图片一样大小，一样位置
			imageFetcher.loadImageByUrl(shareQr, iv, null);
		}
	}

	private int getImageResourceId(Vender vender) {
		if (vender.getId().equals("11")) {
			if (vender.isBinded())
				return R.drawable.sns_sina_active;
			else
				return R.drawable.sns_sina;
		} else if (vender.getId().equals("12")) {
			if (vender.isBinded())
				return R.drawable.sns_tengxun_active;
			else
				return R.drawable.sns_tengxun;
		}
		// Any vendor id other than the two known ones yields -1.
		return -1;
	}

	private void setVender(Vender vender, int imageViewId) {
		ImageView vendorView = (ImageView) findViewById(imageViewId);
		int resourceId = getImageResourceId(vender);
		// On -1 the view keeps whatever image the layout gave it.
		if (resourceId != -1)
			vendorView.setImageResource(resourceId);
		if (vender.isBinded()) {

			vendorView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		} else {

			vendorView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	@Override
	public void btnActionHeaderLeft(View btn) {
		finish();
	}

	@Override
	public void btnActionHeaderRight0(View btn) {
		onShare();
	}

	private void onShare() {
		EditText et = (EditText) findViewById(R.id.edit_share_comment);
		// shareText already starts with a space, which separates it from the comment in the posted
		// text.
		String text = et.getText().toString() + shareText;
		// Over the limit, no request is made and only a failure toast appears.
		if (text.length() <= MAX_SHARE_TEXT_LENGTH) {
			if (!shareApp) {
				new ArticleShareCommiter(text).execute();
			} else {
				new AppShareCommiter(text).execute();
			}
		} else {
			onShareFailed(getText(R.string.text_too_many_words).toString());
		}
	}

	private void onShareSuccess() {
		Toast.makeText(this, getText(R.string.text_share_succeed),
				Toast.LENGTH_SHORT).show();
		// Reported to callers that used startForResult before the screen closes.
		setResult(RESULT_OK);
		finish();
	}

	private void onShareFailed(String msg) {
		// The server or error message is appended directly after the fail prefix.
		Toast.makeText(this, getText(R.string.text_share_fail) + msg,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the launch extras and normalizes them: blank article and image ids become "", and the
	 * share text always gains a leading space (a blank one becomes " "). The QR value is returned
	 * as is and may be null.
	 */
	private class BoundReader {
		final Intent intent;

		public BoundReader(Intent intent) {
			this.intent = intent;
		}

		public String getArticleId() {
			String articleId = intent.getStringExtra("articleId");
			if (StringUtils.isBlank(articleId))
				articleId = "";
			return articleId;
		}

		public String getImageId() {
			String imageId = intent.getStringExtra("shareImageId");
			if (StringUtils.isBlank(imageId))
				imageId = "";
			return imageId;
		}

		public String getShareText() {
			String text = intent.getStringExtra("shareText");
			if (StringUtils.isBlank(text))
				text = " ";
			else
				text = " " + text;
			return text;
		}

		public boolean getShareApp() {
			return intent.getBooleanExtra("shareApp", false);
		}
		
		public String getShareQr(){
			return intent.getStringExtra("shareQr");
		}
	}

	/**
	 * Calls shareArticle off the UI thread. HttpException and DataParserException become an
	 * ActionMessage with code -1 and a localized message. onPostExecute then treats code 0 as
	 * success, any other code as failure with its message, and null as an unknown error.
	 */
	private class ArticleShareCommiter extends
			AsyncTask<Void, Void, ActionMessage> {

		final String text;

		private ArticleShareCommiter(String text) {
			this.text = text;
		}

		@Override
		protected ActionMessage doInBackground(Void... params) {
			ActionMessage retMsg = null;
			try {
				retMsg = zhiyueModel.shareArticle(articleId, target, text,
						shareImageId);
			} catch (HttpException e) {
				e.printStackTrace();
				retMsg = new ActionMessage(-1, getText(
						R.string.error_network_connection_fail).toString());
			} catch (DataParserException e) {
				e.printStackTrace();
				retMsg = new ActionMessage(-1, getText(
						R.string.error_server_return_data_fail).toString());
			}
			return retMsg;
		}

		@Override
		protected void onPostExecute(ActionMessage msg) {
			super.onPostExecute(msg);
			if (msg != null) {
				if (msg.getCode() == 0) {
					onShareSuccess();
				} else {
					onShareFailed(msg.getMessage());
				}
			} else {
				onShareFailed(getText(R.string.error_unknown).toString());
			}
		}

	}

	/**
	 * Same flow as ArticleShareCommiter, but calls shareApp with only the text and target; article
	 * id and image id are not sent.
	 */
	private class AppShareCommiter extends
			AsyncTask<Void, Void, ActionMessage> {
		final String text;

		private AppShareCommiter(String text) {
			this.text = text;
		}

		@Override
		protected ActionMessage doInBackground(Void... params) {
			ActionMessage retMsg = null;
			try {
				retMsg = zhiyueModel.shareApp(text, target);
			} catch (HttpException e) {
				e.printStackTrace();
				retMsg = new ActionMessage(-1, getText(
						R.string.error_network_connection_fail).toString());
			} catch (DataParserException e) {
				e.printStackTrace();
				retMsg = new ActionMessage(-1, getText(
						R.string.error_server_return_data_fail).toString());
			}
			return retMsg;
		}

		@Override
		protected void onPostExecute(ActionMessage msg) {
			super.onPostExecute(msg);
			if (msg != null) {
				if (msg.getCode() == 0) {
					onShareSuccess();
				} else {
					onShareFailed(msg.getMessage());
				}
			} else {
				onShareFailed(getText(R.string.error_unknown).toString());
			}
		}

	}

	/**
	 * Share text and image id are added only when non-blank; BoundReader turns their absence into
	 * " " and "".
	 */
	private static Intent buildIntent(Context context, String articleId,
			String shareText, String shareImageId) {
		Intent ret = new Intent(context, ShareActivity.class);
		ret.putExtra("articleId", articleId);
		if (StringUtils.isNotBlank(shareImageId)) {
			Log.d(TAG, "share image id = " + shareImageId);
			ret.putExtra("shareImageId", shareImageId);
		}
		if (StringUtils.isNotBlank(shareText)) {
			ret.putExtra("shareText", shareText);
		}
		ret.putExtra("shareApp", false);
		return ret;
	}

	/**
	 * shareQr is put even when null or blank; setShareInfo skips it if blank.
	 */
	private static Intent buildShareAppIntent(Context context, String shareText, String shareQr) {
		Intent ret = new Intent(context, ShareActivity.class);
		if (StringUtils.isNotBlank(shareText)) {
			ret.putExtra("shareText", shareText);
		}
		ret.putExtra("shareApp", true);
		ret.putExtra("shareQr", shareQr);
		return ret;
	}

}
