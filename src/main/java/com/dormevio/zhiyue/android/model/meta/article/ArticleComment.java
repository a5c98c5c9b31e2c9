package com.dormevio.zhiyue.android.model.meta.article;

/**
 * A comment on an article or a contribution. type 0 is text, 1 is audio of second seconds
 * (id is then the audio id); createTime is in milliseconds.
 */
public class ArticleComment {
	private String id;
	private String userName;
	private String userImageId;
	private String text;
	private long createTime;
	private int type;
	private int second;

	/**
	 * With this constructor every field keeps its default: null strings, zero time, type 0 and 0
	 * seconds.
	 */
	ArticleComment() {
	}

	public ArticleComment(String id, String userName, String userImageId, String text, long createTime, int type,
			int second) {
		this.id = id;
		this.userName = userName;
		this.userImageId = userImageId;
		this.text = text;
		this.createTime = createTime;
		this.type = type;
		this.second = second;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserImageId() {
		return userImageId;
	}

	public String getText() {
		return text;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getType() {
		return type;
	}

	public int getSecond() {
		return second;
	}
}
