/*
 * A bean with value equality. equals compares the three fields through the null-aware eq. hashCode
 * mixes only the item id and image id, which still keeps equal headlines on equal hashes.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * A headline of a clip or feed page: a picture with a title, leading to the article of itemId.
 * Two headlines are equal when item id, title and image id are.
 */
public class HeadLine {
	private String itemId;
	private String title;
	private String imageId;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HeadLine))
			return false;
		HeadLine h = (HeadLine) o;
		return eq(itemId, h.itemId) && eq(title, h.title) && eq(imageId, h.imageId);
	}

	@Override
	public int hashCode() {
		// The title is left out of the hash. For itemId "a" and imageId null the result is
		// "a".hashCode() * 31, whatever the title.
		return (itemId == null ? 0 : itemId.hashCode()) * 31 + (imageId == null ? 0 : imageId.hashCode());
	}

	/**
	 * A null-aware comparison: two nulls are equal, while a null and a string are not.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
