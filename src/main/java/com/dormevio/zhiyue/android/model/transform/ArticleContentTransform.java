/*
 * Wraps article content in an HTML page through HtmlBuilder. Raw paragraphs become escaped text
 * plus sized image placeholders that point at the local cache files, while server HTML gets the
 * css file, scripts and theme added. cssFileName stays null until setCssFileName is called, and
 * both transforms pass it on as it is. Both transforms then mark the content TRANSFORMED_HTML. The
 * static helpers map image URLs back to ids and compute a zoom that fits the widest image.
 */
package com.dormevio.zhiyue.android.model.transform;

import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.model.meta.article.ArticleContent;
import com.dormevio.zhiyue.android.model.meta.article.Paragraph;
import com.dormevio.zhiyue.android.utils.bitmap.ImageCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Builds the article screen's HTML page, with the article css file and the app theme, from raw
 * paragraphs or from the server's HTML. Images of raw articles are shown from their downloaded
 * files in imageStorePath, the image cache directory.
 */
public class ArticleContentTransform {

	/**
	 * The path segment getImageId looks for in an image URL.
	 */
	static final String IMAGE_PATH = "/img/";

	final int widthPixels;
	final String imageStorePath;
	final String theme;
	String cssFileName;

	public ArticleContentTransform(int widthPixels, int heightPixels, String imageStorePath, String theme) {
		this.widthPixels = widthPixels;
		this.imageStorePath = imageStorePath;
		this.theme = theme;
	}

	public void setCssFileName(String cssFileName) {
		this.cssFileName = cssFileName;
	}

	/**
	 * Base URL of the raw pages, so they can reach the local image files.
	 */
	public String imageUrlBase() {
		return "file://" + imageStorePath + "/";
	}

	/**
	 * The page of a raw article. Each image gets a placeholder whose real_src is the MD5 of its
	 * local file URL, and its server URL is added to imageUrls in page order (the offset in its
	 * viewImg link); RAW_WITH_NOIMAGE pages leave images out. Images are at most maxImageWidth
	 * wide. The content then counts as TRANSFORMED_HTML.
	 */
	public String transform(ArticleContent content, List<String> imageUrls, int maxImageWidth) {
		HtmlBuilder builder = new HtmlBuilder(content.getLength());
		builder.beginCssFile(cssFileName, theme);
		// Only RAW_WITH_IMAGE content gets images; any other content type drops its IMAGE
		// paragraphs.
		boolean withImage = content.getType() == ArticleContent.Type.RAW_WITH_IMAGE;
		for (Paragraph paragraph : content.getParagraphs()) {
			if (paragraph.getType() == Paragraph.Type.TEXT) {
				builder.addParagraph(escapeHtml(paragraph.getContent()));
			} else if (withImage) {
				ImageInfo info = content.getImages().get(paragraph.getContent());
				String url = getImageUrl(paragraph.getContent(), info);
				// Without an ImageInfo the placeholder is maxImageWidth wide at 4:3, so a width of
				// 600 gives 600 by 450.
				int width = info == null ? maxImageWidth : info.getWidth();
				int height = info == null ? maxImageWidth * 3 / 4 : info.getHeight();
				// Height is scaled before width is replaced, because the division needs the old
				// width: 1200x800 into 600 gives 600x400.
				if (width > maxImageWidth) {
					height = height * maxImageWidth / width;
					width = maxImageWidth;
				}
				// The index passed is the list size before the add, so it is this image's position
				// in imageUrls. The page shows the cached file, while the server URL goes into the
				// list.
				builder.addImage("file://" + getLocalImageFileName(url), width, height, imageUrls.size());
				imageUrls.add(url);
			}
		}
		builder.end();
		content.setType(ArticleContent.Type.TRANSFORMED_HTML);
		return builder.toString();
	}

	/**
	 * The server's HTML page with the css file, the scripts and the theme put in (and the video css
	 * when it shows videos). The content then counts as TRANSFORMED_HTML, so the page is not
	 * wrapped twice.
	 */
	public String transformHtml(ArticleContent content) {
		String html = content.getHtmlContent();
		HtmlBuilder builder = new HtmlBuilder(html.length());
		// A page containing "video-js" is taken to show videos.
		builder.appendHtmlCssAndScript(html, cssFileName, theme, html.contains("video-js"));
		content.setType(ArticleContent.Type.TRANSFORMED_HTML);
		return builder.toString();
	}

	/**
	 * The image at most the screen width wide; the full image when its size is unknown.
	 */
	public String getImageUrl(String imageId, ImageInfo imageInfo) {
		if (imageInfo == null || imageInfo.getWidth() <= 0)
			return ZhiyueUrl.genImageUrl(imageId, null);
		// Scales to the screen width and keeps the aspect ratio: 1280x960 on a 720-pixel screen
		// asks for 720x540. Narrower images keep their own size.
		int width = Math.min(imageInfo.getWidth(), widthPixels);
		return ZhiyueUrl.genImageUrl(imageId, width, imageInfo.getHeight() * width / imageInfo.getWidth());
	}

	/**
	 * Where the image fetcher keeps the download of the url.
	 */
	public String getLocalImageFileName(String url) {
		// The name is the hashed URL plus ".0". The page links to this path, so it has to match
		// what the fetcher writes.
		return new File(imageStorePath, ImageCache.hashKeyForDisk(url) + ".0").getAbsolutePath();
	}

	/**
	 * The image id of an image URL ".../img/<id>[?size=WxH]"; null for other URLs.
	 */
	public static String getImageId(String url) {
		int begin = url.indexOf(IMAGE_PATH);
		if (begin < 0)
			return null;
		begin += IMAGE_PATH.length();
		// The id ends at the query string if there is one and is URL-decoded, so
		// "/img/a%20b?size=10x10" gives "a b".
		int end = url.indexOf('?', begin);
		try {
			return URLDecoder.decode(end < 0 ? url.substring(begin) : url.substring(begin, end), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Scale that fits the widest image into maxWidth (1 when all fit), as the page is zoomed to
	 * show it: widest 1280 into 640 gives 0.5.
	 */
	public static float getImageZoomRatio(Map<String, ImageInfo> images, int maxWidth) {
		int widest = 0;
		for (ImageInfo info : images.values())
			widest = Math.max(widest, info.getWidth());
		// An empty map leaves widest at 0 and gives 1.
		return widest > maxWidth ? (float) maxWidth / widest : 1f;
	}

	private static String escapeHtml(String s) {
		// & is replaced first, so the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
