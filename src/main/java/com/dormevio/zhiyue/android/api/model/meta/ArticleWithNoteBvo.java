package com.dormevio.zhiyue.android.api.model.meta;

/**
 * An article of the user feed, with the recommending note of ArticleBvo.
 */
public class ArticleWithNoteBvo extends ArticleBvo {
}
