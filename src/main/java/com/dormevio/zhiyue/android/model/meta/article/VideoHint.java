package com.dormevio.zhiyue.android.model.meta.article;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A video of an HTML article: its source, the image id of its poster ("" when it has none) and
 * the poster image until it is written into the page.
 */
public class VideoHint {
	private String src;
	private String imageId;
	private VideoImage videoImage;

	VideoHint() {
	}

	public VideoHint(String src, String imageId, VideoImage videoImage) {
		this.src = src;
		this.imageId = imageId;
		this.videoImage = videoImage;
	}

	/**
	 * A hint can be played only when it has a source.
	 */
	@JsonIgnore
	public boolean isValid() {
		// Trimming makes a source of only spaces count as missing: "  " gives false, while "a"
		// gives true.
		return src != null && src.trim().length() > 0;
	}

	public String getSrc() {
		return src;
	}

	public String getImageId() {
		return imageId;
	}

	public VideoImage getVideoImage() {
		return videoImage;
	}

	public void setVideoImage(VideoImage videoImage) {
		this.videoImage = videoImage;
	}
}
