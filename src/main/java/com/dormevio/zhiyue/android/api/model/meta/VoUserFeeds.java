/*
 * A bean filled by property name. Each item pairs an ArticleWithNoteBvo with its ClipInfo, and
 * headlines may be null when the page has none.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.util.List;

/**
 * One page of the user feed; next is the cursor of the following page, "-1" when there is none.
 */
public class VoUserFeeds {
	private List<FeedItemBvo> items;
	/**
	 * Compare this with "-1" by equals to know that no page follows.
	 */
	private String next;
	private List<HeadLine> headlines;

	public List<FeedItemBvo> getItems() {
		return items;
	}

	public void setItems(List<FeedItemBvo> items) {
		this.items = items;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public List<HeadLine> getHeadlines() {
		return headlines;
	}

	public void setHeadlines(List<HeadLine> headlines) {
		this.headlines = headlines;
	}
}
