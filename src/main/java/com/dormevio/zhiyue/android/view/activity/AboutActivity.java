/*
 * About screen that shows the app's title, its formatted version name and a QR image fetched from
 * the server. onCreate sets the layout, the back-arrow header, the "关于" + app name title and the
 * sliding menu. It then creates the image fetcher before calling displayVersionName, because that
 * method loads the QR image through the fetcher. getQrUrl is static and only needs Resources, so
 * the URL can be built without an instance.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;

public class AboutActivity extends FrameActivity implements
		FrameActivity.FrameHeader1btn {

	private ImageView qrImage;
	/** 图像加载器 */
    protected ZhiyueScopedImageFetcher imageFetcher = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// The resource title set here is replaced by the setHeaderTitle call below.
		super.initHeader1Btn(R.string.title_activity_about,
				R.drawable.ico_arrowleft);

		super.setHeaderTitle("关于" + getString(R.string.app_name));
		super.initSlidingMenu();
        
		// Must run before displayVersionName, which calls loadImageByUrl on this field; otherwise
		// it would still be null there.
		imageFetcher = ((ZhiyueApplication) getApplication()).createScopedImageFetcher();
		
		displayVersionName();
	}
	

	/**
	 * 点击title左边btn，关闭页面
	 */
	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	private void displayVersionName() {
		String versionName = "";
		// If the package lookup fails, versionName stays "" and the version TextView is shown
		// empty.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = "v "
					+ StringUtils.formatVersion(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tv = (TextView) findViewById(R.id.version);
		tv.setText(versionName);

		qrImage = (ImageView) findViewById(R.id.logo);
		
		//加载二维码
		imageFetcher.loadImageByUrl(AboutActivity.getQrUrl(getResources()), qrImage, null);
	}


	/**
	 * Builds server + "/qr/app" + app id + ".png"; for an app id of "42" the path ends in
	 * "/qr/app42.png".
	 */
	public static String getQrUrl(Resources resources) {
		String appId = resources.getString(R.string.app);
		return ZhiyueUrl.getServer() + "/qr/app" + appId + ".png";
	}
}
