package com.dormevio.zhiyue.android.model.meta.card;

import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleNote;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One article shown in a card, under the id it is listed by (a feed id, or the article's item
 * id), with the clip it belongs to (null for the liked list). Saved and restored as JSON by the
 * article screen.
 */
public class CardMetaAtom {
	private String id;
	private Article article;
	private Clip clip;

	CardMetaAtom() {
	}

	public CardMetaAtom(String id, Article article, Clip clip) {
		this.id = id;
		this.article = article;
		this.clip = clip;
	}

	public String getId() {
		return id;
	}

	public Article getArticle() {
		return article;
	}

	public Clip getClip() {
		return clip;
	}

	/**
	 * The derived getters are left out of JSON so that a saved atom holds only id, article and
	 * clip, and they are recomputed from the article after it is restored.
	 */
	@JsonIgnore
	public ArticleNote getNote() {
		return article == null ? null : article.getNote();
	}

	@JsonIgnore
	public String getArticleTitle() {
		return article == null ? null : article.getTitle();
	}
}
