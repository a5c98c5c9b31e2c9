/*
 * A single-field bean; article holds the css text, or null when the server sends none.
 */
package com.dormevio.zhiyue.android.api.model.meta;

/**
 * The article css the server offers.
 */
public class VoCss {
	private String article;

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}
}
