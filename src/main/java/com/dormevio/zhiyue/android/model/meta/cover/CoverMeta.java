package com.dormevio.zhiyue.android.model.meta.cover;

import com.dormevio.zhiyue.android.api.model.meta.CoverBvo;

/**
 * A cover story: an image with a title and description, leading to an article. An empty one (no
 * id) stands for "no cover". Passed between screens as JSON.
 */
public class CoverMeta {
	private String id;
	private String title;
	private String description;
	private String imageId;
	private String articleId;

	public CoverMeta() {
	}

	public CoverMeta(CoverBvo cover) {
		id = cover.getId();
		title = cover.getTitle();
		description = cover.getDescription();
		imageId = cover.getImageId();
		articleId = cover.getArticleId();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageId() {
		return imageId;
	}

	public String getArticleId() {
		return articleId;
	}
}
