/*
 * Builds full-size image URLs for all of an article's images at once.
 */
package com.dormevio.zhiyue.android.model.transform;

import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server addresses of an article's images.
 */
public class ArticleImageUrlBuilder {

	/**
	 * One full-size image URL per image id of the map.
	 */
	public static List<String> getRemoteImageUrls(Map<String, ImageInfo> images) {
		ArrayList<String> urls = new ArrayList<String>(images.size());
		// The URLs follow the map's key iteration order, so they may not match the order of the
		// images in the text.
		for (String imageId : images.keySet())
			urls.add(ZhiyueUrl.genImageUrl(imageId, null));
		return urls;
	}
}
