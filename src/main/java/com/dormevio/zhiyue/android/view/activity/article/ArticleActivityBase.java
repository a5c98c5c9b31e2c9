/*
 * Shows one article card and lets the user like, dislike, share and comment on it. onCreate takes
 * the CardMetaAtom from saved state or from the launching intent. init builds the note, article,
 * comment and footer helpers, then show() fills them from that atom. The article HTML loads into a
 * WebView; once the page finishes, its image URLs are downloaded in the background and swapped
 * into the page by script. URLs still waiting are kept in restImageUrls, so onResume can retry
 * what onPause cancelled. Like, dislike and share first check that an SNS account is bound; if
 * not, a binding activity is started with a request flag and onActivityResult resumes the action.
 * Likes are submitted by LikeCommiter off the main thread, and the footer is updated from the
 * status code it returns.
 */
package com.dormevio.zhiyue.android.view.activity.article;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.article.ArticleContent;
import com.dormevio.zhiyue.android.model.meta.article.ArticleContent.Type;
import com.dormevio.zhiyue.android.model.meta.article.ArticleMeta;
import com.dormevio.zhiyue.android.model.meta.article.ArticleNote;
import com.dormevio.zhiyue.android.model.meta.article.ArticleStat;
import com.dormevio.zhiyue.android.model.meta.article.UserStat;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.dormevio.zhiyue.android.model.transform.ArticleContentTransform;
import com.dormevio.zhiyue.android.model.transform.ArticleImageUrlBuilder;
import com.dormevio.zhiyue.android.model.transform.HtmlBuilder;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.FontSizeMap;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.audio.AudioPlayMap;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.json.JsonObjectMapper;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.utils.umeng.UmengAdFetcher;
import com.dormevio.zhiyue.android.utils.video.VideoPlayer;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.activity.SettingSNSConnectionActivity;
import com.dormevio.zhiyue.android.view.activity.ShareActivity;
import com.dormevio.zhiyue.android.view.activity.community.ShareAction;
import com.dormevio.zhiyue.android.view.activity.community.ShareInfo;
import com.dormevio.zhiyue.android.view.activity.factory.ArticleActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.CommentActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.ImgViewerActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;
import com.dormevio.zhiyue.android.view.ayncio.VenderLoader;
import com.dormevio.zhiyue.android.view.ayncio.ViewArticleCommiter;
import com.dormevio.zhiyue.android.view.commen.ArticleCommentItemViewFactory;
import com.dormevio.zhiyue.android.view.commen.CommentItemViewFactoryBase;
import com.dormevio.zhiyue.android.view.commen.TribleCommentsView;
import com.umeng.xp.Promoter;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpException;

public class ArticleActivityBase extends FrameActivity {
	static final String TAG = "ArticleActivityBase";

	LayoutInflater inflater;

	/**
	 * Result code passed to setResult in finish() when modifyLiked is set, so the launching screen
	 * can tell a like change was attempted.
	 */
	public static final int MODIFY_LIKED = 1;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them to resume share,
	 * like or dislike after binding, and startSnsBindActivity uses them to pick the toast.
	 */
	static final int BIND_SNS_FOR_SHARE_FLAG = 1;

	static final int BIND_SNS_FOR_LIKE_FLAG = 3;

	static final int BIND_SNS_FOR_DISLIKE_FLAG = 4;

	protected String title = null;
	protected NoteView noteView = null;
	protected ArticleView articleView = null;
	protected CommentView commentView = null;
	protected ScrollView body = null;
	ScrollView bodyScrollView;
	protected FooterView footer = null;

	/**
	 * The article currently shown; every handler reads article data through it. It is saved as
	 * JSON in onSaveInstanceState and parsed back in onCreate.
	 */
	protected CardMetaAtom curAtom = null;

	protected ZhiyueApplication zhiyueApplication;
	protected ZhiyueModel zhiyueModel = null;
	protected ZhiyueScopedImageFetcher imageFetcher = null;
	protected ArticleImageLoader imageLoader;
	ArticleContentTransform articleContentTransform;

	/**
	 * Set by like() and dislike() before the request is sent, whatever its outcome.
	 */
	protected boolean modifyLiked = false;
	protected boolean needLikeAndShare = true;
	protected boolean showLink = true;

	// 广告对象
	private UmengAdFetcher umengAdFetcher;

	// 字体设置
	protected FontsizeDialog fontsizeDialog;

	/**
	 * Image URLs not yet swapped into the page. It is seeded in onPageFinished, each URL is
	 * removed as its local file is injected, and whatever remains is retried by loadRestImage on
	 * resume.
	 */
	protected HashSet<String> restImageUrls;

	/**
	 * Audio players shared with the comment item views and released in onPause.
	 */
	private AudioPlayMap players = new AudioPlayMap();

	private static final String BOUNDLE_ATOM = "atom";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		zhiyueApplication = (ZhiyueApplication) getApplication();
		zhiyueModel = zhiyueApplication.getZhiyueModel();

		inflater = getLayoutInflater();

