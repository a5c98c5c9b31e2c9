/*
 * Wraps each server endpoint in one method. Each method builds its parameters, sends them through
 * HttpUtils by GET or POST, and parses the JSON answer with JsonParser into the matching model
 * class. GET puts the parameters in the query string built by ZhiyueUrl.genApiUrl, while POST
 * sends them as the body to the bare address. params always starts with appId and deviceId,
 * followed by the caller's name/value pairs in order. Answers that only report a result go through
 * action into ActionMessage, and uploads and byte downloads use HttpUtils.upload and the stream
 * form of HttpUtils.get.
 */
package com.dormevio.zhiyue.android.api.io.net;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.api.model.meta.AppVersion;
import com.dormevio.zhiyue.android.api.model.meta.ClipItemPage;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;
import com.dormevio.zhiyue.android.api.model.meta.CoverBvo;
import com.dormevio.zhiyue.android.api.model.meta.LikeResult;
import com.dormevio.zhiyue.android.api.model.meta.VoCss;
import com.dormevio.zhiyue.android.api.model.meta.VoSearchResult;
import com.dormevio.zhiyue.android.api.model.meta.VoUserFeeds;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.push.PushVO;
import com.dormevio.zhiyue.android.utils.http.HttpUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * The content server's calls, one method each (see the wire protocol). Every request carries the
 * app id and the device id. A failed request is an HttpException, an unreadable answer a
 * DataParserException.
 */
public class ZhiyueService {

	/**
	 * Sent as appId and deviceId with every request, including uploads and audio downloads.
	 * getStream sends neither, since it takes a complete address.
	 */
	final String appId;
	final String deviceId;

	public ZhiyueService(String appId, String deviceId) {
		this.appId = appId;
		this.deviceId = deviceId;
	}

