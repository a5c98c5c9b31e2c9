/*
 * Wraps a comment row's root, which must itself be a TextView or the constructor throws
 * ClassCastException, and sets its text.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.view.View;
import android.widget.TextView;

/**
 * The text part of a comment row; its root is the text_field TextView.
 */
public class CommentTextView {
	final TextView textView;

	public CommentTextView(View root) {
		this.textView = (TextView) root;
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
