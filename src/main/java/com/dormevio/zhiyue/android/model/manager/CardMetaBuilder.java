/*
 * Builds the card lists shown for feeds and clips, and turns a clip page into a Result. Each
 * CardMeta holds one CardMetaAtom pairing an article with its clip. Articles are built through
 * ArticleBuilder.make with this builder's shared transform, parser and maxWidth. The ClipManager
 * passed in is consulted to reuse clips already cached there.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ArticleWithNoteBvo;
import com.dormevio.zhiyue.android.api.model.meta.ClipInfo;
import com.dormevio.zhiyue.android.api.model.meta.ClipItemPage;
import com.dormevio.zhiyue.android.api.model.meta.FeedItemBvo;
import com.dormevio.zhiyue.android.api.model.meta.HeadLine;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMeta;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class CardMetaBuilder {

	/**
	 * Carries what buildClipAndArticles produced from one page: the clip with its next offset, the
	 * headlines and the built articles.
	 */
	public static class Result {
		final Clip clip;
		final List<HeadLine> headLines;
		final ArrayList<Article> articles;

		Result(Clip clip, ArrayList<String> articleIds, List<HeadLine> headLines, ArrayList<Article> articles) {
			this.clip = clip;
			this.headLines = headLines;
			this.articles = articles;
		}

		public ArrayList<Article> getArticles() {
			return articles;
		}

		public List<HeadLine> getHeadLines() {
			return headLines;
		}

		public Clip getClip() {
			return clip;
		}

	}

	static final String TAG = "CardMetaBuilder";

	final HtmlParserImpl htmlParserImpl;
	final ArticleAbstractTransform articleAbstractTransform;

	final ArticleManager articleManager;
	final ClipManager clipManager;

	/**
	 * Passed to ArticleBuilder.make as the width limit for choosing videos.
	 */
	int maxWidth;

	public CardMetaBuilder(ArticleManager articleManager, ClipManager clipManager,
			ArticleAbstractTransform articleAbstractTransform, HtmlParserImpl htmlParserImpl, int maxWidth) {
		this.articleManager = articleManager;
		this.clipManager = clipManager;
		this.articleAbstractTransform = articleAbstractTransform;
		this.htmlParserImpl = htmlParserImpl;
		this.maxWidth = maxWidth;
	}

	/**
	 * Items whose article make turns into null are skipped, so the result can be shorter than the
	 * feed. Each card uses the feed id as its atom id.
	 */
	public ArrayList<CardMeta> buildCardMetaList(List<FeedItemBvo> feedItems) {
		ArrayList<CardMeta> cardMetas = new ArrayList<CardMeta>(feedItems.size());

		for (FeedItemBvo item : feedItems) {
			ArticleWithNoteBvo article = item.getArticle();

			Article builtArticle = ArticleBuilder.make(article, articleAbstractTransform, htmlParserImpl, maxWidth);
			if (builtArticle != null) {

				ClipInfo clip = item.getClip();
				Clip destClip = clipManager.getClip(clip.getClipId());
				// A clip not cached in ClipManager is built from the item's ClipInfo with a null
				// next offset.
				if (destClip == null) {
					destClip = new Clip(ClipBuilder.build(clip), null);
				}

				// Each card is created to hold a single atom.
				CardMeta cardMeta = new CardMeta(1);
				CardMetaAtom cardMetaAtom = new CardMetaAtom(item.getFeedId(), builtArticle, destClip);
				cardMeta.add(cardMetaAtom);
				cardMetas.add(cardMeta);
			}
		}

		return cardMetas;
	}

	/**
	 * Null articles are skipped, each card uses the article's item id, and all cards share the
	 * same clip instance.
	 */
	public ArrayList<CardMeta> buildCardMetaList(Clip clip, ArrayList<Article> articles)
			throws DataParserException, HttpException {
		ArrayList<CardMeta> cardMetas = new ArrayList<CardMeta>(articles.size());

		for (Article article : articles) {
			if (article != null) {
				CardMeta cardMeta = new CardMeta(1);
				CardMetaAtom cardMetaAtom = new CardMetaAtom(article.getItemId(), article, clip);
				cardMeta.add(cardMetaAtom);
				cardMetas.add(cardMeta);
			}
		}

		return cardMetas;
	}

	/**
	 * The clip meta comes from the page's ClipInfo. Without one, the meta of the cached default
	 * clip is used, and it stays null if that clip is not cached either.
	 */
	public Result buildClipAndArticles(ClipItemPage page, String defaultClipId) {
		ClipMeta meta = null;

		ClipInfo clipInfo = page.getClip();
		if (clipInfo == null) {
			Clip defaultClip = clipManager.getClip(defaultClipId);
			if (defaultClip != null)
				meta = defaultClip.getMeta();
		} else {
			meta = ClipBuilder.build(clipInfo);
		}

		String next = page.getNext();

		// The returned clip carries the page's next offset, which callers use to request the
		// following page.
		Clip clipTail = new Clip(meta, next);

		List<VoArticleDetail> articles = page.getArticles();

		ArrayList<String> articleIds = new ArrayList<String>(articles.size());
		ArrayList<Article> articleList = new ArrayList<Article>(articles.size());
		for (VoArticleDetail articleDetail : articles) {
			final String articleId = articleDetail.getId();
			articleIds.add(articleId);
			// make may return null, and null entries are still added, so the list stays aligned
			// index by index with the page's articles; buildCardMetaList skips them later.
			Article article = ArticleBuilder.make(articleDetail, articleAbstractTransform, htmlParserImpl, maxWidth);
			articleList.add(article);
		}

		return new Result(clipTail, articleIds, page.getHeadlines(), articleList);
	}

}
