/*
 * Gives the app one entry point to the content server and keeps local copies of what startup
 * returns. Most methods pass straight through to ZhiyueService. appStartup, login and logout also
 * run keepStartup, which updates the VIP expiry and writes build params, css, user, feed, columns
 * and contributions to their stores. getAppClips, getUserMe and getUserFeeds supply queryLocal,
 * queryRemote and store to ContentProviderTemplateMethod, whose excute(type) decides which of them
 * to use. Those local reads use the same keys that keepStartup writes, so data stored at startup
 * is what they find.
 */
package com.dormevio.zhiyue.android.api;

import com.dormevio.zhiyue.android.api.io.disk.ContentStorage;
import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.AppVersion;
import com.dormevio.zhiyue.android.api.model.meta.BuildParam;
import com.dormevio.zhiyue.android.api.model.meta.ClipItemPage;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;
import com.dormevio.zhiyue.android.api.model.meta.CoverBvo;
import com.dormevio.zhiyue.android.api.model.meta.LikeResult;
import com.dormevio.zhiyue.android.api.model.meta.VoCss;
import com.dormevio.zhiyue.android.api.model.meta.VoSearchResult;
import com.dormevio.zhiyue.android.api.model.meta.VoUserFeeds;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.api.provider.BuildParamProvider;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.api.provider.ContribProvider;
import com.dormevio.zhiyue.android.api.provider.ContribProvider.ContribType;
import com.dormevio.zhiyue.android.api.provider.CssProvider;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.DraftType;
import com.dormevio.zhiyue.android.model.meta.draft.PostDraft;
import com.dormevio.zhiyue.android.model.meta.push.PushVO;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

/**
 * The app's access to the content server and to the local copies of what it served. Startup and
 * login results are kept locally (build params, css, user, feed, columns, contributions), so that
 * LOCAL_FIRST queries can be answered without the server. The VIP expiry comes from the last
 * startup, login or logout.
 */
public class ZhiyueApi {

	static final String TAG = "ZhiyueApi";

	/**
	 * These are file keys in contentStorage. keepStartup and the providers below must use the same
	 * key, or a local read will not find what startup stored.
	 */
	static final String KEY_USER = "user";
	static final String KEY_FEED = "feed";
	static final String KEY_COLUMNS = "columns";

	final SystemManagers systemManagers;
	final ZhiyueService zhiyueService;
	/**
	 * contentStorage lives under the cache directory, so clearing the cache drops the server
	 * copies. draftStorage lives under the files directory. contribProvider is handed the same
	 * contentStorage, so its keys share one directory with these.
	 */
	final ContentStorage contentStorage;
	final ContentStorage draftStorage;
	final BuildParamProvider buildParamProvider;
	final CssProvider cssProvider;
	final ContribProvider contribProvider;

	/**
	 * Set by the constructor and by setIsVip. A login whose answer has auth 0 sets it to true, and
	 * logout always sets it to false.
	 */
	boolean isVip;
	/** Milliseconds; -1 until the server has told it. */
	long vipExpTime = -1;

	public ZhiyueApi(String app, String device, boolean isVip, final SystemManagers systemManagers) {
		this.isVip = isVip;
		this.systemManagers = systemManagers;
		this.zhiyueService = new ZhiyueService(app, device);
		this.contentStorage = new ContentStorage(dirConfig(new File(systemManagers.getAppCacheDir(), "content")));
		this.draftStorage = new ContentStorage(dirConfig(new File(systemManagers.getAppFilesDir(), "draft")));
		this.buildParamProvider = new BuildParamProvider(systemManagers.getContext(), zhiyueService);
		this.cssProvider = new CssProvider(systemManagers, zhiyueService);
		this.contribProvider = new ContribProvider(systemManagers, zhiyueService, contentStorage);
	}

	/** A directory that is made again whenever it is missing (e.g. after the cache is cleared). */
	private static StorageConfig dirConfig(final File dir) {
		// getRootDir checks for the directory on every call, not once. ContentStorage asks for it
		// on each read and write, so a directory deleted in between is made again before use.
		// getMaxItems returns 0, which StorageConfig treats as no limit.
		return new StorageConfig() {
			public File getRootDir() {
				if (!dir.exists())
					dir.mkdirs();
				return dir;
			}

			public int getMaxItems() {
				return 0;
			}
		};
	}

