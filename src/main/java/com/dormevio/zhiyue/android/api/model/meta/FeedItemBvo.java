/*
 * A bean filled by property name. The article is the subclass ArticleWithNoteBvo, so its note and
 * noteUser may be set, and clip names the column in ClipInfo form.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * One item of the user feed: an article with the clip it came from.
 */
public class FeedItemBvo {
	private String feedId;
	private ArticleWithNoteBvo article;
	private ClipInfo clip;

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public ArticleWithNoteBvo getArticle() {
		return article;
	}

	public void setArticle(ArticleWithNoteBvo article) {
		this.article = article;
	}

	public ClipInfo getClip() {
		return clip;
	}

	public void setClip(ClipInfo clip) {
		this.clip = clip;
	}
}
