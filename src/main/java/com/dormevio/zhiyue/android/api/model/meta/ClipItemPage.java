/*
 * A bean filled by property name. Articles come as VoArticleDetail, and headlines as HeadLine,
 * whose equals tells repeated headlines apart.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.util.List;

/**
 * One page of a clip's articles. next is the cursor of the following page, "-1" when there is
 * none; clip and headlines may be missing.
 */
public class ClipItemPage {
	private ClipInfo clip;
	/**
	 * A string, not a number: compare it with "-1" using equals, not ==, to know the last page was
	 * reached.
	 */
	private String next;
	private List<VoArticleDetail> articles;
	private List<HeadLine> headlines;

	public ClipInfo getClip() {
		return clip;
	}

	public void setClip(ClipInfo clip) {
		this.clip = clip;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public List<VoArticleDetail> getArticles() {
		return articles;
	}

	public void setArticles(List<VoArticleDetail> articles) {
		this.articles = articles;
	}

	public List<HeadLine> getHeadlines() {
		return headlines;
	}

	public void setHeadlines(List<HeadLine> headlines) {
		this.headlines = headlines;
	}
}
