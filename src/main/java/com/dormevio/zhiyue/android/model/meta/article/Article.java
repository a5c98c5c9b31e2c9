/*
 * Holds one article as the app shows it, joining the heading fields inherited from ArticleMeta
 * with the parts that arrive or change later: body, counters, the user's own state, comments and
 * the recommending note. The public constructor fills only the heading, so every added part stays
 * null until its setter runs, and readers must expect null for any of them.
 */
package com.dormevio.zhiyue.android.model.meta.article;

import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;

import java.util.List;

/**
 * An article as the app uses it: the heading of ArticleMeta with its content, counters, the
 * user's own actions, comments and the recommending note.
 */
public class Article extends ArticleMeta {
	private ArticleContent content;
	private ArticleStat stat;
	private UserStat userStat;
	private List<ArticleComment> comment;
	private ArticleNote note;

	Article() {
	}

	public Article(String id, String itemId, String title, long articleTime, String url, String shareText,
			String sourceName, String imageId, int showType, String cuttURL) {
		super(id, itemId, title, articleTime, url, shareText, sourceName, imageId, showType, cuttURL);
	}

	/**
	 * Size of one of the content's images, or null when the article has no such image.
	 */
	public ImageInfo getImageInfo(String imageId) {
		// Any missing link in the chain (no content yet, content without an image map, or no id to
		// look up) gives null rather than an exception.
		if (content == null || content.getImages() == null || imageId == null)
			return null;
		return content.getImages().get(imageId);
	}

	public ArticleContent getContent() {
		return content;
	}

	public void setContent(ArticleContent content) {
		this.content = content;
	}

	public ArticleStat getStat() {
		return stat;
	}

	public void setStat(ArticleStat stat) {
		this.stat = stat;
	}

	public UserStat getUserStat() {
		return userStat;
	}

	public void setUserStat(UserStat userStat) {
		this.userStat = userStat;
	}

	public List<ArticleComment> getComment() {
		return comment;
	}

	public void setComment(List<ArticleComment> comment) {
		this.comment = comment;
	}

	public ArticleNote getNote() {
		return note;
	}

	public void setNote(ArticleNote note) {
		this.note = note;
	}
}