		// The layout must be set before initSlidingMenu and before any helper class runs its
		// findViewById field initializers.
		setContentView(R.layout.article);

		super.initSlidingMenu();

		ZhiyueEventTrace.viewArticle(ArticleActivityBase.this);

		zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
		imageFetcher = ((ZhiyueApplication) getApplication()).createScopedImageFetcher();
		imageLoader = new ArticleImageLoader(imageFetcher);
		articleContentTransform = (((ZhiyueApplication) getApplication()).getArticleContentTransform());

		// getNext may yield null; initAdView then inflates nothing and the stub stays empty.
		if (zhiyueApplication.showAd()) {
			umengAdFetcher = zhiyueApplication.getUmengAdFetcher();
			initAdView(umengAdFetcher.getNext());
		}

		Intent intent = getIntent();
		title = ArticleActivityFactory.getInputTitle(intent);
		needLikeAndShare = ArticleActivityFactory.getInputNeedLikeAndShare(intent);
		showLink = ArticleActivityFactory.getInputShowLink(intent);

		// On recreation the atom comes from the Bundle. A parse failure leaves curAtom null, so
		// init returns false and no view is built.
		if (savedInstanceState != null) {
			String atom = savedInstanceState.getString(BOUNDLE_ATOM);
			try {
				curAtom = JsonParser.getValue(JsonObjectMapper.getObjectMapper(), atom, CardMetaAtom.class);
			} catch (DataParserException e) {
				e.printStackTrace();
			}
		} else {
			curAtom = ArticleActivityFactory.getInputAtom(intent);
		}

