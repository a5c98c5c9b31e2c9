/*
 * Drives the main list page. onCreate reads the data type, clip id, title, cover, notification
 * article and draft from the intent, then sets up the header and menu. Loading runs through
 * getCardLinkNew and getCardLinkMore, which start AsyncTasks. These pick the user feed, liked or
 * clip manager by data type and report back on the UI thread through protected before and after
 * hooks that a subclass overrides. The hasMoreData and gettingMore flags are kept here for the
 * subclass's paging, and reloadMainPage cancels running tasks before starting over.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardLink;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.GlobalSettings;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.DraftActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.MainActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.SplashActivityFactory;
import com.dormevio.zhiyue.android.view.controller.MainMenuController;
import com.dormevio.zhiyue.android.view.update.UpdateController;
import com.dormevio.zhiyue.android.view.widget.MainListHeadLine;

import java.io.File;

/**
 * The main page: the cards of one data type - the user feed ("userfeed"), the liked articles
 * ("mylike") or a column ("appclip" with its clip id) - loaded off the UI thread through the
 * model's managers, with hooks before and after each load for the subclass that shows them, the
 * headlines above them, and the side menu. Its header: menu, reload, new post.
 */
public abstract class BaseMainActivity extends FrameActivity implements FrameActivity.FrameHeader3btn {

	static final String TAG = "BaseMainActivity";

	public static final String DATA_TYPE_USERFEED = "userfeed";
	public static final String DATA_TYPE_MYLIKE = "mylike";
	public static final String DATA_TYPE_APPCLIP = "appclip";

	/**
	 * Request code used when opening an article for a result.
	 */
	private static final int ARTICLE_STATUS_CHANGE = 1;

	protected MainMenuController mainMenuController;
	protected ZhiyueApplication application;

	private String dataType;
	private String clipId;
	/**
	 * Paging state. hasMoreData starts true and is reset by reloadMainPage. gettingMore is cleared
	 * there and when a more-load fails, and is otherwise left to the subclass.
	 */
	private volatile boolean hasMoreData = true;
	private volatile boolean gettingMore = false;
	/**
	 * The latest tasks, kept so reloadMainPage can cancel them.
	 */
	private GetCardLinkNewTask newTask;
	private GetCardLinkMoreTask moreTask;
	/**
	 * Built on first use by showHeadLine, then refilled on each load.
	 */
	private MainListHeadLine headLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (ZhiyueApplication) getApplication();

		Intent intent = getIntent();
		dataType = MainActivityFactory.getDataType(intent);
		// An intent without a data type shows the user feed.
		if (dataType == null) {
			dataType = DATA_TYPE_USERFEED;
		}
		clipId = MainActivityFactory.getClipId(intent);
		String title = MainActivityFactory.getTitle(intent);
		initHeader3Btn(title == null ? getString(R.string.title_activity_feed) : title, R.drawable.ico_menu,
				R.drawable.ico_refresh, R.drawable.ico_post);
		// The new-post button is hidden when the application's isNeedPost is false.
		if (!application.isNeedPost()) {
			findViewById(R.id.btn_header_right_1).setVisibility(View.GONE);
		}

		mainMenuController = new MainMenuController(this);

