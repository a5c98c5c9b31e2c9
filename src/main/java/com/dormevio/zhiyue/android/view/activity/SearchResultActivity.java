/*
 * Runs keyword searches on a background task, one at a time: a new request cancels the running
 * one, and only a finished, uncancelled task changes the list. Each result carries the offset of
 * its next page, and the footer row stays visible while that offset is not -1. A tap on the footer
 * asks for that page under the same keyword. Results are built into Article objects in the
 * background, before they reach the list.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.api.model.meta.VoSearchResult;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches articles by a keyword through ZhiyueModel.searchMoreArticles. The first page replaces
 * the list; "load more" asks for the next offset until the server answers "-1". A tap opens the
 * article screen.
 */
public class SearchResultActivity extends FrameActivity implements FrameActivity.FrameHeader1btn {
	static final String TAG = "SearchResultActivity";

	private ZhiyueApplication application;
	private EditText keywordView;
	private TextView emptyView;
	private TextView moreView;
	/**
	 * Changed only in SearchTask.onPostExecute on the main thread; the adapter and the click
	 * handler index it by list position.
	 */
	private final List<Article> articles = new ArrayList<Article>();
	private ResultAdapter adapter;

	/** The keyword the shown results belong to, and the offset of their next page. */
	private String keyword;
	/**
	 * Starts at -1, so load more does nothing until a result sets a real offset.
	 */
	private String next = "-1";
	/**
	 * The last task started, kept so that the next search can cancel it.
	 */
	private SearchTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		super.initHeader1Btn(R.string.title_activity_search, R.drawable.ico_arrowleft);
		super.initSlidingMenu();
		application = (ZhiyueApplication) getApplication();

		keywordView = (EditText) findViewById(R.id.search_keyword);
		emptyView = (TextView) findViewById(R.id.search_empty);
		ListView listView = (ListView) findViewById(R.id.search_list);
		moreView = (TextView) LayoutInflater.from(this).inflate(R.layout.list_more, listView, false);
		moreView.setVisibility(View.GONE);
		// Added as not selectable, so it gives no item click; it sits after the article rows, so
		// their positions still match the list.
		listView.addFooterView(moreView, null, false);
		adapter = new ResultAdapter();
		listView.setAdapter(adapter);

		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String word = keywordView.getText().toString().trim();
				// Blank input starts no search.
				if (StringUtils.isNotBlank(word)) {
					search(word, null);
				}
			}
		});
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!next.equals("-1")) {
					// Uses the keyword of the shown results, not the text box, so an edited box
					// does not change which search the next page belongs to.
					search(keyword, next);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Article article = articles.get(position);
				ArticleActivityFactory.start(SearchResultActivity.this, article.getTitle(),
						new CardMetaAtom(article.getItemId(), article, null), true, false);
			}
		});
	}

	/** A null offset starts a new search. */
	private void search(String word, String offset) {
		if (task != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale result
			// never reaches the list; for example, a load more started before a new search cannot
			// append to the new results.
			task.cancel(true);
		}
		task = new SearchTask(word, offset);
		task.execute();
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	private class SearchTask extends AsyncTask<Void, Void, List<Article>> {
		final String word;
		final String offset;
		/**
		 * Stays -1 when the server sends no next value, which ends paging.
		 */
		String resultNext = "-1";
		Exception error;

		SearchTask(String word, String offset) {
			this.word = word;
			this.offset = offset;
		}

		@Override
		protected List<Article> doInBackground(Void... params) {
			List<Article> ret = new ArrayList<Article>();
			try {
				ZhiyueModel model = application.getZhiyueModel();
				VoSearchResult result = model.searchMoreArticles(word, offset);
				if (result == null) {
					// A null response counts as no results rather than as an error, so a first
					// page shows the empty text.
					return ret;
				}
				if (result.getNext() != null) {
					resultNext = result.getNext();
				}
				if (result.getArticles() != null) {
					for (VoArticleDetail vo : result.getArticles()) {
						Article article = ArticleBuilder.make(vo, application.getArticleAbstractTransform(),
								application.getHtmlParserImpl(), model.getMaxWidth());
						// Articles the builder could not make are skipped.
						if (article != null) {
							ret.add(article);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e);
				// Only a thrown exception sets this; onPostExecute then shows a toast and keeps
				// the keyword, the next offset and the list as they were.
				error = e;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(List<Article> found) {
			if (error != null) {
				Toast.makeText(SearchResultActivity.this, R.string.error_network_connection_fail, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// A new search replaces the list, and a page requested with an offset appends to it.
			if (offset == null) {
				articles.clear();
			}
			keyword = word;
			next = resultNext;
			articles.addAll(found);
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
			// The footer shows only while another page exists.
			moreView.setVisibility(next.equals("-1") ? View.GONE : View.VISIBLE);
		}
	}

	private class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Object getItem(int position) {
			return articles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
			}
			// Each row shows the title and, in desc, the source name and a friendly form of the
			// article time, separated by two spaces.
			Article article = articles.get(position);
			((TextView) row.findViewById(R.id.title)).setText(article.getTitle());
			((TextView) row.findViewById(R.id.desc)).setText(article.getSourceName() + "  "
					+ DateUtils.friendDate(article.getArticleTime()));
			return row;
		}
	}
}
