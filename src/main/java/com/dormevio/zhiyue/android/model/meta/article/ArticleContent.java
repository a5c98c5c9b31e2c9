package com.dormevio.zhiyue.android.model.meta.article;

import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;

import java.util.List;
import java.util.Map;

/**
 * The body of an article. An HTML article keeps its HTML; a raw one keeps its paragraphs until the
 * article screen turns them into HTML (TRANSFORMED_HTML). images maps image id to size;
 * imageUrls are the page's image addresses once built; videoHint is the video picked for the card.
 */
public class ArticleContent {
	/**
	 * Indexed by the server's article type: 0 HTML, 1 raw text with images, 2 raw text.
	 */
	public enum Type {
		HTML, RAW_WITH_IMAGE, RAW_WITH_NOIMAGE, TRANSFORMED_HTML
	}

	private int length;
	private Type type;
	private String summary;
	private Map<String, ImageInfo> images;
	private List<ImageInfo> imageInfos;
	private String htmlContent;
	private List<Paragraph> paragraphs;
	private List<String> imageUrls;
	private VideoHint videoHint;

	ArticleContent() {
	}

	public ArticleContent(int length, Type type, String summary, Map<String, ImageInfo> images, String htmlContent,
			List<ImageInfo> imageInfos) {
		this.length = length;
		this.type = type;
		this.summary = summary;
		this.images = images;
		this.htmlContent = htmlContent;
		this.imageInfos = imageInfos;
	}

	public ArticleContent(int length, Type type, String summary, Map<String, ImageInfo> images,
			List<Paragraph> paragraphs, List<ImageInfo> imageInfos) {
		this.length = length;
		this.type = type;
		this.summary = summary;
		this.images = images;
		this.paragraphs = paragraphs;
		this.imageInfos = imageInfos;
	}

	/**
	 * True when a video was picked for this content.
	 */
	public boolean containsVideo() {
		// This checks only that a hint is present; a hint whose source is blank still counts,
		// since VideoHint.isValid is not consulted here.
		return videoHint != null;
	}

	public int getLength() {
		return length;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getSummary() {
		return summary;
	}

	public Map<String, ImageInfo> getImages() {
		return images;
	}

	public List<ImageInfo> getImageInfos() {
		return imageInfos;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public List<Paragraph> getParagraphs() {
		return paragraphs;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public VideoHint getVideoHint() {
		return videoHint;
	}

	public void setVideoHint(VideoHint videoHint) {
		this.videoHint = videoHint;
	}
}
