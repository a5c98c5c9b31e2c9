/*
 * Opens CommentActivity and reads its inputs. Plain data, the article id, goes in the intent as an
 * extra, while the comment list and stat are put into ZhiyueBundle, and only the keys it returns
 * travel as long extras. The getters are meant for intents built by start.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.model.ZhiyueBundle;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.article.ArticleStat;
import com.dormevio.zhiyue.android.model.meta.article.UserStat;
import com.dormevio.zhiyue.android.view.activity.article.CommentActivity;

import java.util.List;

/**
 * Builds and reads the intents that open CommentActivity. The article's comments and its stat
 * travel through ZhiyueBundle, so the comment screen updates the article's own stat object and
 * the article sees the new comment count when it comes back.
 */
public class CommentActivityFactory {

	private static final String KEY_ARTICLE_ID = "articleId";
	private static final String KEY_COMMENTS = "comments";
	private static final String KEY_STAT = "stat";

	public static void start(Context context, List<ArticleComment> comments, UserStat userStat, String articleId,
			ArticleStat stat) {
		Intent intent = new Intent(context, CommentActivity.class);
		intent.putExtra(KEY_ARTICLE_ID, articleId);
		// Passes the ZhiyueBundle key rather than the list itself, so both screens refer to one
		// object.
		intent.putExtra(KEY_COMMENTS, ZhiyueBundle.getInstance().put(comments));
		intent.putExtra(KEY_STAT, ZhiyueBundle.getInstance().put(stat));
		context.startActivity(intent);
	}

	public static String getInputArticleId(Intent intent) {
		return intent.getStringExtra(KEY_ARTICLE_ID);
	}

	@SuppressWarnings("unchecked")
	public static List<ArticleComment> getInputComments(Intent intent) {
		// Uses -1 as the key when the extra is absent, so the result depends on what ZhiyueBundle
		// returns for that key.
		return (List<ArticleComment>) ZhiyueBundle.getInstance().peek(intent.getLongExtra(KEY_COMMENTS, -1));
	}

	public static ArticleStat getInputStat(Intent intent) {
		// Returns the stat object stored by start, the same one the article holds, so count
		// changes made here reach it.
		return (ArticleStat) ZhiyueBundle.getInstance().peek(intent.getLongExtra(KEY_STAT, -1));
	}
}
