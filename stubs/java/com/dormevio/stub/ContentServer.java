/*
 * Answers every request through handle, which parses the query string and a form or multipart body
 * into a Req, then calls route inside synchronized(this), so all state is read and changed under
 * one lock. Any route result that is not a Raw is written as JSON with status 200, and an
 * exception becomes a 500 carrying its text. Articles, columns, comments and contributions come
 * from the bundled content.json at construction; after that, only routes and the public methods
 * such as addVipAccount, queuePush, getShares and getFeedbacks touch the state. Per-device state
 * is keyed by the deviceId parameter, and a request without one uses the empty string, so all such
 * requests share one identity. The "{B}" placeholders in the sample content are replaced with a
 * base address built from the Host header.
 */
package com.dormevio.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A stand-in for the content server the app talks to (the real one can't be had here). It serves
 * every call ZhiyueService makes, on 127.0.0.1, from the sample content in
 * stubs/data/contentserver/content.json, keeps all state in memory and computes every answer from
 * that state and the request: cursor paging, per-device likes, views and counts, comments,
 * contributions, uploaded images and audio, vendor binding, shares, pushes, search and feedback.
 * Images are placeholder PNGs of the asked size, one solid colour per id. Sign-in is a plain
 * stand-in: no VIP account exists unless {@link #addVipAccount} adds one.
 * <p>
 * Run: java -cp &lt;test class path&gt; com.dormevio.stub.ContentServer [port]
 */
public class ContentServer {

	static final ObjectMapper M = new ObjectMapper();
	static final String AUTH_CALLBACK = "http://app-host.example/auth/0";
	static final int PAGE = 5, LONG_PAGE = 10;

	final HttpServer server;
	final ExecutorService executor = Executors.newCachedThreadPool();
	final JsonNode data;
	final String appId;
	final Map<String, ObjectNode> articles = new LinkedHashMap<String, ObjectNode>();
	final Map<String, JsonNode> columns = new LinkedHashMap<String, JsonNode>();

	// State, all guarded by this.
	final Map<String, Map<String, Integer>> likes = new HashMap<String, Map<String, Integer>>();
	final Map<String, Set<String>> reads = new HashMap<String, Set<String>>();
	final Map<String, Set<String>> commented = new HashMap<String, Set<String>>();
	final Map<String, Integer> views = new HashMap<String, Integer>();
	final Map<String, Integer> shareCounts = new HashMap<String, Integer>();
	final Map<String, List<ObjectNode>> comments = new HashMap<String, List<ObjectNode>>();
	final List<ObjectNode> contribs = new ArrayList<ObjectNode>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final Map<String, byte[]> audios = new HashMap<String, byte[]>();
	final Map<String, Map<String, String>> binds = new HashMap<String, Map<String, String>>();
	final List<ObjectNode> shares = new ArrayList<ObjectNode>();
	final Map<String, Deque<ObjectNode>> pushes = new HashMap<String, Deque<ObjectNode>>();
	final List<ObjectNode> feedbacks = new ArrayList<ObjectNode>();
	final Map<String, String[]> vipAccounts = new HashMap<String, String[]>();
	final Map<String, String> logins = new HashMap<String, String>();
	long seq = 1;

	public ContentServer(int port) throws IOException {
		try (InputStream in = ContentServer.class.getResourceAsStream("/contentserver/content.json")) {
			data = M.readTree(in);
		}
		appId = data.path("app").path("id").asText();
		for (JsonNode a : data.get("articles"))
			articles.put(a.get("id").asText(), (ObjectNode) a);
		for (JsonNode c : data.get("columns"))
			columns.put(c.get("id").asText(), c);
		data.get("comments").properties().forEach(e -> {
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			e.getValue().forEach(c -> list.add((ObjectNode) c));
			comments.put(e.getKey(), list);
		});
		for (JsonNode c : data.get("contributions"))
			contribs.add((ObjectNode) c.deepCopy());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Adds a VIP account; expiry is "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (local time).
	 */
	public synchronized void addVipAccount(String user, String password, String expiry) {
		vipAccounts.put(user, new String[] { password, expiry });
	}

	/** Queues a push for a device; the next /api/push of that device hands it out once. */
	public synchronized void queuePush(String device, String articleId, String message) {
		ObjectNode p = M.createObjectNode();
		p.put("pid", Long.parseLong(appId));
		p.put("aid", articleId);
		p.put("msg", message);
		pushes.computeIfAbsent(device, k -> new ArrayDeque<ObjectNode>()).add(p);
	}

	/** The stored feedback texts, in order. */
	public synchronized List<String> getFeedbacks() {
		List<String> l = new ArrayList<String>();
		feedbacks.forEach(f -> l.add(f.get("content").asText()));
		return l;
	}

	/** One "articleId|targets|text" line per recorded share; articleId "null" for an app share. */
	public synchronized List<String> getShares() {
		List<String> l = new ArrayList<String>();
		shares.forEach(s -> l.add(s.get("articleId").asText() + "|" + s.get("targets").asText() + "|" + s.get("text").asText()));
		return l;
	}

	public static void main(String[] args) throws IOException {
		ContentServer s = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("Content server stand-in at " + s.getBaseUrl());
	}

	// ---- HTTP plumbing

	/** One parsed request: path, parameters from query and body, uploaded file, base address. */
	static class Req {
		String method, path, base, device;
		final Map<String, String> p = new HashMap<String, String>();
		byte[] file;

		String get(String k) {
			return p.get(k);
		}
	}

	/** A non-JSON answer. */
	static class Raw {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		Raw(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}
	}

	static Raw notFound() {
		return new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
	}

	void handle(HttpExchange ex) throws IOException {
		Object out;
		try {
			Req r = parse(ex);
			synchronized (this) {
				out = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
		Raw raw = out instanceof Raw ? (Raw) out
				: new Raw(200, "application/json; charset=utf-8", M.writeValueAsBytes(out), null);
		ex.getResponseHeaders().set("Content-Type", raw.type);
		if (raw.location != null)
			ex.getResponseHeaders().set("Location", raw.location);
		ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(raw.body);
		}
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
		parseForm(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), r.p);
		r.device = r.get("deviceId") == null ? "" : r.get("deviceId");
		return r;
	}

	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2; // CRLF after the boundary
			int next = indexOf(body, sep, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name");
			if (attr(head, "filename") != null)
				r.file = value;
			else if (name != null)
				r.p.put(name, new String(value, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0)
			i = head.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- routes

	Object route(Req r) throws Exception {
		String path = r.path;
		if (path.startsWith("/img/"))
			return image(URLDecoder.decode(path.substring(5), StandardCharsets.UTF_8), r.get("size"));
		if (path.startsWith("/column/"))
			return columnPage(path.substring(8), r);
		if (path.startsWith("/a/"))
			return articlePage(path.substring(3), r);
		if (path.startsWith("/qr/"))
			return image(path.substring(1), null);
		if (path.startsWith("/download/"))
			return new Raw(200, "application/vnd.android.package-archive", ("stand-in package " + path).getBytes(StandardCharsets.UTF_8), null);
		switch (path) {
		case "/bind":
			return bind(r);
		case "/api/startup":
			return startup(r, r.get("args"), 0);
		case "/api/login":
			return login(r);
		case "/api/logout":
			logins.remove(r.device);
			return startup(r, r.get("args"), 0);
		case "/api/build":
			return data.get("buildParam");
		case "/api/version":
			return withBase(data.get("version"), r.base);
		case "/api/columns":
			return columnList();
		case "/api/cover":
			return data.get("cover");
		case "/api/css":
			return data.get("css");
		case "/api/user":
			return user(r);
		case "/api/unbind":
			return unbind(r);
		case "/api/clip":
			return clipPage(r);
		case "/api/feeds":
			return feeds(r);
		case "/api/liked":
			return liked(r);
		case "/api/comments":
			return commentList(r);
		case "/api/comment":
			return comment(r);
		case "/api/like":
			return setLike(r, 1);
		case "/api/dislike":
			return setLike(r, -1);
		case "/api/reset":
			return setLike(r, 0);
		case "/api/view":
			return view(r);
		case "/api/article":
			if (!articles.containsKey(r.get("articleId")))
				return notFound();
			return visible(r.get("articleId"), r.device) ? article(r.get("articleId"), r, true) : vipOnly();
		case "/api/share":
			return share(r, r.get("articleId"), r.get("target"));
		case "/api/shareApp":
			return share(r, null, r.get("targets"));
		case "/api/contribs":
			return contribList(r);
		case "/api/contrib":
			return postContrib(r);
		case "/api/image":
			return uploadImage(r);
		case "/api/audio":
			return "POST".equals(r.method) ? uploadAudio(r) : getAudio(r);
		case "/api/push":
			return push(r);
		case "/api/search":
			return search(r);
		case "/api/feedback":
			return feedback(r);
		}
		return notFound();
	}

	static ObjectNode result(int code, String message) {
		ObjectNode o = M.createObjectNode();
		o.put("code", code);
		o.put("message", message);
		return o;
	}

	static JsonNode withBase(JsonNode n, String base) throws IOException {
		return M.readTree(M.writeValueAsString(n).replace("{B}", base));
	}

	long now() {
		return System.currentTimeMillis() / 1000;
	}

	String nextId(String prefix) {
		return prefix + (seq++);
	}

	// ---- startup, sign-in, user and vendors

	ObjectNode startup(Req r, String args, int auth) throws IOException {
		ObjectNode o = M.createObjectNode();
		o.put("auth", auth);
		o.put("vipExpTime", vipExpiry(logins.get(r.device)));
		for (String k : (args == null ? "" : args).split(";")) {
			switch (k.trim()) {
			case "build":
				o.set("buildParam", data.get("buildParam"));
				break;
			case "css":
				o.set("css", data.get("css"));
				break;
			case "version":
				o.set("version", withBase(data.get("version"), r.base));
				break;
			case "user":
				o.set("user", user(r));
				break;
			case "feed":
				o.set("feed", feeds(r));
				break;
			case "columns":
				o.set("columns", columnList());
				break;
			case "cover":
				o.set("cover", data.get("cover"));
				break;
			case "club":
				o.set("contrib", contribPage(r, "ALL", null, LONG_PAGE));
				break;
			}
		}
		return o;
	}

	long vipExpiry(String user) {
		if (user == null)
			return 0;
		String e = vipAccounts.get(user)[1];
		try {
			return new SimpleDateFormat(e.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(e).getTime();
		} catch (ParseException ex) {
			return 0;
		}
	}

	static Raw vipOnly() {
		return new Raw(403, "text/plain", "vip only".getBytes(StandardCharsets.UTF_8), null);
	}

	/** An article that only VIP columns hold is for VIP devices only. */
	boolean visible(String id, String device) {
		for (JsonNode c : columns.values())
			if (c.get("vip").asInt() == 0 && ids(c).contains(id))
				return true;
		return isVip(device);
	}

	boolean isVip(String device) {
		return vipExpiry(logins.get(device)) > System.currentTimeMillis();
	}

	ObjectNode login(Req r) throws IOException {
		String[] account = vipAccounts.get(r.get("username"));
		if (account == null)
			return startup(r, null, 99);
		if (!account[0].equals(r.get("password")))
			return startup(r, null, 100);
		logins.put(r.device, r.get("username"));
		return startup(r, r.get("args"), 0);
	}

	ObjectNode user(Req r) {
		ObjectNode u = M.createObjectNode();
		u.put("id", r.device);
		u.put("name", userName(r.device));
		u.put("avatar", "avatar-" + r.device);
		ArrayNode vs = u.putArray("vendors");
		Map<String, String> bound = binds.getOrDefault(r.device, Collections.emptyMap());
		for (JsonNode v : data.get("vendors")) {
			String id = v.get("id").asText();
			ObjectNode o = vs.addObject();
			o.put("id", id);
			o.put("name", v.get("name").asText());
			o.put("binded", bound.containsKey(id));
			if (bound.containsKey(id))
				o.put("bindName", bound.get(id));
			o.put("url", r.base + "/bind?vendor=" + id + "&appId=" + enc(appId) + "&deviceId=" + enc(r.device));
		}
		return u;
	}

	String userName(String device) {
		if (logins.containsKey(device))
			return logins.get(device);
		Map<String, String> bound = binds.get(device);
		if (bound != null && !bound.isEmpty())
			return bound.values().iterator().next();
		return "网友" + (device.length() > 4 ? device.substring(device.length() - 4) : device);
	}

	static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	String vendorName(String id) {
		for (JsonNode v : data.get("vendors"))
			if (v.get("id").asText().equals(id))
				return v.get("name").asText();
		return null;
	}

	/** The vendor's sign-in page: binds the vendor for the device, then goes to the app's auth callback. */
	Object bind(Req r) {
		String name = vendorName(r.get("vendor"));
		if (name == null)
			return notFound();
		binds.computeIfAbsent(r.device, k -> new LinkedHashMap<String, String>()).put(r.get("vendor"),
				name + "用户" + (r.device.length() > 4 ? r.device.substring(r.device.length() - 4) : r.device));
		return new Raw(302, "text/html", new byte[0], AUTH_CALLBACK);
	}

	ObjectNode unbind(Req r) {
		Map<String, String> bound = binds.get(r.device);
		if (bound == null || bound.remove(r.get("vendor")) == null)
			return result(1, "未绑定");
		return result(0, "已解绑");
	}

	ObjectNode share(Req r, String articleId, String targets) {
		if (articleId != null && !articles.containsKey(articleId))
			return result(1, "文章不存在");
		Map<String, String> bound = binds.getOrDefault(r.device, Collections.emptyMap());
		for (String t : (targets == null ? "" : targets).split(","))
			if (!bound.containsKey(t.trim()))
				return result(1, "请先绑定" + (vendorName(t.trim()) == null ? t : vendorName(t.trim())));
		ObjectNode s = M.createObjectNode();
		s.put("device", r.device);
		s.put("articleId", articleId);
		s.put("targets", targets);
		s.put("text", r.get("text"));
		s.put("imageId", r.get("imageId"));
		shares.add(s);
		if (articleId != null)
			shareCounts.merge(articleId, 1, Integer::sum);
		return result(0, "分享成功");
	}

	// ---- columns and articles

	ArrayNode columnList() {
		ArrayNode a = M.createArrayNode();
		for (JsonNode c : columns.values()) {
			ObjectNode o = ((ObjectNode) c).deepCopy();
			o.remove("articles");
			a.add(o);
		}
		return a;
	}

	ObjectNode clipInfo(JsonNode c) {
		ObjectNode o = M.createObjectNode();
		o.put("clipId", c.get("id").asText());
		o.put("name", c.get("name").asText());
		o.put("type", c.get("type").asInt());
		o.put("vip", c.get("vip").asInt());
		return o;
	}

	/** VoArticleDetail of one article as the device sees it. */
	ObjectNode article(String id, Req r, boolean content) throws IOException {
		ObjectNode a = (ObjectNode) withBase(articles.get(id), r.base);
		a.put("itemId", id);
		a.put("url", r.base + "/a/" + id);
		a.put("shareText", a.get("title").asText() + " " + r.base + "/a/" + id);
		if (!content)
			a.remove("content");
		List<ObjectNode> cs = comments.getOrDefault(id, Collections.emptyList());
		ObjectNode stat = a.putObject("stat");
		stat.put("views", views.getOrDefault(id, 0));
		stat.put("likes", likeCount(id));
		stat.put("shares", shareCounts.getOrDefault(id, 0));
		stat.put("comments", cs.size());
		a.put("like", likes.getOrDefault(r.device, Collections.emptyMap()).getOrDefault(id, 0));
		a.put("read", reads.getOrDefault(r.device, Collections.emptySet()).contains(id) ? 1 : 0);
		a.put("commented", commented.getOrDefault(r.device, Collections.emptySet()).contains(id) ? 1 : 0);
		latestComments(a, id);
		return a;
	}

	/** The three newest comments of an article or contribution, newest first. */
	void latestComments(ObjectNode o, String id) {
		List<ObjectNode> cs = comments.getOrDefault(id, Collections.emptyList());
		ArrayNode latest = o.putArray("comments");
		for (int i = cs.size() - 1; i >= 0 && i >= cs.size() - 3; i--)
			latest.add(cs.get(i));
	}

	int likeCount(String id) {
		int n = 0;
		for (Map<String, Integer> m : likes.values())
			if (m.getOrDefault(id, 0) == 1)
				n++;
		return n;
	}

	/** Cursor paging: the cursor is the index of the first item; "-1" when nothing follows. */
	static <T> List<T> page(List<T> all, String cursor, int size, ObjectNode out) {
		int from = cursor == null || cursor.isEmpty() ? 0 : Math.max(0, Integer.parseInt(cursor));
		int to = Math.min(all.size(), from + size);
		out.put("next", to < all.size() ? String.valueOf(to) : "-1");
		return from < to ? all.subList(from, to) : Collections.<T>emptyList();
	}

	ArrayNode headlines(String clipId, Req r) {
		ArrayNode h = M.createArrayNode();
		for (JsonNode id : data.get("headlines").path(clipId)) {
			JsonNode a = articles.get(id.asText());
			ObjectNode o = h.addObject();
			o.put("itemId", id.asText());
			o.put("title", a.get("title").asText());
			o.put("imageId", a.get("imageId").asText());
		}
		return h;
	}

	List<String> ids(JsonNode column) {
		List<String> l = new ArrayList<String>();
		column.get("articles").forEach(n -> l.add(n.asText()));
		return l;
	}

	Object clipPage(Req r) throws IOException {
		JsonNode c = columns.get(r.get("clipId"));
		if (c == null)
			return notFound();
		if (c.get("vip").asInt() == 1 && !isVip(r.device))
			return vipOnly();
		ObjectNode o = M.createObjectNode();
		o.set("clip", clipInfo(c));
		ArrayNode list = o.putArray("articles");
		for (String id : page(ids(c), r.get("next"), PAGE, o))
			list.add(article(id, r, !"0".equals(r.get("content"))));
		if (r.get("next") == null)
			o.set("headlines", headlines(c.get("id").asText(), r));
		return o;
	}

	/** The articles of all non-VIP columns, newest first. */
	List<String> feedIds() {
		List<String> l = new ArrayList<String>();
		for (JsonNode c : columns.values())
			if (c.get("vip").asInt() == 0 && c.get("type").asInt() == 0)
				for (String id : ids(c))
					if (!l.contains(id))
						l.add(id);
		l.sort((a, b) -> Long.compare(articles.get(b).get("articleTime").asLong(), articles.get(a).get("articleTime").asLong()));
		return l;
	}

	JsonNode columnOf(String id) {
		for (JsonNode c : columns.values())
			if (ids(c).contains(id))
				return c;
		return null;
	}

	ObjectNode feeds(Req r) throws IOException {
		ObjectNode o = M.createObjectNode();
		ArrayNode items = o.putArray("items");
		for (String id : page(feedIds(), r.get("next"), PAGE, o)) {
			ObjectNode f = items.addObject();
			f.put("feedId", "feed-" + id);
			f.set("article", article(id, r, true));
			f.set("clip", clipInfo(columnOf(id)));
		}
		if (r.get("next") == null)
			o.set("headlines", headlines(columns.keySet().iterator().next(), r));
		return o;
	}

	ObjectNode liked(Req r) throws IOException {
		List<String> l = new ArrayList<String>();
		likes.getOrDefault(r.device, Collections.emptyMap()).forEach((id, s) -> {
			if (s == 1 && articles.containsKey(id))
				l.add(0, id);
		});
		ObjectNode o = M.createObjectNode();
		ObjectNode clip = o.putObject("clip");
		clip.put("clipId", "my_liked_clip_id");
		clip.put("name", "我的喜欢");
		ArrayNode list = o.putArray("articles");
		for (String id : page(l, r.get("next"), PAGE, o))
			list.add(article(id, r, true));
		return o;
	}

	ObjectNode setLike(Req r, int state) {
		String id = r.get("articleId");
		ObjectNode o = M.createObjectNode();
		if (!articles.containsKey(id) && contrib(id) == null) {
			o.put("code", 1);
			o.put("message", "文章不存在");
			return o;
		}
		Map<String, Integer> m = likes.computeIfAbsent(r.device, k -> new LinkedHashMap<String, Integer>());
		m.remove(id);
		m.put(id, state);
		o.put("code", 0);
		o.put("message", "");
		return o;
	}

	ObjectNode view(Req r) {
		String id = r.get("articleId");
		if (!articles.containsKey(id))
			return result(1, "文章不存在");
		views.merge(id, 1, Integer::sum);
		reads.computeIfAbsent(r.device, k -> new HashSet<String>()).add(id);
		return result(0, "");
	}

	Object search(Req r) throws IOException {
		String k = r.get("keyword") == null ? "" : r.get("keyword").toLowerCase();
		List<String> hits = new ArrayList<String>();
		for (ObjectNode a : articles.values()) {
			String text = a.get("content").asText().replaceAll("<[^>]*>", " ");
			if (!k.isEmpty() && visible(a.get("id").asText(), r.device) && (a.get("title").asText() + " " + text).toLowerCase().contains(k))
				hits.add(a.get("id").asText());
		}
		ObjectNode o = M.createObjectNode();
		ArrayNode list = o.putArray("articles");
		for (String id : page(hits, r.get("offset"), PAGE, o))
			list.add(article(id, r, true));
		return o;
	}

	// ---- comments and audio

	ObjectNode newComment(Req r, String articleId, String id) {
		ObjectNode c = M.createObjectNode();
		c.put("id", id);
		c.put("name", userName(r.device));
		c.put("image", "avatar-" + r.device);
		c.put("createTime", now());
		comments.computeIfAbsent(articleId, k -> new ArrayList<ObjectNode>()).add(c);
		commented.computeIfAbsent(r.device, k -> new HashSet<String>()).add(articleId);
		return c;
	}

	Object commentList(Req r) {
		List<ObjectNode> l = new ArrayList<ObjectNode>(comments.getOrDefault(r.get("articleId"), Collections.emptyList()));
		Collections.reverse(l);
		int from = 0;
		if (r.get("lastId") != null)
			for (int i = 0; i < l.size(); i++)
				if (l.get(i).get("id").asText().equals(r.get("lastId")))
					from = i + 1;
		return l.subList(Math.min(from, l.size()), Math.min(l.size(), from + LONG_PAGE));
	}

	ObjectNode comment(Req r) {
		String id = r.get("articleId");
		if (!articles.containsKey(id) && contrib(id) == null)
			return result(1, "文章不存在");
		if (r.get("text") == null || r.get("text").trim().isEmpty())
			return result(1, "评论内容为空");
		ObjectNode c = newComment(r, id, nextId("cm"));
		c.put("text", r.get("text"));
		c.put("type", 0);
		c.put("seconds", 0);
		return result(0, c.get("id").asText());
	}

	Object uploadAudio(Req r) {
		String articleId = r.get("articleId");
		if (!articles.containsKey(articleId) || r.file == null)
			return new Raw(400, "text/plain", "bad audio".getBytes(StandardCharsets.UTF_8), null);
		String id = nextId("audio");
		audios.put(id, r.file);
		ObjectNode c = newComment(r, articleId, id);
		c.put("text", "");
		c.put("type", 1);
		c.put("seconds", r.get("seconds") == null ? 0 : Integer.parseInt(r.get("seconds")));
		return c;
	}

	Object getAudio(Req r) {
		byte[] b = audios.get(r.get("audioId"));
		return b == null ? notFound() : new Raw(200, "application/octet-stream", b, null);
	}

	// ---- contributions

	ObjectNode contrib(String id) {
		for (ObjectNode c : contribs)
			if (c.get("id").asText().equals(id))
				return c;
		return null;
	}

	ObjectNode contribPage(Req r, String type, String next, int size) {
		Map<String, Integer> mine = likes.getOrDefault(r.device, Collections.emptyMap());
		List<ObjectNode> l = new ArrayList<ObjectNode>();
		for (ObjectNode c : contribs)
			if (c.path("pin").asInt() == 1)
				l.add(c);
		for (ObjectNode c : contribs)
			if (c.path("pin").asInt() != 1
					&& (!"MYLIKE".equals(type) || mine.getOrDefault(c.get("id").asText(), 0) == 1))
				l.add(c);
		ObjectNode o = M.createObjectNode();
		ArrayNode items = o.putArray("items");
		for (ObjectNode c : page(l, next, size, o)) {
			ObjectNode i = c.deepCopy();
			i.put("likes", likeCount(c.get("id").asText()));
			i.put("like", mine.getOrDefault(c.get("id").asText(), 0));
			latestComments(i, c.get("id").asText());
			items.add(i);
		}
		return o;
	}

	ObjectNode contribList(Req r) {
		return contribPage(r, r.get("type"), r.get("next"), r.get("size") == null ? LONG_PAGE : Integer.parseInt(r.get("size")));
	}

	ObjectNode postContrib(Req r) {
		if ((r.get("text") == null || r.get("text").trim().isEmpty()) && r.get("imageId") == null)
			return result(1, "内容为空");
		ObjectNode c = M.createObjectNode();
		c.put("id", nextId("ct"));
		c.put("text", r.get("text"));
		c.put("imageId", r.get("imageId") == null ? "" : r.get("imageId"));
		c.put("createTime", now());
		c.put("location", r.get("location"));
		c.put("targets", r.get("targets"));
		ObjectNode u = c.putObject("user");
		u.put("id", r.device);
		u.put("name", userName(r.device));
		u.put("avatar", "avatar-" + r.device);
		contribs.add(0, c);
		return result(0, c.get("id").asText());
	}

	// ---- images

	ObjectNode uploadImage(Req r) {
		if (r.file == null || r.file.length == 0)
			return result(1, "没有图片");
		String id = nextId("up");
		images.put(id, r.file);
		return result(0, id);
	}

	Object image(String id, String size) throws IOException {
		byte[] up = images.get(id);
		if (up != null)
			return new Raw(200, "image/jpeg", up, null);
		int w = 320, h = 240;
		if (size != null && size.matches("\\d+x\\d+")) {
			String[] d = size.split("x");
			w = Math.max(1, Math.min(2048, Integer.parseInt(d[0])));
			h = Math.max(1, Math.min(2048, Integer.parseInt(d[1])));
		}
		return new Raw(200, "image/png", png(w, h, colourOf(id)), null);
	}

	/** A colour told apart by id: hue from the id's hash, mid saturation and brightness. */
	static int colourOf(String id) {
		return java.awt.Color.HSBtoRGB((id.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f) & 0xffffff;
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			for (int y = 0; y < h; y++)
				d.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, w);
		writeInt(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		writeInt(out, body.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		writeInt(out, (int) crc.getValue());
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---- pushes, feedback and web pages

	ArrayNode push(Req r) {
		ArrayNode a = M.createArrayNode();
		Deque<ObjectNode> q = pushes.remove(r.device);
		if (q != null)
			q.forEach(a::add);
		return a;
	}

	ObjectNode feedback(Req r) {
		if (r.get("content") == null || r.get("content").trim().isEmpty())
			return result(1, "反馈内容为空");
		ObjectNode f = M.createObjectNode();
		f.put("device", r.device);
		f.put("content", r.get("content"));
		f.put("time", now());
		feedbacks.add(f);
		return result(0, "感谢您的反馈");
	}

	static Raw html(String title, String body) {
		String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
		return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
	}

	Object columnPage(String clipId, Req r) {
		JsonNode c = columns.get(clipId);
		if (c == null)
			return notFound();
		StringBuilder b = new StringBuilder("<h1>" + c.get("name").asText() + "</h1><ul>");
		for (String id : ids(c))
			b.append("<li><a href=\"").append(r.base).append("/a/").append(id).append("\">")
					.append(articles.get(id).get("title").asText()).append("</a></li>");
		return html(c.get("name").asText(), b.append("</ul>").toString());
	}

	Object articlePage(String id, Req r) {
		ObjectNode a = articles.get(id);
		if (a == null)
			return notFound();
		String content = a.get("content").asText().replace("{B}", r.base);
		if (a.get("type").asInt() != 0)
			content = "<p>" + content.replace("\n", "</p><p>").replaceAll("\\{img:([^}]*)\\}", "<img src=\"" + r.base + "/img/$1\"/>") + "</p>";
		else
			content = content.replaceAll("(?s).*<body>|</body>.*", "");
		return html(a.get("title").asText(), "<h1>" + a.get("title").asText() + "</h1>" + content);
	}
}
