package com.dormevio.zhiyue.android.api.model.meta;

/**
 * An article of a clip page, a liked list or a search result.
 */
public class VoArticleDetail extends ArticleBvo {
}