		// Each of these does nothing when the intent lacks the matching extra.
		showCoverStory(MainActivityFactory.getCoverData(intent));
		openArticle(MainActivityFactory.getArticleJson(intent));
		if (SplashActivityFactory.getDraft(intent) != null) {
			DraftActivityFactory.start(this);
		}
		checkUpdateOncePerDay();
	}

	/** The first launch of a day (ZhiyueApplication sets the flag) checks for a newer version quietly. */
	private void checkUpdateOncePerDay() {
		File downloadDir = application.getSystemManager().getDownloadDir();
		// The flag is cleared before the check starts, so a failed or slow check is not repeated
		// until the flag is set again.
		if (GlobalSettings.getInstance(this).isNeedCheckUpdate() && downloadDir != null) {
			GlobalSettings.getInstance(this).setNeedCheckUpdate(false);
			new UpdateController(application.getZhiyueModel(), this, downloadDir.toString()).execute(false);
		}
	}

	/** A cover with an id covers the page with its picture and title until tapped. */
	private void showCoverStory(CoverMeta cover) {
		final View coverStory = findViewById(R.id.cover_story);
		// Nothing is shown when there is no cover, no cover id, or no cover view in this layout.
		if (cover == null || StringUtils.isBlank(cover.getId()) || coverStory == null) {
			return;
		}
		((TextView) findViewById(R.id.cover_title)).setText(cover.getTitle());
		if (StringUtils.isNotBlank(cover.getImageId())) {
			application.createScopedImageFetcher().loadImage(cover.getImageId(),
					application.getDisplayMetrics().widthPixels, application.getDisplayMetrics().heightPixels,
					(ImageView) findViewById(R.id.cover_img));
		}
		coverStory.setVisibility(View.VISIBLE);
		coverStory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coverStory.setVisibility(View.GONE);
			}
		});
	}

	/** Opens the article a notification carried (the server's article detail JSON). */
	private void openArticle(String articleJson) {
		if (articleJson == null) {
			return;
		}
		// A bad JSON text is logged and otherwise ignored, so a broken notification still opens
		// the main page.
		try {
			ZhiyueModel model = application.getZhiyueModel();
			Article article = ArticleBuilder.make(JsonParser.getValueEx(articleJson, VoArticleDetail.class),
					application.getArticleAbstractTransform(), application.getHtmlParserImpl(), model.getMaxWidth());
			if (article != null) {
				gotoArticle(new CardMetaAtom(article.getItemId(), article, null));
			}
		} catch (DataParserException e) {
			Log.e(TAG, e);
		}
	}

	public void gotoArticle(CardMetaAtom atom) {
		// Starts the article for a result with ARTICLE_STATUS_CHANGE as the request code, passing
		// the page's current header title along.
		ArticleActivityFactory.startForResult(this, getMainTitle(), atom, true, true, ARTICLE_STATUS_CHANGE);
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setClipId(String clipId) {
		this.clipId = clipId;
	}

	public String getMainTitle() {
		return ((TextView) findViewById(R.id.header_title)).getText().toString();
	}

	public void setMainTitle(String title) {
		setHeaderTitle(title);
	}

	public boolean isHasMoreData() {
		return hasMoreData;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}

	public boolean isGettingMore() {
		return gettingMore;
	}

	public void setGettingMore(boolean gettingMore) {
		this.gettingMore = gettingMore;
	}

	/** Drops the shown page and loads the current data type afresh. */
	public void reloadMainPage(boolean fromMemory, boolean fromRemote) {
		// Cancelling both tasks keeps a load started for the old page from reporting, because
		// AsyncTask runs onCancelled instead of onPostExecute for a cancelled task.
		if (newTask != null) {
			newTask.cancel(true);
		}
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		// Order: the subclass hook, then the flag reset, then the first-page load, which also
		// calls beforeGetCardLinkNew.
		beforeReloadPage();
		setHasMoreData(true);
		setGettingMore(false);
		getCardLinkNew(fromMemory, fromRemote);
	}

	/**
	 * Loads the first page: the cards already in memory when fromMemory and there are any, else
	 * from the server (the feed without its local copy when fromRemote).
	 */
	protected void getCardLinkNew(boolean fromMemory, boolean fromRemote) {
		// Runs even when memory serves the page, so every load is bracketed by a before hook and
		// an after or error hook.
		beforeGetCardLinkNew();
		if (fromMemory) {
			CardLink cached = cardLinkInMemory();
			// An empty cached list counts as no cache and falls through to a task.
			if (cached != null && cached.size() > 0) {
				// Memory results go straight to the page with fromMemory true. No task is started,
				// and newTask keeps its old value.
				showCardLinkNew(cached, true);
				return;
			}
		}
		// The task copies the data type and clip id now, so a later setDataType or setClipId does
		// not change a load in flight.
		newTask = new GetCardLinkNewTask(dataType, clipId, fromRemote);
		newTask.execute();
	}

	private CardLink cardLinkInMemory() {
		ZhiyueModel model = application.getZhiyueModel();
		if (DATA_TYPE_MYLIKE.equals(dataType)) {
			return model.getMyLikedManager().getData();
		} else if (DATA_TYPE_APPCLIP.equals(dataType)) {
			return model.getClipManager().getData(clipId);
		}
		return model.getUserFeedManager().getData();
	}

	private void showCardLinkNew(CardLink cardLink, boolean fromMemory) {
		// The subclass shows the cards first, then the headlines are refreshed from the same
		// CardLink.
		afterGetCardLinkNew(cardLink, fromMemory);
		showHeadLine(cardLink);
	}

	/** The headlines the page carries, above its cards; hidden when it carries none. */
	private void showHeadLine(CardLink cardLink) {
		ViewGroup holder = (ViewGroup) findViewById(R.id.headline_holder);
		if (holder == null) {
			return;
		}
		if (cardLink == null || cardLink.getHeadLines() == null || cardLink.getHeadLines().isEmpty()) {
			holder.setVisibility(View.GONE);
			return;
		}
		// The headline view is created and added once; later loads only pass it new data.
		if (headLine == null) {
			// The callback opens a tapped headline the way a card is opened, and ignores scroll
			// state changes.
			headLine = new MainListHeadLine(this, application.getDisplayMetrics().widthPixels,
					application.createScopedImageFetcher(), new MainListHeadLine.Callback() {
						@Override
						public void onPageClick(CardMetaAtom atom) {
							gotoArticle(atom);
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
			holder.addView(headLine.getView());
		}
		headLine.setData(cardLink);
		headLine.notifyDataSetChanged();
		holder.setVisibility(View.VISIBLE);
	}

	/** Loads the next page; callers check isHasMoreData and isGettingMore first. */
	protected void getCardLinkMore() {
		beforeGetCardLinkMore();
		// The caller's check of isGettingMore is what keeps a second more-task from starting; this
		// method does not set gettingMore itself.
		moreTask = new GetCardLinkMoreTask(dataType, clipId);
		moreTask.execute();
	}

	/**
	 * Hooks for the subclass. All are empty here, so overriding any of them is optional.
	 */
	protected void beforeReloadPage() {
	}

	protected void beforeGetCardLinkNew() {
	}

	protected void afterGetCardLinkNew(CardLink cardLink, boolean fromMemory) {
	}

	protected void afterGetCardLinkNewError(Exception e) {
	}

	protected void beforeGetCardLinkMore() {
	}

	protected void afterGetCardLinkMore(Integer count) {
	}

	protected void afterGetCardLinkMoreError(Exception e) {
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		mainMenuController.toggleMenu();
	}

	@Override
	public void btnActionHeaderRight0(View v) {
		// The reload button skips memory and, for the user feed, asks the server without the local
		// copy.
		reloadMainPage(false, true);
	}

	@Override
	public void btnActionHeaderRight1(View v) {
		startActivity(new Intent(this, application.getPostNewActivity()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu and is consumed; when the menu is already closed, it
		// falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mainMenuController.closeMenu()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads the first page off the UI thread. An exception is kept in error and reported in
	 * onPostExecute rather than thrown.
	 */
	private class GetCardLinkNewTask extends AsyncTask<Void, Void, CardLink> {
		final String type;
		final String clip;
		final boolean remote;
		Exception error;

		GetCardLinkNewTask(String type, String clip, boolean remote) {
			this.type = type;
			this.clip = clip;
			this.remote = remote;
		}

		@Override
		protected CardLink doInBackground(Void... params) {
			ZhiyueModel model = application.getZhiyueModel();
			try {
				if (DATA_TYPE_MYLIKE.equals(type)) {
					return model.getMyLikedManager().getNew();
				} else if (DATA_TYPE_APPCLIP.equals(type)) {
					return model.getClipManager().getNew(clip);
				} else if (remote) {
					return model.getUserFeedManager().getNewRemote();
				}
				return model.getUserFeedManager().getNew();
			} catch (Exception e) {
				Log.e(TAG, e);
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(CardLink cardLink) {
			// A failed load calls only the error hook and leaves the headlines as they were.
			if (error != null) {
				afterGetCardLinkNewError(error);
			} else {
				// A null CardLink without an error still reaches the hook and hides the headlines.
				showCardLinkNew(cardLink, false);
			}
		}
	}

	/**
	 * Follows the same pattern for the next page, returning the manager's getMore result.
	 */
	private class GetCardLinkMoreTask extends AsyncTask<Void, Void, Integer> {
		final String type;
		final String clip;
		Exception error;

		GetCardLinkMoreTask(String type, String clip) {
			this.type = type;
			this.clip = clip;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ZhiyueModel model = application.getZhiyueModel();
			try {
				if (DATA_TYPE_MYLIKE.equals(type)) {
					return model.getMyLikedManager().getMore();
				} else if (DATA_TYPE_APPCLIP.equals(type)) {
					return model.getClipManager().getMore(clip);
				}
				return model.getUserFeedManager().getMore();
			} catch (Exception e) {
				Log.e(TAG, e);
				error = e;
				// Returns 0 on failure; onPostExecute decides by error, not by this count.
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer count) {
			if (error != null) {
				// Only the error path clears gettingMore here, so a failed load can be retried;
				// after a success, clearing it is left to afterGetCardLinkMore.
				setGettingMore(false);
				afterGetCardLinkMoreError(error);
			} else {
				afterGetCardLinkMore(count);
			}
		}
	}
}
