/*
 * Fetches images by id or by URL for image views, building the request URL and passing an
 * ImageQuery to the inherited loading path. It registers itself as the downloader, so network
 * bytes flow through ZhiyueModel.getStream into the stream supplied. The overloads differ in how
 * size, placeholder and callback are given; a 0 by 0 size selects the unsized image URL.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.OutputStream;

import org.apache.http.HttpException;

public class ZhiyueImageFetcher extends ImageFetcher implements Downloader {

	private static final String TAG = "ZhiyueImageFetcher";

	final ZhiyueModel zhiyueModel;

	public ZhiyueImageFetcher(Context context, ZhiyueModel zhiyueModel) {
		super(context, new HttpQueryWithCache(context));
		this.zhiyueModel = zhiyueModel;
		setDownloader(this);
	}
	
	@Override
	public boolean downloadUrlToStream(final String urlString, OutputStream outputStream) {
		boolean ok = false;
		try {
			ok = zhiyueModel.getStream(urlString, outputStream);
		} catch (HttpException e) {
			e.printStackTrace();
			Log.e(TAG, "Error in downloadBitmap - " + e);
		}
		return ok;
	}

	public boolean loadImage(String imageId, int width, int height,
			ImageView imageView) {
		return loadImage(imageId, width, height, imageView, null);
	}

	public boolean loadImage(String imageId, int width, int height,
			ImageView imageView, final ImageQuery.Callback callback) {
		String url;
		// Both sizes being zero means no size was given: width 0 and height 0 build
		// genImageUrl(imageId, null) rather than a sized URL.
		if (width == 0 && height == 0) {
			url = ZhiyueUrl.genImageUrl(imageId, null);
		} else {
			url = ZhiyueUrl.genImageUrl(imageId, width, height);
		}
		
		return super.loadImage(new ImageQuery(url, width, height,
				callback), imageView);
	}
	
	public boolean loadImage(String imageId, int width, int height,
			ImageView imageView, Bitmap loadingBitmap, final ImageQuery.Callback callback) {
		String url;
		if (width == 0 && height == 0) {
			url = ZhiyueUrl.genImageUrl(imageId, null);
		} else {
			url = ZhiyueUrl.genImageUrl(imageId, width, height);
		}
		
		return super.loadImage(new ImageQuery(url, width, height,
				callback, loadingBitmap), imageView);
	}

	// 从网络读取特定图片的缓存数据
	public boolean loadImage(String url, final ImageQuery.Callback callback) {
		// With no view, the result reaches only the callback; the 0 by 0 size makes the cache key
		// depend on the URL alone.
		return super.loadImage(new ImageQuery(url, 0, 0, callback), null);
	}

	public boolean loadImage(String imageId, ImageView imageView,
			final ImageQuery.Callback callback) {
		// Measured sizes are 0 before layout, and in that case the unsized URL is requested.
		return loadImage(imageId, imageView.getMeasuredWidth(),
				imageView.getMeasuredHeight(), imageView, callback);
	}

	public boolean loadImageByUrl(String url, ImageView imageView,
			final ImageQuery.Callback callback) {
		return super.loadImage(new ImageQuery(url, 0, 0, callback), imageView);
	}

	public boolean loadImage(String imageId, ImageView imageView) {
		return loadImage(imageId, imageView.getMeasuredWidth(),
				imageView.getMeasuredHeight(), imageView);
	}

}
