/*
 * Wraps one ZhiyueApi client and a set of managers that all share it, so callers reach the service
 * through one object. Login, logout and startup responses pass through preProcessAppStartup, which
 * seeds the managers' caches (app columns, user, vendors, feed, contributions) and caches the
 * version and build parameters on this object. Like, dislike and reset calls first ask the server,
 * and only on code 0 update the article's local liked state and the liked list. Most other methods
 * forward straight to the api or a manager, and the draft methods turn IOException into an empty
 * list or a log entry.
 */
package com.dormevio.zhiyue.android.model;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.AppVersion;
import com.dormevio.zhiyue.android.api.model.meta.BuildParam;
import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;
import com.dormevio.zhiyue.android.api.model.meta.LikeResult;
import com.dormevio.zhiyue.android.api.model.meta.VoCss;
import com.dormevio.zhiyue.android.api.model.meta.VoSearchResult;
import com.dormevio.zhiyue.android.api.model.meta.VoUserFeeds;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.api.model.meta.VoVendor;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.api.provider.ContribProvider;
import com.dormevio.zhiyue.android.model.exception.GetAppClipsFailedException;
import com.dormevio.zhiyue.android.model.manager.AppClipManager;
import com.dormevio.zhiyue.android.model.manager.ArticleManager;
import com.dormevio.zhiyue.android.model.manager.ClipManager;
import com.dormevio.zhiyue.android.model.manager.ContribManagers;
import com.dormevio.zhiyue.android.model.manager.CoverManager;
import com.dormevio.zhiyue.android.model.manager.MyLikedManager;
import com.dormevio.zhiyue.android.model.manager.UserFeedManager;
import com.dormevio.zhiyue.android.model.manager.UserManager;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMetaList;
import com.dormevio.zhiyue.android.model.meta.contrib.ContribList;
import com.dormevio.zhiyue.android.model.meta.draft.Draft;
import com.dormevio.zhiyue.android.model.meta.draft.DraftType;
import com.dormevio.zhiyue.android.model.meta.push.PushVO;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.LocationDetecter;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

/**
 * 智阅模型。包含了智阅服务提供的各个模型的管理及对应操作。
 * 
 */
public class ZhiyueModel {
	final static String TAG = "ZhiyueModel";

	/**
	 * Single client passed to every manager built in the constructor, so setIsVip on it affects
	 * all of them.
	 */
	final ZhiyueApi api;

	final ArticleManager articleManager;
	final CoverManager coverManager;
	final ClipManager clipManager;
	final UserFeedManager userFeedManager;
	final MyLikedManager myLikedManager;
	final AppClipManager appClipManager;
	final UserManager userManager;
	final ContribManagers contribManagers;
	final LocationDetecter locationDetector;
	/**
	 * Passed by value to the clip, feed, liked and contribution managers and to each ContribList
	 * built here; no setter exists, and it stays as given at construction.
	 */
	int maxWidth;
	/**
	 * Cached from the last startup response, or fetched lazily by buildParam().
	 */
	BuildParam buildParam;
	AppVersion appVersion;
	/**
	 * Filled only by the deprecated queryContribList; startup contributions go to contribManagers
	 * instead.
	 */
	ContribList contribList;
	public int getMaxWidth() {
		return maxWidth;
	}


	public ZhiyueModel(String app, String device, boolean isVip,SystemManagers systemManagers,
			ArticleAbstractTransform articleAbstractTransform,
			HtmlParserImpl htmlParserImpl, int maxWidth) {
			// The api must exist first because every manager below takes it.
			api = new  ZhiyueApi(app, device,isVip, systemManagers);
			articleManager = new ArticleManager(api);

			this.maxWidth = maxWidth;
			// Built after articleManager and before the feed and liked managers, since those take
			// both as arguments.
			clipManager = new ClipManager(api, articleManager,
					articleAbstractTransform, htmlParserImpl, maxWidth);
			coverManager = new CoverManager(api);
			userFeedManager = new UserFeedManager(api, clipManager, articleManager, articleAbstractTransform, htmlParserImpl, maxWidth);
			myLikedManager = new MyLikedManager(api, clipManager, articleManager, articleAbstractTransform, htmlParserImpl, maxWidth);
			appClipManager = new AppClipManager(api);
			userManager = new UserManager(api);
			contribManagers = new ContribManagers(api, maxWidth);
			// Its detect() result is attached to each contribution in postContribute.
			locationDetector = new LocationDetecter(
					systemManagers.getLocationManager());
			appVersion = null;
			contribList = null;

	}

