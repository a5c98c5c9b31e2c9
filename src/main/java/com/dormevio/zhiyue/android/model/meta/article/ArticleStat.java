/*
 * Holds four counters set at construction; only likeCount and commentCount can be changed
 * afterwards through setters, while views and shares keep their built values.
 */
package com.dormevio.zhiyue.android.model.meta.article;

/**
 * Counters of an article: views, likes, shares and comments.
 */
public class ArticleStat {
	private int viewCount;
	private int likeCount;
	private int shareCount;
	private int commentCount;

	/**
	 * Package-private, so only code in this package can call it; it leaves every counter at 0.
	 */
	ArticleStat() {
	}

	public ArticleStat(int viewCount, int likeCount, int shareCount, int commentCount) {
		this.viewCount = viewCount;
		this.likeCount = likeCount;
		this.shareCount = shareCount;
		this.commentCount = commentCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getShareCount() {
		return shareCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
