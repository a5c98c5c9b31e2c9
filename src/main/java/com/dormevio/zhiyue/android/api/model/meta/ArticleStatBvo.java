/*
 * Four independent int counters with getters and setters. Nothing ties them to each other or to
 * the counts on ArticleBvo, and a negative value from the server is kept as is.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * Counters of one article as the server sends them; unset counters read 0.
 */
public class ArticleStatBvo {
	private int views;
	private int likes;
	private int shares;
	private int comments;

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getShares() {
		return shares;
	}

	public void setShares(int shares) {
		this.shares = shares;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}
}