	public void setIsVip(boolean isVip){
		api.setIsVip(isVip);
	}
	public boolean isVipExpired(){
		return api.isVipExpired();
	}
	
	public AppStartup login(String username, String psw,String pArg)
			throws HttpException, DataParserException {
		AppStartup appStartup = api.login(username, psw,pArg);
		// Login and logout pass isForce true, so any vendors in the response replace the cached
		// ones rather than only filling an empty slot.
		preProcessAppStartup(appStartup, true);
		return appStartup;
	}

	public AppStartup logout(String  pArg) throws HttpException,
			DataParserException {
		AppStartup appStartup = api.logout(pArg);
		preProcessAppStartup(appStartup, true);
		return appStartup;
	}

	/**
	 * A null response is ignored and leaves every cache as it was. With isForce false
	 * (appStartup), vendors go through ifNullThenSetVendors instead of setVendors; the user itself
	 * always goes through ifNullThenSetUser whatever isForce is.
	 */
	private void preProcessAppStartup(AppStartup appStartup, boolean isForce) {
		if (appStartup == null){
			return;
		}
		// Overwritten even when the response has no version; a null here makes appVerion() fall
		// back to the api.
		appVersion = appStartup.getVersion();
		List<ClipMeta> appClips = appStartup.getColumns();
		// A null or empty column list is skipped, so previously set startup clips are kept.
		if (appClips != null && appClips.size() > 0) {
			ClipMetaList clips = new ClipMetaList(appClips);
			appClipManager.setStartupAppClips(clips);
			Log.d(TAG, "setStartupAppClips size = " + clips.size());
		}
		VoUserMe voUser = appStartup.getUser();
		if (voUser != null){
			userManager.ifNullThenSetUser(new User(voUser));
			List<VoVendor> vendors = voUser.getVendors();
			if (vendors != null && vendors.size() > 0){
				if (isForce) 
					userManager.setVendors(new Vendors(vendors));
				else 
					userManager.ifNullThenSetVendors(new Vendors(vendors));
			}
		}
		VoUserFeeds voFeed = appStartup.getFeed();
		// The feed is passed on only when it has at least one item.
		if (voFeed != null && voFeed.getItems() != null && voFeed.getItems().size() > 0) {
			userFeedManager.ifNullThenSetUserFeed(voFeed);
		}

		ContribWithUserBvo voContrib = appStartup.getContrib();
		if (voContrib != null) {
			Log.d(TAG, "get contrib in appStartup");
			contribManagers.ifNullThenSet(ContribProvider.ContribType.ALL, new ContribList(
					voContrib, maxWidth));
		}
		// Assigned unconditionally, so a response without build parameters clears the cache and
		// the next buildParam() call fetches them again.
		buildParam = appStartup.getBuildParam();
	}
	public BuildParam buildParam() throws DataParserException{
		// A null answer from the api is not cached, so each call retries until a value arrives.
		if (buildParam == null) 
			buildParam = api.buildParam();
		return buildParam;
	}
	public AppStartup appStartup(String  args)
			throws HttpException, DataParserException {
		AppStartup appStartup = api.appStartup(args);
		preProcessAppStartup(appStartup, false);
		return appStartup;
	}

	/**
	 * 返回应用版本信息。
	 */
	public AppVersion appVerion() throws HttpException, DataParserException {
		// The api result is returned but not stored, so without a startup version every call goes
		// to the api again.
		return appVersion != null ? appVersion : api.appVerion();
	}