	public AppStartup appStartup(String args) throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.STARTUP, "args", args), AppStartup.class);
	}

	public AppStartup login(String username, String password, String args) throws HttpException, DataParserException {
		// login and logout use POST, so the password and args travel in the body rather than in
		// the address.
		return JsonParser.getValueEx(post(ZhiyueUrl.LOGIN, "username", username, "password", password, "args", args),
				AppStartup.class);
	}

	public AppStartup logout(String args) throws HttpException, DataParserException {
		return JsonParser.getValueEx(post(ZhiyueUrl.LOGOUT, "args", args), AppStartup.class);
	}

	public AppVersion getAppVersion() throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.VERSION), AppVersion.class);
	}

	public List<ClipMeta> getAppClips() throws HttpException, DataParserException {
		return JsonParser.getArrayEx(get(ZhiyueUrl.COLUMNS), ClipMeta.class);
	}

	public CoverBvo getCover() throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.COVER), CoverBvo.class);
	}

	public VoCss getCss() throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.CSS), VoCss.class);
	}

	public VoUserMe getUserMe() throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.USER), VoUserMe.class);
	}

	public ActionMessage unbind(String vendor) throws HttpException, DataParserException {
		return action(post(ZhiyueUrl.UNBIND, "vendor", vendor));
	}

	/** next null asks for the first page; content asks for the article bodies. */
	public ClipItemPage getClip(String clipId, String next, boolean content) throws HttpException,
			DataParserException {
		// A true flag is sent as "1" and false as "0"; commentArticle and likeArticle encode share
		// the same way.
		return JsonParser.getValueEx(get(ZhiyueUrl.CLIP, "clipId", clipId, "next", next, "content", content ? "1" : "0"),
				ClipItemPage.class);
	}

	public VoUserFeeds getUserFeeds(String next) throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.FEEDS, "next", next), VoUserFeeds.class);
	}

	public ClipItemPage getUserLiked(String next) throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.LIKED, "next", next), ClipItemPage.class);
	}

	/** Comments older than lastId (from the newest when null), newest first. */
	public List<CommentBvo> getArticleComment(String articleId, String lastId) throws HttpException,
			DataParserException {
		return JsonParser.getArrayEx(get(ZhiyueUrl.COMMENTS, "articleId", articleId, "lastId", lastId),
				CommentBvo.class);
	}

	public ActionMessage commentArticle(String articleId, String text, boolean share) throws HttpException,
			DataParserException {
		return action(post(ZhiyueUrl.COMMENT, "articleId", articleId, "text", text, "share", share ? "1" : "0"));
	}

	public LikeResult likeArticle(String articleId, boolean share) throws HttpException, DataParserException {
		return JsonParser.getValueEx(post(ZhiyueUrl.LIKE, "articleId", articleId, "share", share ? "1" : "0"),
				LikeResult.class);
	}

	public LikeResult dislikeArticle(String articleId) throws HttpException, DataParserException {
		return JsonParser.getValueEx(post(ZhiyueUrl.DISLIKE, "articleId", articleId), LikeResult.class);
	}

	public LikeResult resetArticle(String articleId) throws HttpException, DataParserException {
		return JsonParser.getValueEx(post(ZhiyueUrl.RESET, "articleId", articleId), LikeResult.class);
	}

	public ActionMessage viewArticle(String type, String source, String articleId) throws HttpException,
			DataParserException {
		return action(post(ZhiyueUrl.VIEW, "type", type, "source", source, "articleId", articleId));
	}

	/** The article's JSON text as the server sends it. */
	public String getArticleDetail(String articleId) throws HttpException {
		// This is the only read that skips JsonParser, so no parse error can come from it.
		return get(ZhiyueUrl.ARTICLE, "articleId", articleId);
	}

	public ActionMessage shareArticle(String articleId, String target, String text, String imageId)
			throws HttpException, DataParserException {
		return action(post(ZhiyueUrl.SHARE, "articleId", articleId, "target", target, "text", text, "imageId", imageId));
	}

	public ActionMessage shareApp(String text, String targets) throws HttpException, DataParserException {
		return action(post(ZhiyueUrl.SHARE_APP, "text", text, "targets", targets));
	}

	public ContribWithUserBvo getContribs(String type, String next, String size, String popularVersion)
			throws HttpException, DataParserException {
		return JsonParser.getValueEx(
				get(ZhiyueUrl.CONTRIBS, "type", type, "next", next, "size", size, "popularVersion", popularVersion),
				ContribWithUserBvo.class);
	}

	public ActionMessage postContribute(String text, String imageId, String location, String targets)
			throws HttpException, DataParserException {
		return action(post(ZhiyueUrl.CONTRIB, "text", text, "imageId", imageId, "location", location, "targets",
				targets));
	}

	/** The answer's message is the new image's id. */
	public ActionMessage uploadImage(File image, int degrees) throws HttpException, DataParserException {
		// The upload address carries no query. All parameters, including appId and deviceId, are
		// passed to HttpUtils.upload, with the file as the part named "file". For example, degrees
		// 90 is sent as "90".
		return action(HttpUtils.upload(ZhiyueUrl.genApiUrl(ZhiyueUrl.IMAGE_UPLOAD, null),
				params("degrees", String.valueOf(degrees)), "file", image));
	}

	/** Adds an audio comment to the article and answers it. */
	public CommentBvo uploadAudio(File audio, String type, String seconds, String articleId) throws HttpException,
			DataParserException {
		// The upload has the same shape as uploadImage, but the answer is the new comment itself
		// rather than an ActionMessage.
		String json = HttpUtils.upload(ZhiyueUrl.genApiUrl(ZhiyueUrl.AUDIO, null),
				params("articleId", articleId, "type", type, "seconds", seconds), "file", audio);
		return JsonParser.getValueEx(json, CommentBvo.class);
	}

	/** Writes the audio's bytes into output. */
	public void getAudio(String audioId, OutputStream output) throws HttpException {
		// uploadAudio POSTs to the same AUDIO path, while this GETs it with audioId in the query.
		// The bytes go straight to output without any parsing.
		HttpUtils.get(ZhiyueUrl.genApiUrl(ZhiyueUrl.AUDIO, params("audioId", audioId)), output);
	}

	public List<PushVO> getPush() throws HttpException, DataParserException {
		return JsonParser.getArrayEx(get(ZhiyueUrl.PUSH), PushVO.class);
	}

	public VoSearchResult search(String keyword, String offset) throws HttpException, DataParserException {
		return JsonParser.getValueEx(get(ZhiyueUrl.SEARCH, "keyword", keyword, "offset", offset), VoSearchResult.class);
	}

	public ActionMessage feedback(String content) throws HttpException, DataParserException {
		return action(post(ZhiyueUrl.FEEDBACK, "content", content));
	}

	/** GETs any address (images and other files) into output. */
	public void getStream(String url, OutputStream output) throws HttpException {
		// The address is used exactly as given, with no server prefix and no appId or deviceId.
		HttpUtils.get(url, output);
	}

	private String get(String path, String... pairs) throws HttpException {
		// Every pair goes into the query string, with appId and deviceId first.
		return HttpUtils.get(ZhiyueUrl.genApiUrl(path, params(pairs)));
	}

	private String post(String path, String... pairs) throws HttpException {
		// genApiUrl with null gives the bare address, and the same params map goes as the POST
		// body.
		return HttpUtils.post(ZhiyueUrl.genApiUrl(path, null), params(pairs));
	}

	/** appId and deviceId followed by the given name/value pairs. */
	private Map<String, String> params(String... pairs) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("appId", appId);
		params.put("deviceId", deviceId);
		// Pairs are read two at a time as name then value, and a trailing name without a value is
		// dropped. For example, ("a","1","b") adds only a=1. A repeated name keeps its first
		// position but takes the later value, so a pair named appId would replace the id.
		for (int i = 0; i + 1 < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		return params;
	}

	/**
	 * Every call whose answer is an ActionMessage parses it here, so a change to this method
	 * affects all of them.
	 */
	private static ActionMessage action(String json) throws DataParserException {
		return JsonParser.getValueEx(json, ActionMessage.class);
	}
}
