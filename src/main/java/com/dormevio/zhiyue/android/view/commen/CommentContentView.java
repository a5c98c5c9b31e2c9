/*
 * Lays out one comment body as either text or voice. voice_field and text_field are found once and
 * cached in the root's tag. The field matching the comment type is shown and the other hidden. A
 * CommentTextView or a CommentAudioView is built for the shown field, so exactly one getter
 * returns non-null.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.view.View;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;

public class CommentContentView {
	CommentTextView commentTextView;
	CommentAudioView commentAudioView;
	
	final View root;
	
	public CommentContentView(View root, ArticleComment comment) {
		this.root = root;
		Object tag = root.getTag();
		ViewHolder viewHolder;
		
		if(tag == null) {
			viewHolder = new ViewHolder();
			viewHolder.voiceRoot = root.findViewById(R.id.voice_field);
			viewHolder.textRoot = root.findViewById(R.id.text_field);
			
			root.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) tag;
		}
		
		View voiceRoot = viewHolder.voiceRoot;
		View textRoot = viewHolder.textRoot;
		
		// type 0 is a text comment, anything else is audio
		if(comment.getType() == 0) {
			commentTextView = new CommentTextView(textRoot);
			textRoot.setVisibility(View.VISIBLE);
			voiceRoot.setVisibility(View.GONE);
			commentTextView.setText(comment.getText());
		} else {
			// CommentAudioView caches its controls in voiceRoot's own tag. Only the length is set
			// here; the play state and listeners are set by the factory base.
			commentAudioView = new CommentAudioView(voiceRoot);
			textRoot.setVisibility(View.GONE);
			voiceRoot.setVisibility(View.VISIBLE);
			commentAudioView.setAudioLength(comment.getSecond());
		}
	}
	
	/**
	 * Returns null when the comment is not type 0.
	 */
	public CommentTextView getCommentTextView() {
		return commentTextView;
	}
	
	public CommentAudioView getCommentAudioView() {
		return commentAudioView;
	}
	
	private class ViewHolder {
		View voiceRoot;
		View textRoot;
	}
}
