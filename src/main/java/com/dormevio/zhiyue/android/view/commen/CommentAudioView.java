/*
 * Wraps the controls of one voice comment: play, pause and continue buttons, a progress bar and a
 * length label. They are looked up once and cached in the root's tag. setAudioPlayStat decides
 * which controls are visible for each playback state. The listener setters let
 * CommentItemViewFactoryBase attach handlers. That class moves the view from NULL to LOADING on
 * play, and between PLAYING and PAUSING on pause and continue.
 */
package com.dormevio.zhiyue.android.view.commen;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;

public class CommentAudioView {
	public static enum Stat {NULL, LOADING, PLAYING, PAUSING}
	ViewHolder viewHolder;
	
	public CommentAudioView(View root) {
		Object tag = root.getTag();
		if(tag == null) {
			viewHolder = new ViewHolder();
			viewHolder.playButton = (Button) root.findViewById(R.id.btn_play);
			// 设置暂停按钮
			viewHolder.pauseButton = (Button) root.findViewById(R.id.btn_pause);
			viewHolder.progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
			viewHolder.continueButton = (Button) root.findViewById(R.id.btn_continue);
			
			viewHolder.commentLengthText = (TextView) root.findViewById(R.id.comment_length);
			root.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)tag;
		}
	}
	
	public void setAudioLength(long second) {
		// The length is shown as a bare number, for example 15 becomes "15". Concatenating with ""
		// turns the long into text.
		viewHolder.commentLengthText.setText("" + second);
	}
	
	public void setPlayButtonOnClickListener(View.OnClickListener playButtonOnClickLocalListener) {
		viewHolder.playButton.setOnClickListener(playButtonOnClickLocalListener);
	}
	
	public void setPauseButtonOnClickListener(View.OnClickListener pauseButtonOnClickLocalListener) {
		viewHolder.pauseButton.setOnClickListener(pauseButtonOnClickLocalListener);
	}
	
	public void setContinueButtonOnClickListener(View.OnClickListener continueButtonOnClickLocalListener) {
		viewHolder.continueButton.setOnClickListener(continueButtonOnClickLocalListener);
	}
	
	/**
	 * NULL shows only play. LOADING shows play plus the progress bar. PLAYING shows only pause.
	 * PAUSING shows continue and pause. Play is GONE in the last two states, so it gives up its
	 * layout space, while the other controls are INVISIBLE and keep theirs. A null playStat throws
	 * NullPointerException at the switch.
	 */
	public void setAudioPlayStat(Stat playStat) {
		switch(playStat) {
			case NULL: {
				viewHolder.playButton.setVisibility(View.VISIBLE);
				viewHolder.continueButton.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				viewHolder.pauseButton.setVisibility(View.INVISIBLE);
				break;
			}
			case LOADING: {
				viewHolder.playButton.setVisibility(View.VISIBLE);
				viewHolder.continueButton.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.pauseButton.setVisibility(View.INVISIBLE);
				break;
			}
			case PLAYING: {
				viewHolder.playButton.setVisibility(View.GONE);
				viewHolder.continueButton.setVisibility(View.INVISIBLE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				viewHolder.pauseButton.setVisibility(View.VISIBLE);
				break;
			}
			case PAUSING: {
				viewHolder.playButton.setVisibility(View.GONE);
				viewHolder.continueButton.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
				viewHolder.pauseButton.setVisibility(View.VISIBLE);
				break;
			}
			// All four constants are handled above, so this branch is never reached and leaves
			// visibility unchanged.
			default: {
				
			}
				
		}
	}
	
	private class ViewHolder {
		Button playButton;
		Button pauseButton;
		ProgressBar progressBar;
		Button continueButton;
		TextView commentLengthText;
	}

}