	public boolean getStream(String url, OutputStream output)
			throws HttpException {
		return api.getStream(url, output);
	}

	public File getAudio(String audioId) throws HttpException {
		return api.getAudio(audioId);
	}

	/**
	 * 上传音频。
	 */
	public ArticleComment uploadAudio(String filename, String type,
			String lenSecond, String articleId) throws HttpException, DataParserException {
		return api.uploadAudio(filename, type, lenSecond, articleId);
	}

	/**
	 * 上传图片。
	 */
	public ActionMessage uploadImage(String filename, int degrees)
			throws HttpException, DataParserException {
		return api.uploadImage(filename, degrees);
	}

	@Deprecated
	public ContribList getContribList() {
		return contribList;
	}

	@Deprecated
	public ContribList queryContribList(String offset) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {

		// REMOTE_FIRST with type ALL and the given offset as the page position.
		ContribWithUserBvo list = api.getContribListWithContent(
				ContentProviderTemplateMethod.ExcuteType.REMOTE_FIRST, offset, null, ContribProvider.ContribType.ALL, null);
		// First non-null page creates the list; a null page leaves the current list, or null,
		// unchanged.
		if (contribList == null) {
			if (list != null)
				contribList = new ContribList(list, maxWidth);
		} else {
			if (list != null) {
				// Offset null or "0" is treated as a reload: e.g. offset "0" clears then adds the
				// page, while offset "20" appends it to what is already held.
				if (offset == null || offset.equals("0"))
					contribList.clear();
				contribList.add(list);
			}
		}
		return contribList;
	}

	public ActionMessage postContribute(String text, String imgId,
			String targets) throws HttpException, DataParserException {

		return api.postContribute(text, imgId,
				locationDetector.detect(), targets);
	}

	public boolean feedback(String content) throws HttpException,
			DataParserException {
		return api.feedback(content);
	}

	/**
	 * 分享到平台。
	 */
	public ActionMessage shareArticle(String articleId, String target,
			String text, String imageId)
			throws HttpException, DataParserException {

		// The api result is wrapped in a new ActionMessage rather than returned directly.
		return new ActionMessage(api.shareArticle(articleId, target,
				text, imageId));
	}

	/**
	 * 分享到平台。
	 */
	public ActionMessage shareApp(String text, String targets)
			throws HttpException, DataParserException {
		return new ActionMessage(api.shareApp(text, targets));
	}

	/**
	 * 解除用户绑定。
	 */
	public boolean unbind(String target, boolean refreshUser)
			throws DataParserException, HttpException,
			NetworkUnusableException, IOException {
		// The unbind result is kept before the optional refresh, so a refresh failure throws even
		// though the unbind already went through.
		boolean isUnbind = api.unbind(target);
		if (refreshUser) {
			// 重新拉取一遍用户登录信息。
			userManager.queryUser(ContentProviderTemplateMethod.ExcuteType.REMOTE);
		}
		return isUnbind;
	}

	public Vendors getVendors() {
		return userManager.getVendors();
	}
 

	public User getUser() {
		return userManager.getUser();
	}

	public Vendors queryVendors(ContentProviderTemplateMethod.ExcuteType type) throws HttpException,
			DataParserException, NetworkUnusableException, IOException {
		return userManager.queryVendors(type);
	}

	public ActionMessage commentArticle(String articleId, String text,
			boolean share) throws HttpException, DataParserException {
		
		return api.commentArticle(articleId, text, share);
	}

	/**
	 * 喜欢某条内容。
	 * 
	 * @return 返回操作码，0 表示成功。
	 */
	public int likeArticle(Article article, boolean share)
			throws DataParserException, HttpException {
		// article.getId() is read before any request, so a null article throws before the server
		// is contacted.
		LikeResult result = api.likeArticle(article.getId(), share);
		int code = result.getCode();
		// Only success (code 0) touches local state; other codes are returned with nothing
		// changed.
		if (code == 0) {
			// Liked state 1 marks the article as liked; dislike uses -1 and reset uses 0.
			ArticleManager.setUserLikedOnly(article, 1);
			// Failure to update the local liked list is only logged; the server-side like stands
			// and code 0 is still returned.
			try {
				myLikedManager.likeArticle(article);
			} catch (NetworkUnusableException e) {
				Log.d("ZhiyueModle", "NetworkUnusableException - "
						+ e.getMessage());
			} catch (IOException e) {
				Log.d("ZhiyueModle", "IOException - " + e.getMessage());
			}
		}
		return code;
	}

