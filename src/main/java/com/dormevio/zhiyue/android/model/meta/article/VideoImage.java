package com.dormevio.zhiyue.android.model.meta.article;

/**
 * The poster shown in place of a video: its address and the size to draw it at.
 */
public class VideoImage {
	private int width;
	private int height;
	private String imageUrl;

	VideoImage() {
	}

	public VideoImage(int width, int height, String imageUrl) {
		this.width = width;
		this.height = height;
		this.imageUrl = imageUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
