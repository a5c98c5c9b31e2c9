/*
 * Keeps items as the only data the adapter reads, rebuilt from ContribManagers by resetItems on
 * resume, after each query and after each successful like change. ContribQuery fetches a page on a
 * background thread and marks loading while it runs, so the more link cannot start a second query.
 * LikeCommiter calls the server first and updates the manager's lists only on code 0. The header
 * layout depends on the intent: the post button shows only when the application asks for posting,
 * the liked-list button only on the ALL list, and a main screen hides the back button and skips
 * the sliding menu.
 */
package com.dormevio.zhiyue.android.view.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.api.provider.ContribProvider.ContribType;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.ContribManagers;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribItem;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribList;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.commen.PostCommentItemViewFactory;
import com.dormevio.zhiyue.android.view.commen.TribleCommentsView;

import java.util.ArrayList;
import java.util.List;

/**
 * A contribution list of one ContribType from ContribManagers: the newest page on opening, then
 * "more" until the cursor is "-1". Each row shows the writer, text, image, likes and up to three
 * comments (PostCommentItemViewFactory); its like button likes or cancels the like through
 * ZhiyueModel and ContribManagers, which also keeps the MYLIKE list. The header's right buttons
 * open the post screen and, on the ALL list, the list of liked contributions. As the main screen
 * (app type 1) it has no back button.
 */
public class CommunityActivity extends FrameActivity implements FrameActivity.FrameHeader3btn {
	static final String TAG = "CommunityActivity";

	private static final String KEY_MAIN = "main";
	/**
	 * Holds the ContribType's enum name, which onCreate turns back into the type with valueOf.
	 */
	private static final String KEY_TYPE = "contribType";

	private ZhiyueApplication application;
	private ZhiyueModel zhiyueModel;
	private ContribManagers contribManagers;
	private ContribType type;
	private ZhiyueScopedImageFetcher imageFetcher;
	private final AudioPlayMap players = new AudioPlayMap();
	private PostCommentItemViewFactory commentItemViewFactory;

	/** The rows shown, copied from the manager's list on the main thread after each change. */
	private final List<ContribItem> items = new ArrayList<ContribItem>();
	private ContribAdapter adapter;
	private TextView moreView;
	/**
	 * Set true when a query starts and false when it ends; only the more link checks it.
	 */
	private boolean loading = false;

	public static void start(Context context, boolean main, ContribType type) {
		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra(KEY_MAIN, main);
		// The enum name, not the object, goes in the intent; onCreate reverses it, and an unknown
		// name would make valueOf throw.
		intent.putExtra(KEY_TYPE, type.name());
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community);
		boolean main = getIntent().getBooleanExtra(KEY_MAIN, false);
		String typeName = getIntent().getStringExtra(KEY_TYPE);
		// Without the extra the screen shows the ALL list.
		type = typeName == null ? ContribType.ALL : ContribType.valueOf(typeName);

		super.initHeader3Btn(getString(type == ContribType.MYLIKE ? R.string.title_activity_my_like_contrib
				: R.string.title_activity_community), R.drawable.ico_arrowleft, R.drawable.ico_post,
				R.drawable.ico_my_like);
		application = (ZhiyueApplication) getApplication();
		// The post button is kept only when the application needs posting.
		if (!application.isNeedPost()) {
			findViewById(R.id.btn_header_right_0).setVisibility(View.GONE);
		}
		// Only the ALL list offers the link to the liked list, which opens this same screen with
		// the MYLIKE type.
		if (type != ContribType.ALL) {
			findViewById(R.id.btn_header_right_1).setVisibility(View.GONE);
		}
		if (main) {
			findViewById(R.id.btn_header_left).setVisibility(View.GONE);
		} else {
			super.initSlidingMenu();
		}

		zhiyueModel = application.getZhiyueModel();
		contribManagers = zhiyueModel.getContribManagers();
		imageFetcher = application.createScopedImageFetcher();
		commentItemViewFactory = new PostCommentItemViewFactory(this, zhiyueModel, players);

