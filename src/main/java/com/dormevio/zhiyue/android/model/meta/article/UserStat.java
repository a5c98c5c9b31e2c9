package com.dormevio.zhiyue.android.model.meta.article;

/**
 * What this user did with an article: liked is 1 (liked), -1 (disliked) or 0; whether it was read
 * and commented.
 */
public class UserStat {
	private int liked;
	private boolean readed;
	private boolean commented;

	UserStat() {
	}

	public UserStat(int liked, boolean readed, boolean commented) {
		this.liked = liked;
		this.readed = readed;
		this.commented = commented;
	}

	public int getLiked() {
		return liked;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isCommented() {
		return commented;
	}
}
