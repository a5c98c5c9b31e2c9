/*
 * A bean filled by property name, with the articles in VoArticleDetail form.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.util.List;

/**
 * One page of search results; next is the offset of the following page, "-1" when there is
 * none.
 */
public class VoSearchResult {
	private List<VoArticleDetail> articles;
	/**
	 * A string even though it holds an offset; compare it with "-1" by equals.
	 */
	private String next;

	public List<VoArticleDetail> getArticles() {
		return articles;
	}

	public void setArticles(List<VoArticleDetail> articles) {
		this.articles = articles;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}
}
