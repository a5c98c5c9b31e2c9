/*
 * Builds every server address from a base that is read at call time plus a fixed path. genApiUrl
 * appends an endpoint path and, for GET, a query encoded by HttpUtils. The image and column
 * builders instead put an id into the path, percent-encoded by encode.
 */
package com.dormevio.zhiyue.android.api.io.net;

import com.dormevio.zhiyue.android.utils.http.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Addresses on the content server. The server's base address is one setting, the system property
 * "zhiyue.server"; it is read on every call, so a change takes effect at once.
 */
public class ZhiyueUrl {

	public static final String SERVER_PROPERTY = "zhiyue.server";
	/**
	 * Used when the system property is unset.
	 */
	public static final String DEFAULT_SERVER = "http://api.zhiyue.example";

	public static final String STARTUP = "/api/startup";
	public static final String LOGIN = "/api/login";
	public static final String LOGOUT = "/api/logout";
	public static final String VERSION = "/api/version";
	public static final String COLUMNS = "/api/columns";
	public static final String COVER = "/api/cover";
	public static final String CSS = "/api/css";
	public static final String USER = "/api/user";
	public static final String UNBIND = "/api/unbind";
	public static final String CLIP = "/api/clip";
	public static final String FEEDS = "/api/feeds";
	public static final String LIKED = "/api/liked";
	public static final String COMMENTS = "/api/comments";
	public static final String COMMENT = "/api/comment";
	public static final String LIKE = "/api/like";
	public static final String DISLIKE = "/api/dislike";
	public static final String RESET = "/api/reset";
	public static final String VIEW = "/api/view";
	public static final String ARTICLE = "/api/article";
	public static final String SHARE = "/api/share";
	public static final String SHARE_APP = "/api/shareApp";
	public static final String CONTRIBS = "/api/contribs";
	public static final String CONTRIB = "/api/contrib";
	public static final String IMAGE_UPLOAD = "/api/image";
	public static final String AUDIO = "/api/audio";
	public static final String PUSH = "/api/push";
	public static final String SEARCH = "/api/search";
	public static final String FEEDBACK = "/api/feedback";

	/** The server's base address without a trailing '/'. */
	public static String getServer() {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		// Only one trailing '/' is removed: "host/" becomes "host", but "host//" becomes "host/".
		// This keeps the paths, which all start with '/', from doubling the slash.
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	/** An API address; with query parameters for GET, without (null) for POST. */
	public static String genApiUrl(String path, Map<String, String> query) {
		String url = getServer() + path;
		// Only a null map leaves off the '?'. ZhiyueService never passes an empty map, since
		// params always holds appId and deviceId.
		return query == null ? url : url + "?" + HttpUtils.encode(query);
	}

	/** The image of the given id scaled to width x height. */
	public static String genImageUrl(String imageId, int width, int height) {
		// For example, width 200 and height 100 give the size "200x100".
		return genImageUrl(imageId, width + "x" + height);
	}

	/** The image of the given id; size is "WxH", or null for the server's default size. */
	public static String genImageUrl(String imageId, String size) {
		String url = getServer() + "/img/" + encode(imageId);
		// size is appended without encoding, so it must already be query-safe, such as "200x100".
		return size == null ? url : url + "?size=" + size;
	}

	/** The web page of an app column; callers add the query. */
	public static String genAppColumnUrl(String clipId) {
		return getServer() + "/column/" + encode(clipId);
	}

	private static String encode(String s) {
		try {
			// URLEncoder encodes for form bodies and writes a space as '+', so '+' is replaced
			// with %20 to suit a path segment; "a b" becomes "a%20b". A literal '+' was already
			// encoded as %2B, so the replace does not touch it.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}
}
