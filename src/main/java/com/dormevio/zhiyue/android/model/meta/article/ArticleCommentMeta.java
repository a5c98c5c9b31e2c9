/*
 * Holds one weibo comment quoted on an article page. All five values are set together in the only
 * constructor and are read-only afterwards.
 */
package com.dormevio.zhiyue.android.model.meta.article;

/**
 * A weibo comment quoted in an article page: the weibo user (id at provider, name), the text and
 * when it was written (milliseconds).
 */
public class ArticleCommentMeta {
	private String weiboId;
	private String provider;
	private String weiboName;
	private String text;
	private long createAt;

	public ArticleCommentMeta(String weiboId, String provider, String weiboName, String text, long createAt) {
		this.weiboId = weiboId;
		this.provider = provider;
		this.weiboName = weiboName;
		this.text = text;
		this.createAt = createAt;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public String getProvider() {
		return provider;
	}

	public String getWeiboName() {
		return weiboName;
	}

	public String getText() {
		return text;
	}

	public long getCreateAt() {
		return createAt;
	}
}
