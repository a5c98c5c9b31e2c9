/*
 * Adds the font-size button and the footer to the shared article screen. On each resume it
 * re-reads the article's comment count and comments.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import android.os.Bundle;
import android.widget.ImageButton;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;

/**
 * The article screen ArticleActivityFactory opens: ArticleActivityBase with the font-size button
 * in the header and the back/like/share/comment footer. Coming back from the comment screen it
 * shows the article's new comment count.
 */
public class ArticleActivity extends ArticleActivityBase implements FrameActivity.FrameHeader2btn,
		FrameActivity.FrameFooter {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setImageButtonSrc((ImageButton) findViewById(R.id.btn_header_right_0), R.drawable.ico_fontsize);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The comment screen changes the article's shared stat and comment list in place, so
		// reading them here shows its posts; nothing happens while footer is null.
		if (footer != null) {
			footer.setCommentCount(curAtom.getArticle().getStat().getCommentCount());
			commentView.setData(curAtom.getArticle().getComment(), true);
		}
	}
}