		init(curAtom);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If writing fails the key is simply not stored, and the activity is still saved without
		// it.
		try {
			outState.putString(BOUNDLE_ATOM, JsonWriter.writeValue(curAtom));
		} catch (JsonFormaterException e) {
			
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reports an impression, then inflates one of three ad layouts into the ad_holder stub, each
	 * with the same entrance animation delayed by the umeng_ad_start_offset resource. This needs a
	 * promoter with a non-empty icon; otherwise nothing is reported or inflated.
	 */
	private void initAdView(Promoter promoter) {
		if (promoter != null && !TextUtils.isEmpty(promoter.icon)) {
			ExchangeDataService service = umengAdFetcher.getService();
			service.reportImpression(promoter);

			ViewStub stub = (ViewStub) findViewById(R.id.ad_holder);
			final int flagUmengAdStartOffset = getResources().getInteger(R.integer.umeng_ad_start_offset);

			// display_type 0 is split by the umeng_ad_style resource: 0 uses the library's
			// exchange button, 1 uses the custom icon, title and description card, and any other
			// style value inflates nothing. Every other display type uses the alternative image
			// layout.
			if (promoter.display_type == 0) {
				final int flagUmengAdStyle = getResources().getInteger(R.integer.umeng_ad_style);
				if (flagUmengAdStyle == 0) {
					stub.setLayoutResource(R.layout.umeng_ad);
					View ad_holder = stub.inflate();

					Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_umeng_ad);
					ani.setStartOffset(flagUmengAdStartOffset);
					ad_holder.startAnimation(ani);

					ImageButton umeng_btn = (ImageButton) ad_holder.findViewById(R.id.umeng_btn);
					ExchangeViewManager manager = new ExchangeViewManager(this, service);
					manager.addView(7, umeng_btn, getResources().getDrawable(R.drawable.btn_umeng_ad));
				} else if (flagUmengAdStyle == 1) {
					stub.setLayoutResource(R.layout.umeng_ad_custom);
					View ad_holder = stub.inflate();

					Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_umeng_ad);
					ani.setStartOffset(flagUmengAdStartOffset);
					ad_holder.startAnimation(ani);

					ImageView iconView = (ImageView) ad_holder.findViewById(R.id.ad_img);

					imageFetcher.loadImageByUrl(promoter.icon, iconView, null);

					TextView textView = (TextView) ad_holder.findViewById(R.id.ad_title);
					textView.setText(promoter.title);

					TextView describeView = (TextView) ad_holder.findViewById(R.id.ad_desc);
					describeView.setText(promoter.ad_words);
					Button ad_download = (Button) ad_holder.findViewById(R.id.ad_download);

					// The whole card and its download button share one listener, which opens
					// promoter.url with ACTION_VIEW.
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoter.url));
							startActivity(intent);
						}
					};

					ad_holder.setOnClickListener(onClickListener);
					ad_download.setOnClickListener(onClickListener);
				}
			} else {
				stub.setLayoutResource(R.layout.umeng_ad_alternative);
				View ad_holder = stub.inflate();

				Animation ani = AnimationUtils.loadAnimation(this, R.anim.anim_umeng_ad);
				ani.setStartOffset(flagUmengAdStartOffset);
				ad_holder.startAnimation(ani);

				ImageView iconView = (ImageView) ad_holder.findViewById(R.id.umeng_ad_img);
				imageFetcher.loadImageByUrl(promoter.img, iconView, null);

				OnClickListener onClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						// URLs ending in .apk go to the system viewer so they can be downloaded;
						// every other URL opens in the internal browser titled with the ad title.
						if (promoter.url.endsWith(".apk")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoter.url));
							startActivity(intent);
						} else {
							InternalBrowserFactory.start(ArticleActivityBase.this, promoter.title, promoter.url, true);
						}
					}
				};
				ad_holder.setOnClickListener(onClickListener);
			}
		}
	}

	/**
	 * FontSizeDialog indices are 0 small, 1 normal, 2 large. The stored size script is matched to
	 * an index so the dialog preselects the current button. Each button applies its size to the
	 * web view, records a trace event and stores that index's script string in UserSettings.
	 */
	private void initFontsizeDialog() {
		FontsizeDialog.initFontSize(this);

		String articleFontSizeScript = UserSettings.getInstance(zhiyueApplication).getArticleFontSize();
		Log.d(TAG, "articleFontSizeScript = " + articleFontSizeScript);

		int selectedIndex = FontsizeDialog.matchIndex(articleFontSizeScript);
		Log.d(TAG, "selectedIndex = " + selectedIndex);

		fontsizeDialog = new FontsizeDialog.Builder(this)
				.setPositiveButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String fontSize = FontsizeDialog.getFontSize(2);
						articleView.setFontSize(TextSize.LARGER);

						ZhiyueEventTrace.setFontSize(ArticleActivityBase.this, "large");

						UserSettings.getInstance(zhiyueApplication).setArticleFontSize(fontSize);
					}
				}).setNeutralButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FontsizeDialog.getFontSize(1);
						articleView.setFontSize(TextSize.NORMAL);

						ZhiyueEventTrace.setFontSize(ArticleActivityBase.this, "normal");

						UserSettings.getInstance(getApplicationContext()).setArticleFontSize(FontsizeDialog.getFontSize(1));
					}
				}).setNegativeButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FontsizeDialog.getFontSize(0);
						articleView.setFontSize(TextSize.SMALLER);

						ZhiyueEventTrace.setFontSize(ArticleActivityBase.this, "small");

						UserSettings.getInstance(getApplicationContext()).setArticleFontSize(FontsizeDialog.getFontSize(0));
					}
				}).setMarginTop(50).setSelectedBtn(selectedIndex).create();
	}

	/**
	 * The atom argument is not read: the check and the rendering use curAtom, which onCreate has
	 * already set. Each helper constructor finds its views and hides them, and show() fills them
	 * and reveals them.
	 */
	protected boolean init(CardMetaAtom atom) {
		if (curAtom == null) {
			return false;
		}

		super.setHeaderTitle(title);

		initFontsizeDialog();

		bodyScrollView = (ScrollView) findViewById(R.id.body);

		noteView = new NoteView();
		articleView = new ArticleView();
		commentView = new CommentView();

		body = (ScrollView) findViewById(R.id.body);
		footer = new FooterView();

		// Must follow construction of all four helpers, since show() calls into each of them.
		show(curAtom, null, false);

		Article article = curAtom.getArticle();
		UserStat userStat = article.getUserStat();

		// Unread articles are reported once through ViewArticleCommiter, and only when the atom
		// carries a clip. The in-memory stat is then marked read either way.
		if (!userStat.isReaded()) {
			Clip clip = curAtom.getClip();
			if (clip != null) {
				new ViewArticleCommiter("c", clip.getId(), article.getId(), zhiyueModel).execute();
			}
		}

		userStat.setReaded(true);

		footer.setCommentCount(curAtom.getArticle().getStat().getCommentCount());
		return true;
	}

	/**
	 * Owner note block above the article. It is hidden at construction and shown only once setData
	 * gets non-empty note text.
	 */
	protected class NoteView {

		final View ownerView = findViewById(R.id.owner_field);

		final TextView ownerName = (TextView) findViewById(R.id.ownerName);
		final ImageView ownerImage = (ImageView) findViewById(R.id.ownerAvatar);
		final TextView note = (TextView) findViewById(R.id.ownerComment);

		private NoteView() {
			hide();
		}

		/**
		 * A null note or empty text leaves the block hidden. The name and avatar are each
		 * optional, so a missing one keeps whatever the view already held.
		 */
		public void setData(ArticleNote note, Bitmap ownerBitmap) {
			if (note != null && note.getNoteText() != null && note.getNoteText().length() > 0) {
				this.note.setText(note.getNoteText());

				if (note.getNoteUserName() != null) {
					ownerName.setText(note.getNoteUserName());
				}

				if (ownerBitmap != null) {
					ownerImage.setImageBitmap(ownerBitmap);
				}

				visible();
			}
		}

		public ImageView getOwnerImage() {
			return ownerImage;
		}

		public void setOwnerImage(Bitmap ownerBitmap) {
			if (ownerBitmap != null) {
				ownerImage.setImageBitmap(ownerBitmap);
			}
		}

		private void hide() {
			ownerView.setVisibility(View.GONE);
			ownerName.setVisibility(View.GONE);
			ownerImage.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
		}

		private void visible() {
			ownerView.setVisibility(View.VISIBLE);
			ownerName.setVisibility(View.VISIBLE);
			ownerImage.setVisibility(View.VISIBLE);
			note.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Header fields plus the WebView that renders the article body. It also owns the font-size
	 * script injection and the background image swapping.
	 */
	protected class ArticleView {
		final TextView articleTitle = (TextView) findViewById(R.id.article_title_field);
		final TextView articleTime = (TextView) findViewById(R.id.publish_date);
		final TextView articleSource = (TextView) findViewById(R.id.article_source);

		WebView webView = (WebView) findViewById(R.id.article_content_field);

		final Button articleLink = (Button) findViewById(R.id.article_link_btn);

		/**
		 * Cleared the first time page progress reaches 100, so the load-complete branch in
		 * onProgressChanged runs only once.
		 */
		boolean blockLoadingNetworkImage = true;

		/**
		 * After this, webView is null, and the progress and image callbacks check for null before
		 * touching it.
		 */
		public void destroy() {
			if (webView != null) {
				webView.stopLoading();
			}

			webView = null;
		}

		private void setFontSizeViaJS(WebView webView, int fontsizeIndex) {
			webView.loadUrl(FontSizeMap.getScript(fontsizeIndex));
		}

		/**
		 * Maps a TextSize to the 0..2 index shared with FontSizeMap and FontsizeDialog, for
		 * example LARGER gives 2. NORMAL and any unlisted value give 1.
		 */
		private int getFontsizeIndex(TextSize textsize) {
			int index;
			switch (textsize) {
			case LARGER:
				index = 2;
				break;
			case SMALLER:
				index = 0;
				break;
			case NORMAL:
			default:
				index = 1;
				break;
			}

			return index;
		}

		/**
		 * Runs the size script only when the requested index differs from the application's stored
		 * size. For example, stored NORMAL (1) and requested LARGER (2) inject script 2, while an
		 * equal size injects nothing.
		 */
		public void setFontSize(TextSize tz) {
			int oldIndex = getFontsizeIndex(zhiyueApplication.getArticleFontSize());
			int newIndex = getFontsizeIndex(tz);

			if (oldIndex != newIndex) {
				if (oldIndex > newIndex) {
					setFontSizeViaJS(articleView.webView, getFontsizeIndex(tz));
				} else {
					setFontSizeViaJS(articleView.webView, getFontsizeIndex(tz));
				}
			}

		}

		boolean fontSizeSeted = false;

		@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
		private ArticleView() {
			if (showLink) {
				Log.d(TAG, "need link");
				articleLink.setVisibility(View.VISIBLE);
			} else {
				Log.d(TAG, "not need link");
				articleLink.setVisibility(View.GONE);
			}

			webView.setPadding(0, 0, 0, 0);
			// An initial scale of 0 leaves the WebView's default zoom in effect.
			webView.setInitialScale(0);

			webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");

			webView.getSettings().setJavaScriptEnabled(true);

			// Before 4.2 page script could reach any method of the bridge by reflection, so only
			// later versions, which call just the annotated method, get it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Page script calls video_play.start(url) to play a video natively through
				// VideoPlayer instead of inside the page.
				webView.addJavascriptInterface(new Object() {
					@android.webkit.JavascriptInterface
					public void start(String video_url) {
						VideoPlayer videoPlayer = new VideoPlayer(video_url, ArticleActivityBase.this);
						videoPlayer.play();
					}
				}, "video_play");
			}

			webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setRenderPriority(RenderPriority.HIGH);

			webView.getSettings().setLoadsImagesAutomatically(true);

			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					super.onConsoleMessage(message, lineNumber, sourceID);
					Log.d(TAG, "webView - message : " + message);
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					Log.d(TAG, "webView - newProgress = " + newProgress);

					// Turns automatic image loading on once the page is fully loaded.
					if (newProgress >= 100 && blockLoadingNetworkImage && webView != null) {
						 if(webView.getSettings() != null) {
							 
							 // 加载完成后再开启图片自动加载选项
							 webView.getSettings().setLoadsImagesAutomatically(true);
							 blockLoadingNetworkImage = false;
						 }
					}
				}

				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
				}
			});

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					Log.d(TAG, "webView - onLoadResource - :" + url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.d(TAG, "webView - onPageFinished - :" + url);

					// 注入字体大小
					setFontSizeViaJS(view, getFontsizeIndex(zhiyueApplication.getArticleFontSize()));

					// The font script has just been injected for the stored size. An article with
					// image URLs then resets restImageUrls to all of them and starts the
					// background downloads; with no URLs, restImageUrls is left untouched.
					List<String> imageUrls = curAtom.getArticle().getContent().getImageUrls();
					if (imageUrls != null && imageUrls.size() > 0) {
						restImageUrls = new HashSet<String>(imageUrls);
						asyncLoadPageImage(imageUrls);
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Log.d(TAG, "webView - onPageStarted - :" + url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true keeps the WebView from navigating. viewImg links open the
					// image viewer at the offset parsed from the URL, but only when article images
					// are enabled; otherwise the tap is swallowed. tel: opens the dialer, file: is
					// ignored, and local: opens the rest of the URL in the internal browser. All
					// other URLs return false and load in place.
					Log.d(TAG, "webView - shouldOverrideUrlLoading - :" + url);

					if (url.startsWith("http://news.example/viewImg/") || url.startsWith("http://reader.example/viewImg/")) {
						boolean articleNeedImage = ((ZhiyueApplication) getApplication()).isArticleNeedImage(); // 是否加载图片

						if (articleNeedImage) {
							ImgViewerActivityFactory.start(ArticleActivityBase.this, curAtom.getArticle(), HtmlBuilder.getOffset(url));
						}

						return true;
					} else if (url.startsWith("tel:")) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.DIAL");
						Log.d(TAG, "call " + url);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					} else if (url.startsWith("file://")) {
						return true;
					} else if (url.startsWith("local:")) {
						// For example "local:dir/page.html" yields "dir/page.html".
						String htmlFullName = url.substring("local:".length());
						InternalBrowserFactory.start(ArticleActivityBase.this, " ", htmlFullName, false);
						return true;
					}
					return false;
				}
			});

			hide();
		}

		/**
		 * Called from onResume to retry images that onPause cancelled. The set is copied into a
		 * new list, so removals made by the completion callback touch only the set, not the list
		 * handed to the loader.
		 */
		public void loadRestImage() {
			Log.d(TAG, "loadRestImage()");
			if (restImageUrls != null && restImageUrls.size() > 0) {
				Log.d(TAG, "loadRestImage() size = " + restImageUrls.size());
				ArrayList<String> imageUrls = new ArrayList<String>(restImageUrls.size());
				imageUrls.addAll(restImageUrls);

				webView.getSettings().setLoadsImagesAutomatically(true);
				asyncLoadPageImage(imageUrls);
			}
		}

		/**
		 * Does nothing when article images are disabled in the application or the list is empty.
		 * Downloads start 100 ms later on a Handler of the calling thread. Each success removes
		 * its URL from restImageUrls, which is why failed URLs stay there for the next retry.
		 */
		private void asyncLoadPageImage(final List<String> imageUrls) {
			Log.d(TAG, "asyncLoadPageImage");
			if (zhiyueApplication.isArticleNeedImage() && imageUrls != null && imageUrls.size() > 0) {
				Log.d(TAG, "asyncLoadPageImage size = " + imageUrls.size());
				// 延迟启动异步加载
				new Handler().postDelayed(new Runnable() {
					public void run() {
						imageLoader.load(imageUrls, new ArticleImageLoader.Callback() {

							@Override
							public void finished(boolean success, String url, File localFile) {
								if (success) {
									if (webView != null) {
										webView.getSettings().setLoadsImagesAutomatically(true);
										restImageUrls.remove(url);
										String localImageUrl = "file://" + localFile.getAbsolutePath();
										String md5 = MD5String.getMD5(localImageUrl);
										webView.loadUrl(HtmlBuilder.buildchangeImageSrcScript(md5, localImageUrl));
									}
								}
							}
						});
					}
				}, 100);
			} else {
				Log.d(TAG, "asyncLoadPageImage = " + imageUrls);
			}
		}

		private void loadArticle(String data) {
			// The base URL from the transform lets relative image paths in the generated HTML
			// resolve.
			webView.loadDataWithBaseURL(articleContentTransform.imageUrlBase(), data, "text/html", "UTF-8", null);
		}

		/**
		 * A null meta or content returns early and leaves the view hidden. RAW types are first
		 * converted to HTML, which also fills the content's image URL list. TRANSFORMED_HTML is
		 * loaded as it is. Any other type is rebuilt by transformFromHtml and loaded with a fixed
		 * base.
		 */
		public void setData(ArticleMeta articleMeta, ArticleContent articleContent, ArticleStat stat) {
			if (articleMeta == null || articleContent == null) {
				return;
			}

			this.articleTime.setText(DateUtils.friendDate(articleMeta.getArticleTime()));
			this.articleTitle.setText(articleMeta.getTitle());
			this.articleSource.setText(articleMeta.getSourceName());

			Type type = articleContent.getType();
			Log.d(TAG, "type: " + type);
			switch (type) {
			case RAW_WITH_IMAGE:
			case RAW_WITH_NOIMAGE:
				tranformToHtml(articleContent);
				loadArticle(articleContent.getHtmlContent());
				break;
			case TRANSFORMED_HTML:
				loadArticle(articleContent.getHtmlContent());
				break;
			default:
				transformFromHtml(articleContent);

				webView.loadDataWithBaseURL("http://news.example", articleContent.getHtmlContent(), "text/html", "UTF-8", null);
				break;
			}

			visible();
		}

		/**
		 * Caps images at half the screen width, so a 720 px wide display gives 360. The transform
		 * fills imageUrls, which is stored on the content so onPageFinished can find it; the
		 * content's HTML is replaced in place.
		 */
		public void tranformToHtml(ArticleContent original) {
			ArrayList<String> imageUrls = new ArrayList<String>(original.getImages().size());
			ZhiyueApplication zhiyueApplication = (ZhiyueApplication) getApplication();
			int maxImageWidth = zhiyueApplication.getDisplayMetrics().widthPixels / 2;
			String newHtml = articleContentTransform.transform(original, imageUrls, maxImageWidth);
			Log.d(TAG, "tranformToHtml:" + newHtml);
			original.setImageUrls(imageUrls);
			original.setHtmlContent(newHtml);
		}
		
		/**
		 * Keeps an existing non-empty image URL list. Otherwise it derives remote URLs from the
		 * image metadata, then regenerates the HTML from the content.
		 */
		public void transformFromHtml(ArticleContent original) {
			List<String> imageUrls = original.getImageUrls();

			if (imageUrls == null || imageUrls.size() == 0) {
				List<String> remoteImageUrls = ArticleImageUrlBuilder.getRemoteImageUrls(original.getImages());
				Log.d("articleContent", "remoteImageUrls.size = " + remoteImageUrls.size());
				original.setImageUrls(remoteImageUrls);
			}

			original.setHtmlContent(articleContentTransform.transformHtml(original));
		}

		private void hide() {
			articleLink.setVisibility(View.GONE);

			webView.setVisibility(View.GONE);

			articleTime.setVisibility(View.GONE);
			articleTitle.setVisibility(View.GONE);
			articleSource.setVisibility(View.GONE);
		}

		private void visible() {
			// The link button follows showLink again, since hide() forced it off.
			if (showLink) {
				articleLink.setVisibility(View.VISIBLE);
			} else {
				articleLink.setVisibility(View.GONE);
			}

			webView.setVisibility(View.VISIBLE);

			articleTime.setVisibility(View.VISIBLE);
			articleTitle.setVisibility(View.VISIBLE);
			articleSource.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Comment preview block. Taps on an item and on the view-more control both open the comment
	 * activity. It stays hidden until setData.
	 */
	protected class CommentView {
		final CommentItemViewFactoryBase itemViewFactoryBase;

		final TribleCommentsView tribleCommentsView;

		private CommentView() {
			final View rootView = findViewById(R.id.comment);
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					startCommentActivity();
				}
			};

			itemViewFactoryBase = new ArticleCommentItemViewFactory(ArticleActivityBase.this, zhiyueModel, imageFetcher, players, inflater);
			tribleCommentsView = new TribleCommentsView(itemViewFactoryBase, rootView, onClickListener);
			tribleCommentsView.setViewMoreOnClickListener(onClickListener);

			hide();
		}

		public void setData(List<ArticleComment> comment, boolean reDawList) {
			// Both the count and the list come from curAtom's article, not from the arguments, so
			// curAtom must be set first; show() does this.
			tribleCommentsView.setComments(curAtom.getArticle().getStat().getCommentCount(), curAtom.getArticle().getComment());
		}

		private void hide() {
			tribleCommentsView.hide();
		}
	}

	/**
	 * Bottom bar with back, like, share and comment buttons. Like and share are hidden when the
	 * intent says they are not needed.
	 */
	protected class FooterView {
		final View footer = findViewById(R.id.footer);

		/**
		 * Buttons are looked up inside the footer layout, while commentCount is looked up across
		 * the whole window.
		 */
		final ImageButton arrowleftButton = (ImageButton) footer.findViewById(R.id.btn_footer_0);

		final ImageButton likeButton = (ImageButton) footer.findViewById(R.id.btn_footer_1);
		final TextView likeCount = (TextView) footer.findViewById(R.id.like_num);

		final ImageButton shareButton = (ImageButton) footer.findViewById(R.id.btn_footer_2);
		final ImageButton commentButton = (ImageButton) footer.findViewById(R.id.btn_footer_3);
		final TextView commentCount = (TextView) findViewById(R.id.comment_num);

		private FooterView() {
			if (needLikeAndShare) {
				likeButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
			} else {
				likeButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
			}
		}

		/**
		 * A zero or negative count shows placeholder text instead of a number.
		 */
		public void setCommentCount(int count) {
			if (count > 0) {
				commentCount.setText(count + "");
			} else {
				commentCount.setText("暂无评论");
			}
		}

		/**
		 * A zero like count shows an empty label rather than "0".
		 */
		public void setLikeCount(int count) {
			if (count > 0) {
				likeCount.setText(count + "");
			} else {
				likeCount.setText("");
			}
		}

		public void setLiked() {
			setImageButtonSrc(likeButton, R.drawable.ico_article_liked);
		}

		public void reset() {
			setImageButtonSrc(likeButton, R.drawable.ico_article_like);
		}
	}

	public void btnActionHeaderRight0(View view) {
		fontsizeDialog.show();
	}

	/**
	 * Footer buttons 0 to 3 map to back, like, share and comment, matching FooterView's button
	 * ids.
	 */
	public void btnActionFooter0(View view) {
		finish();
	}

	public void btnActionFooter1(View view) {
		onLike();
	}

	public void btnActionFooter2(View view) {
		onShare();
	}

	public void btnActionFooter3(View view) {
		startCommentActivity();
	}

	public void btnActionHeaderLeft(View view) {
		finish();
	}

	/**
	 * Opens the article's source URL in the internal browser, titled with the atom's article
	 * title.
	 */
	public void btnActionOpenLink(View view) {
		InternalBrowserFactory.start(ArticleActivityBase.this, curAtom.getArticleTitle(), curAtom.getArticle().getUrl(), false, true, null);
	}

	/**
	 * Toggle on the user's liked value, where -1 is disliked, 0 is neutral and 1 is liked. From -1
	 * or 0 it submits 1, from 1 it submits 0. Any other value submits nothing, though modifyLiked
	 * is still set.
	 */
	private void like() {
		modifyLiked = true;
		Article article = curAtom.getArticle();
		UserStat userStat = article.getUserStat();

		int liked = userStat.getLiked();
		switch (liked) {
		case -1:
		case 0:
			new LikeCommiter(article, 1).execute();
			break;
		case 1:
			new LikeCommiter(article, 0).execute();
			break;
		}
	}

	/**
	 * Checks the SNS binding, reading local data first. If bound, it likes at once; if not, it
	 * opens the binding screen with the like flag, and onActivityResult calls like() after a
	 * successful bind.
	 */
	private void onLike() {
		VenderLoader.CheckCallbak callbak = new VenderLoader.CheckCallbak() {

			@Override
			public void onBinded(Object data) {
				like();
			}

			@Override
			public void onNotBinded(Object data) {
				startSnsBindActivity(BIND_SNS_FOR_LIKE_FLAG);
			}
		};
		VenderLoader.check(zhiyueModel, ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, 1, callbak, null);
	}

	/**
	 * From 0 or 1 it submits -1, and from -1 it resets to 0; any other liked value submits
	 * nothing.
	 */
	private void dislike() {
		modifyLiked = true;
		Article article = curAtom.getArticle();
		UserStat userStat = article.getUserStat();
		ArticleStat stat = article.getStat();

		int liked = userStat.getLiked();
		switch (liked) {
		case 0:
		case 1:
			new LikeCommiter(article, -1).execute();
			break;
		case -1:
			new LikeCommiter(article, 0).execute();
			break;
		}
	}

	private void onDislike() {
		VenderLoader.CheckCallbak callbak = new VenderLoader.CheckCallbak() {

			@Override
			public void onBinded(Object data) {
				dislike();
			}

			@Override
			public void onNotBinded(Object data) {
				startSnsBindActivity(BIND_SNS_FOR_DISLIKE_FLAG);
			}
		};
		VenderLoader.check(zhiyueModel, ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST, 1, callbak, null);
	}

	/**
	 * Picks a cached local file for the article's lead image. It first uses the file name of the
	 * sized image URL; if that file is not on disk, it uses the file name of the full-size URL,
	 * without checking that this one exists. With no image info the file name stays null.
	 */
	public void onShare() {
		Article article = curAtom.getArticle();
		ZhiyueApplication application = (ZhiyueApplication) getApplication();
		application.getSystemManager().getDisplayMetrics();
		ImageInfo imageInfo = article.getImageInfo(article.getImageId());

		String imageFileName = null;

		if (imageInfo != null) {
			String imageUrl = articleContentTransform.getImageUrl(article.getImageId(), imageInfo);

			ArticleContentTransform act = application.getArticleContentTransform();
			imageFileName = act.getLocalImageFileName(imageUrl);
			if (!new File(imageFileName).exists()) // HTML pages fetch their images at full size
				imageFileName = act.getLocalImageFileName(ZhiyueUrl.genImageUrl(article.getImageId(), null));
		}

		ShareInfo shareInfo = new ShareInfo(article.getShareText(), article.getTitle(), article.getId(),
				article.getShareText(), article.getImageId(), article.getUrl(), null, imageFileName);

		ShareAction shareAction = new ShareAction(this, shareInfo, imageFetcher, zhiyueModel);
		// After a bind from this path, onActivityResult opens ShareActivity directly rather than
		// showing this dialog again.
		shareAction.setWeiboNotBindOnShareCallback(new ShareAction.WeiboNotBindOnShareCallback() {

			@Override
			public void onNotBind(ShareInfo shareInfo) {
				startSnsBindActivity(BIND_SNS_FOR_SHARE_FLAG);
			}
		});
		shareAction.getDialog().show();
	}

	/**
	 * The request code both routes the later result and picks the toast that is shown right away,
	 * while the binding screen opens.
	 */
	private void startSnsBindActivity(int bindFlag) {
		Intent intent = new Intent(this, SettingSNSConnectionActivity.class);
		startActivityForResult(intent, bindFlag);

		switch (bindFlag) {
		case BIND_SNS_FOR_LIKE_FLAG:
			Toast.makeText(this, "必须先绑定微博才能喜欢", Toast.LENGTH_SHORT).show();
			break;
		case BIND_SNS_FOR_SHARE_FLAG:
			Toast.makeText(this, "必须先绑定微博才能分享", Toast.LENGTH_SHORT).show();
			break;
		case BIND_SNS_FOR_DISLIKE_FLAG:
			Toast.makeText(this, "必须先绑定微博才能取消喜欢", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void startShareActivity() {
		Article article = curAtom.getArticle();
		ShareActivity.start(this, article.getId(), article.getShareText(), article.getImageId());
	}

	/**
	 * Only a HAS_BINDED result resumes the pending action; any other result code drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case BIND_SNS_FOR_LIKE_FLAG:
			switch (resultCode) {
			case SettingSNSConnectionActivity.HAS_BINDED:
				like();
				break;
			}
			break;
		case BIND_SNS_FOR_SHARE_FLAG:
			switch (resultCode) {
			case SettingSNSConnectionActivity.HAS_BINDED:
				startShareActivity();
				break;
			}
			break;
		case BIND_SNS_FOR_DISLIKE_FLAG:
			switch (resultCode) {
			case SettingSNSConnectionActivity.HAS_BINDED:
				dislike();
				break;
			}
			break;
		default:
			break;
		}
	}

	private void startCommentActivity() {
		CommentActivityFactory.start(ArticleActivityBase.this, curAtom.getArticle().getComment(), curAtom
				.getArticle().getUserStat(), curAtom.getArticle().getId(), curAtom.getArticle().getStat());
	}

	/**
	 * Re-enables the fetcher that onPause told to exit early. articleView is null when init
	 * returned false.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		imageFetcher.setExitTasksEarly(false);

		if (articleView != null) {
			articleView.loadRestImage();
		}
	}

	@Override
	protected void onPause() {
		// Cancelled image URLs stay in restImageUrls, so onResume can retry them.
		super.onPause();

		Log.d(TAG, "onPause(), cancel all image load task");
		imageLoader.cancelAll();
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();

		players.recycle();
	}

	/**
	 * The result must be set before super.finish() for the caller to receive it.
	 */
	@Override
	public void finish() {
		Log.d(TAG, "finish()");

		if (modifyLiked) {
			setResult(MODIFY_LIKED);
		}

		if (articleView != null) {
			articleView.destroy();
		}

		super.finish();
	}

	/**
	 * Replaces curAtom and re-renders every part. A null atom only shows a failure toast. A liked
	 * value of 1 shows the liked icon, -1 leaves the icon unchanged, and any other value resets
	 * it.
	 */
	protected void show(CardMetaAtom cma, Bitmap ownerBitmap, boolean reDawList) {
		curAtom = cma;
		if (curAtom != null) {
			noteView.setData(cma.getNote(), ownerBitmap);

			Article article = cma.getArticle();
			ArticleStat stat = article.getStat();
			articleView.setData(article, article.getContent(), stat);
			commentView.setData(article.getComment(), reDawList);

			UserStat userStat = article.getUserStat();
			if (userStat.getLiked() == 1) {
				footer.setLiked();
			} else if (userStat.getLiked() != -1) {
				footer.reset();
			}
			footer.setLikeCount(stat.getLikeCount());
		} else {
			Toast.makeText(this, "加载文章数据失败", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Submits the target state (-1 dislike, 0 reset, 1 like) off the main thread. The result is
	 * the model's status, where 0 counts as success. Parse failures return -2, HTTP failures
	 * return -1, and a target outside the three values returns -3.
	 */
	private class LikeCommiter extends AsyncTask<Void, Void, Integer> {
		final Article article;
		final int like;

		public LikeCommiter(Article article, int like) {
			this.article = article;
			this.like = like;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				switch (like) {
				case -1:
					return zhiyueModel.dislikeArticle(article);
				case 0:
					return zhiyueModel.resetArticle(article);
				case 1:
					// A like also passes the application's auto-share setting to the model.
					ZhiyueApplication application = (ZhiyueApplication) getApplicationContext();
					return zhiyueModel.likeArticle(article, application.autoShare());
				}
			} catch (DataParserException e) {
				e.printStackTrace();
				return -2;
			} catch (HttpException e) {
				e.printStackTrace();
				return -1;
			}

			return -3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result != 0) {
				ZhiyueEventTrace.commitLikeFailed(ArticleActivityBase.this);
			}

			switch (result) {
			case 0:
				switch (like) {
				case 1:
					footer.setLiked();
					
					ArticleStat stat = curAtom.getArticle().getStat();
					footer.setLikeCount(stat.getLikeCount());
					break;
				case 0:
					footer.reset();
					
					stat = curAtom.getArticle().getStat();
					footer.setLikeCount(stat.getLikeCount());
					break;
				}
				break;
			case -1:
				Toast.makeText(ArticleActivityBase.this, "网络不给力，提交失败", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(ArticleActivityBase.this, "数据错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ArticleActivityBase.this, "未知错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}
}