	/**
	 * 对某条内容不喜欢。
	 * 
	 * @return 返回操作码。
	 */
	public int dislikeArticle(Article article) throws HttpException,
			DataParserException {
		LikeResult result = api.dislikeArticle(article.getId());
		int code = result.getCode();
		if (code == 0) {
			// -1 marks dislike, and the article is also dropped from the liked list.
			ArticleManager.setUserLikedOnly(article, -1);
			myLikedManager.cancelLikeArticle(article.getId());
		}
		return code;
	}

	/**
	 * 重置对某条内容的动作。
	 * 
	 * @return 返回操作码。
	 */
	public int resetArticle(Article article) throws DataParserException,
			HttpException {
		LikeResult result = api.resetArticle(article.getId());
		int code = result.getCode();
		if (code == 0) {
			// 0 clears the user's action, and the article is removed from the liked list as with a
			// dislike.
			ArticleManager.setUserLikedOnly(article, 0);
			myLikedManager.cancelLikeArticle(article.getId());
		}
		return code;
	}

	public ClipManager getClipManager() {
		return clipManager;
	}
	public CoverManager getCoverManager(){
		return  coverManager;
	}
	public UserFeedManager getUserFeedManager() {
		return userFeedManager;
	}

	public MyLikedManager getMyLikedManager() {
		return myLikedManager;
	}
	public ContribManagers getContribManagers() {
		return contribManagers;
	}
	public VoCss getCss() throws HttpException, DataParserException {
		return api.getCss();
	}

	public String getCssFileName() {
		return api.getCssFileName();
	}

	public File getCssFile() throws HttpException, IOException {
		// Unlike getCss, this can also throw IOException.
		return api.getCssFile();
	}
	
	public ClipMetaList queryAppClips() throws GetAppClipsFailedException,
			HttpException, DataParserException, NetworkUnusableException,
			IOException {
		// Unlike getAppClips, this can throw GetAppClipsFailedException and I/O errors.
		return appClipManager.queryAppClips();
	}

	public ClipMetaList getAppClips() {
		return appClipManager.getAppClips();
	}

	public boolean checkAndUpdateAppClips() {
		return appClipManager.checkAndUpdateAppClips();
	}

	public List<PushVO> getPush() throws HttpException, DataParserException {
		return api.getPush();
	}
	
	public String getArticleDetailJSONFromId(String articleId)
			throws HttpException, DataParserException {
		return api.getArticleDetailJSONFromId(articleId);
	}
	
	public boolean viewArticle(String type, String source, String articleId)throws HttpException, DataParserException{
		return api.viewArticle(type,source,  articleId);
	}
	
	public VoSearchResult searchMoreArticles(String keyword, String offset) throws HttpException,
			DataParserException {
		return api.searchMoreArticles(keyword, offset);
	}

	public List<Draft> getDraftHistory(DraftType type){
		List<Draft> ret = null;
		try {
			// On IOException the caller gets an empty list, never null from this path, so load
			// failure looks the same as having no drafts.
			ret = api.getDraftHistory(type);
		}catch(IOException ex){
			ret = new ArrayList<Draft>();
		}
		return ret;
	}
	/**
	 * IOException while storing is logged; the caller gets no signal of failure.
	 */
	public void storeDraft(List<Draft> drafts,DraftType type){
		try{
			// Drafts are stored per DraftType.
			api.storeDraft(drafts, type);
		}catch(IOException ex){
			Log.e(TAG, "storeDraft error", ex);
		}
		
	}
 
}
