/*
 * Re-binds post comment rows, which show only a user name and the comment body, with no avatar or
 * time. rebuild never inflates, so the caller must supply the row views.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;

public class PostCommentItemViewFactory extends CommentItemViewFactoryBase {

	public PostCommentItemViewFactory(Context context,
									  ZhiyueModel zhiyueModel, 
									  AudioPlayMap players) {
		super(context, zhiyueModel, players);
	}
	
	/**
	 * 重构convertView置入新的comment数据并返回
	 */
	@Override
	public View rebuild(View convertView, ArticleComment comment) {
		View commentListItem = convertView;
		// A null convertView is returned unchanged as null, because nothing is bound or inflated.
		if(commentListItem != null) {
			ViewHolder viewHolder;
			Object tag = commentListItem.getTag();
			if(tag == null) {
				viewHolder = new ViewHolder();
				// The name view id here is username, not the user_name id used by article rows.
				viewHolder.userNameView = (TextView) commentListItem.findViewById(R.id.username);
				viewHolder.commentContentView = commentListItem.findViewById(R.id.comment_field);
				commentListItem.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)tag;
			}
			
			viewHolder.userNameView.setText(comment.getUserName());
			super.initCommentContent(viewHolder.commentContentView, comment);
		}
		
		return commentListItem;
	}
	
	private class ViewHolder {
		TextView userNameView;
		View commentContentView;
	}
}
