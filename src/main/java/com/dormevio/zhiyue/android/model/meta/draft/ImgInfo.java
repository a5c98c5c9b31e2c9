package com.dormevio.zhiyue.android.model.meta.draft;

/**
 * A picture to upload: its file path and the rotation (degrees) to apply.
 */
public class ImgInfo {
	private final String path;
	private final int rotate;

	public ImgInfo(String path, int rotate) {
		this.path = path;
		this.rotate = rotate;
	}

	public String getPath() {
		return path;
	}

	public int getRotate() {
		return rotate;
	}
}
