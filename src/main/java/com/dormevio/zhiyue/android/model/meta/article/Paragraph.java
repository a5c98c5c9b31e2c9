package com.dormevio.zhiyue.android.model.meta.article;

/**
 * One paragraph of a raw-text article: a run of text, or an image given by its image id.
 */
public class Paragraph {
	public enum Type {
		TEXT, IMAGE
	}

	private Type type;
	private String content;

	Paragraph() {
	}

	public Paragraph(Type type, String content) {
		this.type = type;
		this.content = content;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The text, or the image id of an IMAGE paragraph.
	 */
	public String getContent() {
		return content;
	}
}
