/*
 * A bean filled by property name. The same type serves both article comments and contribution
 * comments.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * One comment as the server sends it. type 0 is text, 1 is audio of seconds length; createTime
 * is in seconds.
 */
public class CommentBvo {
	private String id;
	private String name;
	private String image;
	private String text;
	/**
	 * Seconds as an int; for example 1400000000 times 1000 gives the milliseconds java.util.Date
	 * expects.
	 */
	private int createTime;
	private int type;
	/**
	 * Meaningful only when type is 1. For text comments it stays 0 unless the server sends it.
	 */
	private int seconds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getCreateTime() {
		return createTime;
	}

	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}
