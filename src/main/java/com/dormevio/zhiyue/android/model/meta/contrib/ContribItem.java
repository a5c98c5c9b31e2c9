package com.dormevio.zhiyue.android.model.meta.contrib;

import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.article.ArticleStat;
import com.dormevio.zhiyue.android.model.meta.article.UserStat;

import java.util.ArrayList;
import java.util.List;

/**
 * One contribution as the community list shows it: text, image (sized to the list width), who
 * wrote it and when (milliseconds), its likes and comments, and whether it is pinned at the head.
 */
public class ContribItem {
	private final String id;
	private final String text;
	private final String imageId;
	private int imageWidth;
	private int imageHeight;
	private final long createTime;
	private final String userName;
	private final String userAvatar;
	private int likes;
	private boolean liked;
	private final boolean pin;
	private final List<ArticleComment> comments;

	/**
	 * An image of "WxH" wider than maxWidth is scaled down to it, keeping its ratio; a missing or
	 * broken size leaves 0x0.
	 */
	public ContribItem(ContribWithUserBvo.Contrib contrib, int maxWidth) {
		id = contrib.getId();
		text = contrib.getText();
		imageId = contrib.getImageId();
		// The server time is in seconds; multiplying by a long constant gives a long product in
		// milliseconds.
		createTime = contrib.getCreateTime() * 1000L;
		// A contribution without a user leaves both name and avatar null, without an exception.
		userName = contrib.getUser() == null ? null : contrib.getUser().getName();
		userAvatar = contrib.getUser() == null ? null : contrib.getUser().getAvatar();
		likes = contrib.getLikes();
		liked = contrib.getLike() == 1;
		pin = contrib.getPin() == 1;
		comments = contrib.getComments() == null ? new ArrayList<ArticleComment>()
				: ArticleBuilder.transform(contrib.getComments());
		String dim = contrib.getImgDim();
		if (dim != null) {
			// A size such as "1200x800" splits into width and height. A value without "x" fails at
			// parts[1], and non-digits fail in parseInt; both land in the catch below.
			String[] parts = dim.split("x");
			try {
				imageWidth = Integer.parseInt(parts[0]);
				imageHeight = Integer.parseInt(parts[1]);
				if (maxWidth > 0 && imageWidth > maxWidth) {
					// The height is scaled first, because it needs the original width. Multiplying
					// before dividing keeps integer precision: 1200x800 with maxWidth 600 gives
					// 800 * 600 / 1200 = 400, then width 600. A maxWidth of 0 or less skips
					// scaling.
					imageHeight = imageHeight * maxWidth / imageWidth;
					imageWidth = maxWidth;
				}
			} catch (RuntimeException e) {
				// Both sizes are reset together, so a width parsed before a failing height does
				// not survive alone.
				imageWidth = imageHeight = 0;
			}
		}
	}

	/**
	 * Turns liked into not liked and back, moving the like count with it.
	 */
	public synchronized void likeNegation() {
		liked = !liked;
		// The count follows the new state. Liked false with 5 likes becomes liked true with 6, and
		// calling it again goes back to false and 5.
		likes += liked ? 1 : -1;
	}

	/**
	 * Takes the like state and comments of a newer copy of this contribution.
	 */
	public synchronized void refresh(ContribItem newer) {
		likes = newer.likes;
		liked = newer.liked;
		// The list is cleared and refilled in place, not replaced, so anyone already holding it
		// from getComments sees the new comments.
		comments.clear();
		comments.addAll(newer.comments);
	}

	/**
	 * An article standing for this contribution, with its id, text and current like state, to
	 * like or reset it through ZhiyueModel like an article.
	 */
	public synchronized Article getArticle() {
		// The contribution id fills both id and itemId, the text fills both title and share text,
		// and the writer's name becomes the source name. A new Article is built on every call, so
		// changes made to it do not flow back into this item.
		Article article = new Article(id, id, text, createTime, null, text, userName, imageId, 0, null);
		// Liked maps to 1 and not liked to 0 (never -1), and the article always counts as read and
		// not commented.
		article.setUserStat(new UserStat(liked ? 1 : 0, true, false));
		article.setStat(new ArticleStat(0, likes, 0, comments.size()));
		return article;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getImageId() {
		return imageId;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public synchronized int getLikes() {
		return likes;
	}

	public synchronized boolean isLiked() {
		return liked;
	}

	public boolean isPin() {
		return pin;
	}

	public List<ArticleComment> getComments() {
		return comments;
	}
}
