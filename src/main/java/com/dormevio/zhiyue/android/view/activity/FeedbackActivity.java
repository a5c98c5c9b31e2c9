/*
 * Checks the user's feedback text and posts it on a background task, one send at a time. The
 * sending flag is set before the task starts and cleared when it ends, so taps on send while it
 * runs are ignored. A successful send closes the screen; a failed one keeps the text for another
 * try.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;

/**
 * A text box whose content the header's send button posts through ZhiyueModel.feedback; the
 * screen closes once the server has taken it.
 */
public class FeedbackActivity extends FrameActivity implements FrameActivity.FrameHeader2btn {
	static final String TAG = "FeedbackActivity";

	private EditText content;

	private boolean sending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		super.initHeader2BtnSP(R.string.title_activity_feedback, R.drawable.ico_arrowleft, R.drawable.btn_style1,
				R.string.btn_send);
		super.initSlidingMenu();
		content = (EditText) findViewById(R.id.feedback_content);
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	@Override
	public void btnActionHeaderRight0(View v) {
		String text = content.getText().toString();
		// Blank text, including text of spaces only, is refused before any request is made.
		if (StringUtils.isBlank(text)) {
			Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
		} else if (!sending) {
			sending = true;
			new FeedbackCommiter(((ZhiyueApplication) getApplication()).getZhiyueModel(), text).execute();
		}
	}

	private class FeedbackCommiter extends AsyncTask<Void, Void, Boolean> {
		final ZhiyueModel zhiyueModel;
		final String text;

		FeedbackCommiter(ZhiyueModel zhiyueModel, String text) {
			this.zhiyueModel = zhiyueModel;
			this.text = text;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return zhiyueModel.feedback(text);
			} catch (Exception e) {
				Log.e(TAG, e);
				// Any exception counts as a failed send, so the user sees the failure toast and
				// can send again.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Cleared in both outcomes, so a failed send can be retried.
			sending = false;
			if (sent) {
				Toast.makeText(FeedbackActivity.this, R.string.feedback_succeed, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(FeedbackActivity.this, R.string.feedback_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
