/*
 * A bean filled by property name. CoverManager treats a cover whose id is blank as no cover at
 * all, and wraps a cover with a non-blank id in a CoverMeta.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * The cover story the server offers: an image with a title and the article it leads to.
 */
public class CoverBvo {
	private String id;
	private String title;
	private String description;
	private String imageId;
	/**
	 * Points to an article by id only; the cover carries none of that article's content.
	 */
	private String articleId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
}
