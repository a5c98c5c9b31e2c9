/*
 * A bean filled by property name. Width and height are plain ints, so an image sent without a size
 * reads 0 by 0 and must not be divided by.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * Size of one image of an article, by image id.
 */
public class ImageInfo {
	private String imageId;
	private int width;
	private int height;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
