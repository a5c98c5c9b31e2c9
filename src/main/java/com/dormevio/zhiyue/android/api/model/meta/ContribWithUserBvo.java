/*
 * A one-page bean whose items are the nested Contrib type. ContribProvider parses it from stored
 * JSON with JsonParser and writes it back with JsonWriter, so its properties travel through the
 * getters and setters in both directions.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.util.List;

/**
 * One page of contributions, each with the user who wrote it; next is the cursor of the following
 * page, "-1" when there is none.
 */
public class ContribWithUserBvo {
	/**
	 * The cursor to pass as next in the following query; compare it with "-1" by equals to stop.
	 */
	private String next;
	private List<Contrib> items;

	/**
	 * One contribution. imgDim is "WxH" of its image; like is 1 when this device likes it; pin 1
	 * marks an item kept at the head of the list.
	 */
	public static class Contrib {
		private String id;
		private UserInfo user;
		private String text;
		private String imageId;
		private String imgDim;
		private int createTime;
		/**
		 * The total count of likes, while like below is this device's own flag; setting one never
		 * changes the other.
		 */
		private int likes;
		private int like;
		/**
		 * An int flag rather than a boolean, kept exactly as the server sends it.
		 */
		private int pin;
		/**
		 * Null when absent. It uses the same CommentBvo type as article comments.
		 */
		private List<CommentBvo> comments;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public UserInfo getUser() {
			return user;
		}

		public void setUser(UserInfo user) {
			this.user = user;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getImageId() {
			return imageId;
		}

		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		public String getImgDim() {
			return imgDim;
		}

		public void setImgDim(String imgDim) {
			this.imgDim = imgDim;
		}

		public int getCreateTime() {
			return createTime;
		}

		public void setCreateTime(int createTime) {
			this.createTime = createTime;
		}

		public int getLikes() {
			return likes;
		}

		public void setLikes(int likes) {
			this.likes = likes;
		}

		public int getLike() {
			return like;
		}

		public void setLike(int like) {
			this.like = like;
		}

		public int getPin() {
			return pin;
		}

		public void setPin(int pin) {
			this.pin = pin;
		}

		public List<CommentBvo> getComments() {
			return comments;
		}

		public void setComments(List<CommentBvo> comments) {
			this.comments = comments;
		}
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public List<Contrib> getItems() {
		return items;
	}

	public void setItems(List<Contrib> items) {
		this.items = items;
	}
}
