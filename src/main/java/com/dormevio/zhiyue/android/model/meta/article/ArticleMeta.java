package com.dormevio.zhiyue.android.model.meta.article;

/**
 * The heading part of an article: ids, title, time in milliseconds, source and links.
 */
public class ArticleMeta {
	private String id;
	private String itemId;
	private String title;
	private long articleTime;
	private String url;
	private String shareText;
	private String sourceName;
	private String imageId;
	private int showType;
	private String cuttURL;
	private String href;

	/**
	 * With this constructor every field keeps its default: null strings, a time of 0 and showType
	 * 0.
	 */
	ArticleMeta() {
	}

	public ArticleMeta(String id, String itemId, String title, long articleTime, String url, String shareText,
			String sourceName, String imageId, int showType, String cuttURL) {
		this.id = id;
		this.itemId = itemId;
		this.title = title;
		this.articleTime = articleTime;
		this.url = url;
		this.shareText = shareText;
		this.sourceName = sourceName;
		this.imageId = imageId;
		this.showType = showType;
		this.cuttURL = cuttURL;
	}

	public String getId() {
		return id;
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public long getArticleTime() {
		return articleTime;
	}

	public String getUrl() {
		return url;
	}

	public String getShareText() {
		return shareText;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public int getShowType() {
		return showType;
	}

	public String getCuttURL() {
		return cuttURL;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