	public void setIsVip(boolean isVip) {
		this.isVip = isVip;
	}

	/** True when this is a VIP whose expiry, as the server last gave it, has passed. */
	public boolean isVipExpired() {
		// A vipExpTime of -1 means no expiry is known, so the result is false. For example, isVip
		// true with vipExpTime 1000 and a current time of 2000 gives true. With isVip false the
		// result is always false.
		return isVip && vipExpTime >= 0 && vipExpTime < System.currentTimeMillis();
	}

	public AppStartup appStartup(String args) throws HttpException, DataParserException {
		// The answer is stored by keepStartup before it is returned to the caller. A storage
		// failure is only logged, so the caller still gets the answer.
		AppStartup appStartup = zhiyueService.appStartup(args);
		keepStartup(appStartup);
		return appStartup;
	}

	/** A login with auth 0 makes this a VIP. */
	public AppStartup login(String username, String password, String args) throws HttpException,
			DataParserException {
		AppStartup appStartup = zhiyueService.login(username, password, args);
		// This check and keepStartup's expiry check use the same auth-0 condition, so the VIP flag
		// and vipExpTime change together.
		if (appStartup != null && appStartup.getAuth() == 0)
			isVip = true;
		keepStartup(appStartup);
		return appStartup;
	}

	public AppStartup logout(String args) throws HttpException, DataParserException {
		AppStartup appStartup = zhiyueService.logout(args);
		// isVip is cleared even when the server answers null. vipExpTime keeps its old value
		// unless the answer has auth 0, but isVipExpired reads false anyway while isVip is false.
		isVip = false;
		keepStartup(appStartup);
		return appStartup;
	}

	/** Takes the VIP expiry and stores the parts that have a local copy. */
	private void keepStartup(AppStartup appStartup) {
		if (appStartup == null)
			return;
		// Only an auth-0 answer supplies the expiry; any other answer leaves vipExpTime as it was.
		if (appStartup.getAuth() == 0)
			vipExpTime = appStartup.getVipExpTime();
		// The stores run in this order, and the first exception skips the rest. For example, a
		// failed user write leaves feed, columns and contributions unwritten, and the failure is
		// only logged.
		try {
			buildParamProvider.store(appStartup.getBuildParam());
			if (appStartup.getCss() != null)
				cssProvider.storeCss(appStartup.getCss().getArticle());
			if (appStartup.getUser() != null)
				storeJson(KEY_USER, appStartup.getUser());
			if (appStartup.getFeed() != null)
				storeJson(KEY_FEED, appStartup.getFeed());
			if (appStartup.getColumns() != null)
				storeJson(KEY_COLUMNS, appStartup.getColumns());
			if (appStartup.getContrib() != null)
				contribProvider.store(ContribType.ALL, appStartup.getContrib());
		} catch (JsonFormaterException e) {
			Log.e(TAG, "store startup failed", e);
		} catch (IOException e) {
			Log.e(TAG, "store startup failed", e);
		}
	}

	/** The build params stored by the last startup; null when none was stored. */
	public BuildParam buildParam() throws DataParserException {
		return buildParamProvider.load();
	}

	public AppVersion appVerion() throws HttpException, DataParserException {
		return zhiyueService.getAppVersion();
	}

	public VoCss getCss() throws HttpException, DataParserException {
		return zhiyueService.getCss();
	}

	public String getCssFileName() {
		return cssProvider.getCssFileName();
	}

	public File getCssFile() throws IOException {
		return cssProvider.queryCssFile();
	}

	public CoverBvo getCover() throws HttpException, DataParserException {
		return zhiyueService.getCover();
	}

