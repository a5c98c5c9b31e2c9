package com.dormevio.zhiyue.android.model.meta.article;

/**
 * The note recommending an article, with the name and avatar of its writer.
 */
public class ArticleNote {
	private String noteText;
	private String noteUserName;
	private String noteUserAvatar;

	ArticleNote() {
	}

	public ArticleNote(String noteText, String noteUserName, String noteUserAvatar) {
		this.noteText = noteText;
		this.noteUserName = noteUserName;
		this.noteUserAvatar = noteUserAvatar;
	}

	public String getNoteText() {
		return noteText;
	}

	public String getNoteUserName() {
		return noteUserName;
	}

	public String getNoteUserAvatar() {
		return noteUserAvatar;
	}
}