		ListView listView = (ListView) findViewById(R.id.contrib_list);
		moreView = (TextView) LayoutInflater.from(this).inflate(R.layout.list_more, listView, false);
		// Hidden until resetItems finds a non-empty list with a next cursor.
		moreView.setVisibility(View.GONE);
		listView.addFooterView(moreView, null, false);
		adapter = new ContribAdapter();
		listView.setAdapter(adapter);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a query runs, so repeated taps never request the same page twice.
				if (!loading) {
					new ContribQuery(true).execute();
				}
			}
		});

		// Always fetches the newest page on creation; onResume shows any held list before it
		// arrives.
		new ContribQuery(false).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
		// A list already held (e.g. from the startup data) shows at once, and likes changed on
		// another list screen show here too; the newest page follows from the query.
		resetItems();
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
		players.recycle();
	}

	private void resetItems() {
		ContribList list = contribManagers.getContribList(type);
		// Rebuilt in full each time, so removals in the manager, such as an unliked item on
		// MYLIKE, disappear here too.
		items.clear();
		if (list != null) {
			for (ContribItem item : list) {
				items.add(item);
			}
		}
		adapter.notifyDataSetChanged();
		// The link shows when the list is non-empty and its next cursor is not "-1"; an empty list
		// never shows it.
		boolean hasMore = list != null && list.size() > 0 && !"-1".equals(list.getNext());
		moreView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	@Override
	public void btnActionHeaderRight0(View v) {
		// The post screen's class comes from the application.
		startActivity(new Intent(this, application.getPostNewActivity()));
	}

	@Override
	public void btnActionHeaderRight1(View v) {
		start(this, false, ContribType.MYLIKE);
	}

	/** The newest page, or with more the page after the held one. */
	private class ContribQuery extends AsyncTask<Void, Void, Boolean> {
		final boolean more;

		ContribQuery(boolean more) {
			this.more = more;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (more) {
					contribManagers.queryMoreContribList(type, null, null);
				} else {
					// Refreshes from the server first, through the manager, which keeps the result
					// for resetItems.
					contribManagers.queryNewContribList(ExcuteType.REMOTE_FIRST, type, null, null);
				}
				return true;
			} catch (Exception e) {
				Log.e(TAG, e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean done) {
			loading = false;
			if (!done) {
				Toast.makeText(CommunityActivity.this, R.string.error_network_connection_fail, Toast.LENGTH_SHORT)
						.show();
			}
			// Runs even after a failure, so any list the manager already holds is still shown.
			resetItems();
		}
	}

	/** Likes the item, or cancels its like when it is liked; the server first, then the lists. */
	private class LikeCommiter extends AsyncTask<Void, Void, Integer> {
		final ContribItem item;
		final boolean like;

		LikeCommiter(ContribItem item) {
			this.item = item;
			// Decided when the task is created, from the item's state at the tap.
			this.like = !item.isLiked();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return like ? zhiyueModel.likeArticle(item.getArticle(), application.autoShare())
						: zhiyueModel.resetArticle(item.getArticle());
			} catch (Exception e) {
				Log.e(TAG, e);
				// -1 marks a failure, so it takes the toast branch below.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer code) {
			// The manager's lists change only after the server returns 0; any other code leaves
			// them as they were.
			if (code == 0) {
				if (like) {
					contribManagers.likeContrib(item.getId());
				} else {
					contribManagers.cancelLikeContrib(item.getId());
				}
				resetItems();
			} else {
				Toast.makeText(CommunityActivity.this, R.string.error_network_connection_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private class ContribAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_item, parent, false);
				// The comments helper is made once per inflated row and kept as its tag, so
				// recycled rows reuse it.
				row.setTag(new TribleCommentsView(commentItemViewFactory, row.findViewById(R.id.comment)));
			}
			final ContribItem item = items.get(position);
			((TextView) row.findViewById(R.id.contrib_user)).setText(item.getUserName());
			((TextView) row.findViewById(R.id.contrib_time)).setText(DateUtils.friendDate(item.getCreateTime()));
			((TextView) row.findViewById(R.id.contrib_text)).setText(item.getText());

			ImageView avatar = (ImageView) row.findViewById(R.id.contrib_avatar);
			// A blank avatar url starts no load.
			if (StringUtils.isNotBlank(item.getUserAvatar())) {
				imageFetcher.loadImage(item.getUserAvatar(), avatar.getLayoutParams().width,
						avatar.getLayoutParams().height, avatar);
			}
			ImageView image = (ImageView) row.findViewById(R.id.contrib_image);
			if (StringUtils.isNotBlank(item.getImageId())) {
				image.setVisibility(View.VISIBLE);
				// The load is sized by the item's own image width and height.
				imageFetcher.loadImage(item.getImageId(), item.getImageWidth(), item.getImageHeight(), image);
			} else {
				image.setVisibility(View.GONE);
			}

			TextView likeButton = (TextView) row.findViewById(R.id.btn_like);
			likeButton.setSelected(item.isLiked());
			// The label shows the action a tap will take, followed by the like count.
			likeButton.setText(getString(item.isLiked() ? R.string.btn_cancel_like : R.string.btn_like) + " "
					+ item.getLikes());
			likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each bind sets a new listener, so a recycled row acts on its current item.
					new LikeCommiter(item).execute();
				}
			});

			((TribleCommentsView) row.getTag()).setComments(item.getComments().size(), item.getComments());
			return row;
		}
	}
}
