/*
 * Shows the cover stories fetched from the model's cover manager in a list and, on a tap, fetches
 * and opens that cover's article. Two AsyncTasks do the network work: CoverQuery fills the shared
 * covers list that CoverAdapter reads, and ArticleOpener turns one cover's article id into an
 * Article before starting the article screen. Both report failure by returning null, which becomes
 * a connection-failure toast on the main thread. The image fetcher is created in onCreate, and its
 * work is paused and resumed with the activity.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The cover stories from CoverManager, each with its image, title and description; a tap loads the
 * cover's article and opens it on the article screen.
 */
public class CoverListActivity extends FrameActivity implements FrameActivity.FrameHeader1btn {
	static final String TAG = "CoverListActivity";

	private ZhiyueApplication application;
	/**
	 * Created per activity from the application; it stops its pending loads while the screen is
	 * paused and resumes them on return.
	 */
	private ZhiyueScopedImageFetcher imageFetcher;
	/**
	 * Backs both the adapter and the click handler, so a list position indexes straight into it;
	 * it is only refilled on the main thread in CoverQuery.onPostExecute.
	 */
	private final List<CoverMeta> covers = new ArrayList<CoverMeta>();
	private CoverAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_list);
		super.initHeader1Btn(R.string.title_activity_cover_list, R.drawable.ico_arrowleft);
		super.initSlidingMenu();
		application = (ZhiyueApplication) getApplication();
		imageFetcher = application.createScopedImageFetcher();

		ListView listView = (ListView) findViewById(R.id.cover_list);
		adapter = new CoverAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CoverMeta cover = covers.get(position);
				// Covers without an article id do nothing on a tap.
				if (StringUtils.isNotBlank(cover.getArticleId())) {
					new ArticleOpener(cover).execute();
				}
			}
		});
		// The list starts empty and fills when the query returns; a failed query leaves it empty
		// and shows a toast.
		new CoverQuery().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher load again after onPause told it to drop pending work.
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending image loads end early while the screen is hidden, and the cache is flushed so
		// images already fetched are kept.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	private void notifyFailed() {
		Toast.makeText(this, R.string.error_network_connection_fail, Toast.LENGTH_SHORT).show();
	}

	private class CoverQuery extends AsyncTask<Void, Void, List<CoverMeta>> {
		@Override
		protected List<CoverMeta> doInBackground(Void... params) {
			try {
				// Any exception is logged and turned into null, which onPostExecute reads as a
				// failure.
				return application.getZhiyueModel().getCoverManager().queryCovers();
			} catch (Exception e) {
				Log.e(TAG, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<CoverMeta> result) {
			if (result == null) {
				notifyFailed();
				return;
			}
			// Clearing first makes a result replace what is shown instead of being appended to it.
			covers.clear();
			covers.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}

	/** Loads the cover's article detail and opens it. */
	private class ArticleOpener extends AsyncTask<Void, Void, Article> {
		final CoverMeta cover;

		ArticleOpener(CoverMeta cover) {
			this.cover = cover;
		}

		@Override
		protected Article doInBackground(Void... params) {
			try {
				ZhiyueModel model = application.getZhiyueModel();
				// The detail is fetched as JSON by article id and parsed into VoArticleDetail,
				// then ArticleBuilder turns it into an Article fitted to the model's maximum
				// width.
				VoArticleDetail detail = JsonParser.getValueEx(model.getArticleDetailJSONFromId(cover.getArticleId()),
						VoArticleDetail.class);
				return ArticleBuilder.make(detail, application.getArticleAbstractTransform(),
						application.getHtmlParserImpl(), model.getMaxWidth());
			} catch (Exception e) {
				Log.e(TAG, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Article article) {
			if (article == null) {
				notifyFailed();
				return;
			}
			// The article is wrapped as a CardMetaAtom keyed by its item id, and the screen is
			// titled with the cover's title rather than the article's.
			ArticleActivityFactory.start(CoverListActivity.this, cover.getTitle(),
					new CardMetaAtom(article.getItemId(), article, null), true, false);
		}
	}

	private class CoverAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return covers.size();
		}

		@Override
		public Object getItem(int position) {
			return covers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, because covers carry no numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows the list hands back are reused, and only new rows are inflated.
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_list_item, parent, false);
			}
			CoverMeta cover = covers.get(position);
			((TextView) row.findViewById(R.id.title)).setText(cover.getTitle());
			((TextView) row.findViewById(R.id.desc)).setText(cover.getDescription());
			// The image is requested at the width and height from the ImageView's layout params,
			// and only when the cover has an image id.
			ImageView image = (ImageView) row.findViewById(R.id.cover_image);
			if (StringUtils.isNotBlank(cover.getImageId())) {
				imageFetcher.loadImage(cover.getImageId(), image.getLayoutParams().width,
						image.getLayoutParams().height, image);
			}
			return row;
		}
	}
}
