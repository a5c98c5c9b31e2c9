package com.dormevio.zhiyue.android.model.meta.draft;

/**
 * A contribution to post: its text, an optional picture (file path and rotation in degrees) and
 * the SNS vendor ids it is shared to.
 */
public class PostDraft extends Draft {
	/**
	 * The display cut-off for viewPostText, counted in String characters.
	 */
	private static final int VIEW_LENGTH = 20;

	private String postText;
	private String path;
	private int rotate;
	private String targets;

	public PostDraft() {
	}

	public PostDraft(String postText, String path, int rotate, String targets) {
		this.postText = postText;
		this.path = path;
		this.rotate = rotate;
		this.targets = targets;
	}

	/**
	 * The text cut to 20 characters with "..." after it; "[图片]" for a picture without text.
	 */
	@Override
	public String viewPostText() {
		if (postText == null || postText.length() == 0)
			return path == null ? "" : "[图片]";
		// Text over 20 characters is cut to its first 20 with "..." appended. A 25-character text
		// shows 20 plus "...", while exactly 20 is shown unchanged.
		return postText.length() > VIEW_LENGTH ? postText.substring(0, VIEW_LENGTH) + "..." : postText;
	}

	@Override
	public String name() {
		return "帖子";
	}

	public String getPostText() {
		return postText;
	}

	public void setPostText(String postText) {
		this.postText = postText;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	public String getTargets() {
		return targets;
	}

	public void setTargets(String targets) {
		this.targets = targets;
	}
}
