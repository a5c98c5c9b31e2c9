/*
 * Lists drafts from DraftManager with a state label, plus the failure reason and a retry button
 * that show only for failed drafts. The receiver is registered only between onResume and onPause,
 * so broadcasts sent while the screen is hidden are missed, and the reload in onResume makes up
 * for them. Retrying starts DraftUploadService for that draft and marks it as uploading in memory
 * at once.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.UploadStat;
import com.dormevio.zhiyue.android.service.draft.DraftManager;
import com.dormevio.zhiyue.android.service.draft.DraftUploadService;
import com.dormevio.zhiyue.android.view.activity.factory.DraftActivityFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The draft box: drafts not yet sent, with their state and the reason a send failed. A failed
 * draft can be sent again. The list is reloaded on resume and on each upload's broadcast.
 */
public class DraftActivity extends FrameActivity implements FrameActivity.FrameHeader1btn {

	private DraftManager draftManager;
	/**
	 * Replaced wholesale by reload; the adapter reads this field on every call, so it always sees
	 * the latest list.
	 */
	private List<Draft> drafts = new ArrayList<Draft>();
	private DraftAdapter adapter;

	/**
	 * Any broadcast with the draft update action reloads the whole list from the manager.
	 */
	private final BroadcastReceiver draftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draft);
		super.initHeader1Btn(R.string.title_activity_draft, R.drawable.ico_arrowleft);

		draftManager = ((ZhiyueApplication) getApplication()).getDraftManager();
		adapter = new DraftAdapter();
		ListView list = (ListView) findViewById(R.id.draft_list);
		// The ListView shows this view by itself whenever the adapter has no rows.
		list.setEmptyView(findViewById(R.id.draft_empty));
		list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered as not exported, so only broadcasts from within the app reach it.
		registerReceiver(draftReceiver, new IntentFilter(DraftActivityFactory.ACTION_DRAFT_UPDATE), Context.RECEIVER_NOT_EXPORTED);
		reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the register in onResume, because unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(draftReceiver);
	}

	private void reload() {
		// Takes the manager's list as returned, replacing any in-memory state such as the
		// uploading mark set by retry.
		drafts = draftManager.getDrafts();
		adapter.notifyDataSetChanged();
	}

	private void retry(Draft draft) {
		DraftUploadService.startService(this, draft, true);
		// Shown as sending until the upload's broadcast reloads the list.
		draft.setStat(UploadStat.UPLOADING);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void btnActionHeaderLeft(View btn) {
		finish();
	}

	private class DraftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return drafts.size();
		}

		@Override
		public Object getItem(int position) {
			return drafts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.draft_item, parent, false);
			final Draft draft = drafts.get(position);
			// Every state other than failed is shown as uploading.
			boolean failed = draft.getStat() == UploadStat.UPLOAD_FAILED;

			((TextView) view.findViewById(R.id.draft_text)).setText(draft.viewPostText());
			TextView state = (TextView) view.findViewById(R.id.draft_state);
			state.setText(failed ? R.string.draft_failed : R.string.draft_uploading);
			state.setTextColor(getResources().getColor(failed ? R.color.font_red : R.color.draft_state_uploading));
			TextView reason = (TextView) view.findViewById(R.id.draft_reason);
			reason.setText(draft.getReason());
			reason.setVisibility(failed ? View.VISIBLE : View.GONE);

			View retry = view.findViewById(R.id.btn_retry);
			retry.setVisibility(failed ? View.VISIBLE : View.GONE);
			// A new listener is set on every bind, because rows are reused and each must retry the
			// draft now at its own position.
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retry(draft);
				}
			});
			return view;
		}
	}
}