	public List<ClipMeta> getAppClips(ExcuteType type) throws HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// Columns are stored as a JSON array, so this provider is written out here. StoredProvider
		// reads a single object with getValueEx and cannot be used.
		return new ContentProviderTemplateMethod<List<ClipMeta>>(systemManagers) {
			protected List<ClipMeta> queryLocal() throws DataParserException, IOException {
				String content = contentStorage.content(KEY_COLUMNS);
				// When no columns file exists the result is null rather than an exception.
				return content == null ? null : JsonParser.getArrayEx(content, ClipMeta.class);
			}

			protected List<ClipMeta> queryRemote() throws HttpException, DataParserException {
				return zhiyueService.getAppClips();
			}

			protected void store(List<ClipMeta> content) throws IOException {
				storeJson(KEY_COLUMNS, content);
			}
		}.excute(type);
	}

	public VoUserMe getUserMe(ExcuteType type) throws HttpException, DataParserException, NetworkUnusableException,
			IOException {
		// Reads and writes under KEY_USER, the same file that keepStartup fills from the startup
		// answer.
		return new StoredProvider<VoUserMe>(KEY_USER, VoUserMe.class) {
			protected VoUserMe queryRemote() throws HttpException, DataParserException {
				return zhiyueService.getUserMe();
			}
		}.excute(type);
	}

	/** next null asks for the first page, the one kept locally. */
	public VoUserFeeds getUserFeeds(final String next, ExcuteType type) throws HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// The key does not include next, so queryLocal returns the single page stored under
		// KEY_FEED whatever next is passed.
		return new StoredProvider<VoUserFeeds>(KEY_FEED, VoUserFeeds.class) {
			protected VoUserFeeds queryRemote() throws HttpException, DataParserException {
				return zhiyueService.getUserFeeds(next);
			}
		}.excute(type);
	}

	public ClipItemPage getClip(String clipId, String next, boolean content) throws HttpException,
			DataParserException {
		return zhiyueService.getClip(clipId, next, content);
	}

	public ClipItemPage getUserLiked(String next) throws HttpException, DataParserException {
		return zhiyueService.getUserLiked(next);
	}

	public List<CommentBvo> getArticleComment(String articleId, String lastId) throws HttpException,
			DataParserException {
		return zhiyueService.getArticleComment(articleId, lastId);
	}

	public ContribWithUserBvo getContribListWithContent(ExcuteType ioType, String next, String size,
			ContribType type, String popularVersion) throws HttpException, DataParserException,
			NetworkUnusableException, IOException {
		// contribProvider does its own local-or-remote choice and paging, using the shared
		// contentStorage.
		return contribProvider.query(ioType, next, size, type, popularVersion);
	}

	public ActionMessage postContribute(String text, String imageId, String location, String targets)
			throws HttpException, DataParserException {
		return zhiyueService.postContribute(text, imageId, location, targets);
	}

	public ActionMessage commentArticle(String articleId, String text, boolean share) throws HttpException,
			DataParserException {
		return zhiyueService.commentArticle(articleId, text, share);
	}

	public LikeResult likeArticle(String articleId, boolean share) throws HttpException, DataParserException {
		return zhiyueService.likeArticle(articleId, share);
	}

	public LikeResult dislikeArticle(String articleId) throws HttpException, DataParserException {
		return zhiyueService.dislikeArticle(articleId);
	}

	public LikeResult resetArticle(String articleId) throws HttpException, DataParserException {
		return zhiyueService.resetArticle(articleId);
	}

	public boolean viewArticle(String type, String source, String articleId) throws HttpException,
			DataParserException {
		// succeeded reduces the server's answer to a flag, as unbind and feedback also do.
		return succeeded(zhiyueService.viewArticle(type, source, articleId));
	}

	public ActionMessage shareArticle(String articleId, String target, String text, String imageId)
			throws HttpException, DataParserException {
		return zhiyueService.shareArticle(articleId, target, text, imageId);
	}

	public ActionMessage shareApp(String text, String targets) throws HttpException, DataParserException {
		return zhiyueService.shareApp(text, targets);
	}

	public boolean unbind(String vendor) throws HttpException, DataParserException {
		return succeeded(zhiyueService.unbind(vendor));
	}

	public boolean feedback(String content) throws HttpException, DataParserException {
		return succeeded(zhiyueService.feedback(content));
	}

	public List<PushVO> getPush() throws HttpException, DataParserException {
		return zhiyueService.getPush();
	}

	public String getArticleDetailJSONFromId(String articleId) throws HttpException, DataParserException {
		// This is the raw JSON text. Unlike the other reads, no model object is built here.
		return zhiyueService.getArticleDetail(articleId);
	}

	public VoSearchResult searchMoreArticles(String keyword, String offset) throws HttpException,
			DataParserException {
		return zhiyueService.search(keyword, offset);
	}

	/** The answer's message is the new image's id. */
	public ActionMessage uploadImage(String filename, int degrees) throws HttpException, DataParserException {
		return zhiyueService.uploadImage(new File(filename), degrees);
	}

	/** Posts the audio as a comment of the article; null when the server answers none. */
	public ArticleComment uploadAudio(String filename, String type, String lenSecond, String articleId)
			throws HttpException, DataParserException {
		CommentBvo comment = zhiyueService.uploadAudio(new File(filename), type, lenSecond, articleId);
		return comment == null ? null : ArticleBuilder.transform(comment);
	}

	/** The audio's file, <cache>/audio/<audioId>, downloaded when not there yet. */
	public File getAudio(String audioId) throws HttpException {
		File dir = new File(systemManagers.getAppCacheDir(), "audio");
		File file = new File(dir, audioId);
		// An existing but empty file counts as missing, so it is downloaded again.
		if (file.exists() && file.length() > 0)
			return file;
		dir.mkdirs();
		// The download goes into "<audioId>.part" and is renamed only after the stream is closed.
		// A file named audioId is therefore never a half-written download.
		File part = new File(dir, audioId + ".part");
		OutputStream out = null;
		try {
			out = new FileOutputStream(part);
			zhiyueService.getAudio(audioId, out);
			// The stream is closed before the rename so that all bytes are written out. The close
			// in finally covers the paths that fail before this line.
			out.close();
			if (!part.renameTo(file))
				throw new IOException("rename failed: " + file);
			return file;
		} catch (IOException e) {
			// Disk errors, including a failed rename, reach the caller as HttpException, the only
			// checked exception this method declares.
			throw new HttpException("store audio " + audioId + " failed", e);
		} finally {
			IOUtils.closeQuietly(out);
			// After a successful rename no file by this name remains, so the delete only removes a
			// partial download left by a failure.
			part.delete();
		}
	}

	/** Writes what the address answers into output; true once it is all written. */
	public boolean getStream(String url, OutputStream output) throws HttpException {
		// Any failure is thrown from the service call, so this method returns true or throws and
		// never returns false.
		zhiyueService.getStream(url, output);
		return true;
	}

	/** The drafts stored for the type, empty when none are. */
	public List<Draft> getDraftHistory(DraftType type) throws IOException {
		// The drafts of each type are one JSON array, stored under the type's enum name in
		// draftStorage.
		String content = draftStorage.content(type.name());
		List<Draft> drafts = new ArrayList<Draft>();
		if (content == null)
			return drafts;
		try {
			// POST is the only kind of draft.
			drafts.addAll(JsonParser.getArrayEx(content, PostDraft.class));
		} catch (DataParserException e) {
			// Unparseable stored text becomes an IOException, so callers handle format failures
			// and disk failures the same way.
			throw new IOException(e);
		}
		return drafts;
	}

	public void storeDraft(List<Draft> drafts, DraftType type) throws IOException {
		try {
			// The whole list is written as one JSON text under the type's name, the form that
			// getDraftHistory reads back.
			draftStorage.store(type.name(), JsonWriter.writeValue(drafts));
		} catch (JsonFormaterException e) {
			throw new IOException(e);
		}
	}

	private void storeJson(String key, Object content) throws IOException {
		try {
			// A formatting failure is turned into an IOException so that the provider store
			// methods, which declare only IOException, can call this.
			contentStorage.store(key, JsonWriter.writeValue(content));
		} catch (JsonFormaterException e) {
			throw new IOException(e);
		}
	}

	private static boolean succeeded(ActionMessage message) {
		// For example, code 0 gives true; code 3 or a null answer gives false, so a caller cannot
		// tell a refusal from no answer.
		return message != null && message.getCode() == 0;
	}

	/** Content whose local copy is its JSON text under one key. */
	private abstract class StoredProvider<T> extends ContentProviderTemplateMethod<T> {
		final String key;
		final Class<T> valueType;

		StoredProvider(String key, Class<T> valueType) {
			super(systemManagers);
			this.key = key;
			this.valueType = valueType;
		}

		protected T queryLocal() throws DataParserException, IOException {
			String content = contentStorage.content(key);
			// getValueEx reads one object, so array content needs its own provider, as getAppClips
			// has.
			return content == null ? null : JsonParser.getValueEx(content, valueType);
		}

		protected void store(T content) throws IOException {
			storeJson(key, content);
		}
	}
}
