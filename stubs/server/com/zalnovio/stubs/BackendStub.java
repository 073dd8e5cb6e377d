package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on localhost that
 * serves the service map, the app definition (AMS), its translations and style template from the
 * JSON files in stubs/data, the pages' feeds (blog feeds, events calendars), and takes the usage
 * analytics the app posts, keeping them in memory.
 * Media pages: video channels (video.json), audio albums (audio.json) and photo albums
 * (photos.json) are served a page at a time, and the files under stubs/data/media (covers,
 * photos, the PDF guide) are downloadable, each download recorded.
 * Social pages: the Facebook Graph API, Twitter and Instagram APIs the override services point at,
 * from facebook.json, twitter.json and instagram.json, keeping the likes and comments sent.
 * Reviews and branches: feeds of reviews.json and branches.json, a page at a time.
 * Live albums' photos come from livealbum.json; photos posted to an album are kept and listed back.
 * It also plays the maps JavaScript API that the map page's web view loads (/maps/api/js).
 * Service answers have the backend's shape: {"success": true, "result": ..., "maxAge": seconds}.
 * "{base}" in the data files stands for this server's address.
 * It also plays the social networks the social pages reach at its own URLs, from
 * stubs/data/facebook.json, twitter.json and instagram.json: Facebook's page, posts, comments and
 * likes and its Graph API (keeping the likes and comments the app sends, as the user whose access
 * token it knows), Twitter's timelines and search (under the API version the app definition's
 * override gives), and Instagram's photos and followers.
 */
public class BackendStub {
	public static final int DEFAULT_PORT = 8790;

	private final Path mDataDir;
	private final int mPort;
	private final int mNavigationType;
	private final List<String> mPageIds;
	private final List<JSONObject> mUsages = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<String> mDownloads = Collections.synchronizedList(new ArrayList<String>());
	/** Blog: the feeds of blog.json as they stand (posts added by addFeedItem), the feeds made to fail, and the requests per feed. */
	private JSONObject mFeeds;
	private final List<String> mFailingFeeds = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Integer> mFeedRequests = Collections.synchronizedMap(new HashMap<String, Integer>());
	private HttpServer mServer;
	/** Live album: the albums of livealbum.json with the photos uploaded to them, the uploaded pictures by photo id, and whether uploads are refused. */
	private JSONObject mLiveAlbums;
	private final Map<String, byte[]> mUploadedPictures = new HashMap<String, byte[]>();
	private final List<JSONObject> mUploads = new ArrayList<JSONObject>();
	private boolean mUploadsRefused;
	private JSONObject mFacebook;
	private final Map<String, Integer> mOverrideVersions = new HashMap<String, Integer>();

	/**
	 * @param navigationType the navigation the app definition asks for (0 bottom tabs, 1 top
	 *                       tabs, 2 list, 3 grid, 4 sliding menu, 5 dynamic grid)
	 * @param pageIds        the app definition's pages to serve, in its order; none serves all
	 */
	public BackendStub(Path dataDir, int port, int navigationType, String... pageIds) {
		mDataDir = dataDir;
		mPort = port;
		mNavigationType = navigationType;
		mPageIds = Arrays.asList(pageIds);
	}

	/**
	 * Starts on the repository's stubs/data, found from the working directory.
	 */
	public static BackendStub start(int navigationType, String... pageIds) throws IOException {
		Path data = Paths.get("stubs", "data");
		BackendStub stub = new BackendStub(data.toAbsolutePath(), DEFAULT_PORT, navigationType, pageIds);
		stub.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		int navigation = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		start(navigation);
		System.out.println("Backend stand-in on http://localhost:" + DEFAULT_PORT + " (navigation " + navigation + ")");
	}

	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", mPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public String getBaseUrl() {
		return "http://localhost:" + mPort;
	}

	/**
	 * The usage entries the app has posted, in the order they came.
	 */
	public List<JSONObject> getUsages() {
		synchronized (mUsages) {
			return new ArrayList<JSONObject>(mUsages);
		}
	}

	/**
	 * The media files downloaded (names under stubs/data/media), in the order asked for.
	 */
	public List<String> getDownloads() {
		synchronized (mDownloads) {
			return new ArrayList<String>(mDownloads);
		}
	}

	/**
	 * The ids of the users who like the Facebook post, the latest first.
	 */
	public synchronized List<String> getFacebookLikers(String postId) throws IOException, JSONException {
		List<String> ids = new ArrayList<String>();
		JSONArray likes = facebookPost(postId).getJSONArray("likes");
		for (int i = 0; i < likes.length(); i++) {
			ids.add(likes.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	/**
	 * The messages of the Facebook post's comments, in order.
	 */
	public synchronized List<String> getFacebookComments(String postId) throws IOException, JSONException {
		List<String> messages = new ArrayList<String>();
		JSONArray comments = facebookPost(postId).getJSONArray("comments");
		for (int i = 0; i < comments.length(); i++) {
			messages.add(comments.getJSONObject(i).getString("message"));
		}
		return messages;
	}

	/**
	 * Serves the app definition with this version for the override of the service.
	 */
	public synchronized void setOverrideVersion(String serviceKey, int version) {
		mOverrideVersions.put(serviceKey, version);
	}

	/**
	 * Blog: makes the feed with this url fail (or answer again).
	 */
	public void setFeedFailing(String feedUrl, boolean failing) {
		if (failing) {
			mFailingFeeds.add(feedUrl);
		} else {
			mFailingFeeds.remove(feedUrl);
		}
	}

	/**
	 * Blog: puts an item at the top of the feed with this url.
	 */
	public synchronized void addFeedItem(String feedUrl, JSONObject item) throws IOException, JSONException {
		JSONArray items = feeds().getJSONObject(feedUrl).getJSONArray("items");
		JSONArray added = new JSONArray().put(item);
		for (int i = 0; i < items.length(); i++) {
			added.put(items.get(i));
		}
		feeds().getJSONObject(feedUrl).put("items", added);
	}

	/**
	 * Blog: how many times the feed with this url was asked for.
	 */
	public int getFeedRequests(String feedUrl) {
		Integer count = mFeedRequests.get(feedUrl);
		return count == null ? 0 : count;
	}

	/**
	 * Live album: the photos uploaded so far (album, title, uploader and the picture's size in
	 * bytes), in the order they came.
	 */
	public synchronized List<JSONObject> getLiveAlbumUploads() {
		return new ArrayList<JSONObject>(mUploads);
	}

	/**
	 * Live album: refuses uploads (or takes them again).
	 */
	public synchronized void setUploadsRefused(boolean refused) {
		mUploadsRefused = refused;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] rawBody = readBytes(exchange.getRequestBody());
			String body = new String(rawBody, StandardCharsets.UTF_8);
			switch (path) {
				case "/servicemap":
					send(exchange, 200, readData("servicemap.json"));
					break;
				case "/ams/app":
					send(exchange, 200, result(appDefinition(query)));
					break;
				case "/ams/translation":
					send(exchange, 200, result(new JSONObject(readData("translation.json"))));
					break;
				case "/ams/style":
					send(exchange, 200, result(new JSONObject(readData("style.json"))));
					break;
				case "/ums/usage":
					send(exchange, 200, result(takeUsages(body)));
					break;
				case "/cms/media/video":
					send(exchange, 200, result(videoChannel(query)));
					break;
				case "/cms/media/audio":
					send(exchange, 200, result(audioAlbum(query)));
					break;
				case "/cms/photos":
					// One service for the photos page's albums and Instagram's photos, told apart by type.
					if ("instagram".equals(query.get("type"))) {
						query.put("count", query.get("take"));
						send(exchange, 200, result(instagram("photos", query)));
					} else {
						send(exchange, 200, result(photoAlbum(query)));
					}
					break;
				case "/cms/reviews":
					send(exchange, 200, result(feedPage("reviews.json", "feeds", query.get("feedId"), query)));
					break;
				case "/cms/branches":
					send(exchange, 200, result(feedPage("branches.json", "lists", query.get("listId"), query)));
					break;
				case "/cms/calendar":
					send(exchange, 200, result(calendar(query, exchange.getRequestURI().getRawQuery())));
					break;
				case "/maps/api/js":
					sendMapsApi(exchange, query);
					break;
				case "/cms/feeds":
					if (mFailingFeeds.contains(query.get("feedUrl"))) {
						send(exchange, 500, error("Feed unavailable: " + query.get("feedUrl")));
					} else {
						send(exchange, 200, result(feedPage(query)));
					}
					break;
				case "/livealbum/photos":
					send(exchange, 200, result(liveAlbumPhotos(query)));
					break;
				case "/livealbum/upload":
					uploadLiveAlbumPhoto(exchange, query, rawBody);
					break;
				default:
					if (path.startsWith("/web/")) {
						sendFile(exchange, "web", path.substring("/web/".length()), "text/html; charset=utf-8");
					} else if (path.startsWith("/media/")) {
						String name = path.substring("/media/".length());
						mDownloads.add(name);
						sendFile(exchange, "media", name, name.endsWith(".pdf") ? "application/pdf" : "image/png");
					} else if (path.startsWith("/facebook/")) {
						facebook(exchange, path.substring("/facebook/".length()), query, body);
					} else if (path.startsWith("/twitter/1.1/")) {
						send(exchange, 200, result(twitter(path.substring("/twitter/1.1/".length()), query)));
					} else if (path.startsWith("/livealbum/image/")) {
						sendLiveAlbumPicture(exchange, path.substring("/livealbum/image/".length()));
					} else if (path.startsWith("/instagram/")) {
						send(exchange, 200, result(instagram(path.substring("/instagram/".length()), query)));
					} else {
						send(exchange, 404, error("No such service: " + path));
					}
			}
		} catch (Exception e) {
			send(exchange, e instanceof JSONException ? 400 : 500, error(e.getMessage()));
		}
	}

	/**
	 * The app definition for the app id asked for, with the navigation and pages this server was
	 * started with; an unknown app id is refused.
	 */
	private JSONObject appDefinition(Map<String, String> query) throws IOException, JSONException {
		JSONObject app = new JSONObject(readData("app.json"));
		if (!app.getString("appId").equals(query.get("appId"))) {
			throw new JSONException("Unknown app: " + query.get("appId"));
		}
		app.getJSONObject("layout").getJSONObject("navigation").put("type", mNavigationType);
		JSONArray overrides = app.getJSONObject("settings").getJSONArray("overrideServices");
		for (int i = 0; i < overrides.length(); i++) {
			JSONObject override = overrides.getJSONObject(i);
			synchronized (this) {
				if (mOverrideVersions.containsKey(override.getString("key"))) {
					override.put("version", mOverrideVersions.get(override.getString("key")));
				}
			}
		}
		if (!mPageIds.isEmpty()) {
			JSONArray pages = app.getJSONArray("pages");
			JSONArray served = new JSONArray();
			for (int i = 0; i < pages.length(); i++) {
				if (mPageIds.contains(pages.getJSONObject(i).getString("id"))) {
					served.put(pages.getJSONObject(i));
				}
			}
			app.put("pages", served);
		}
		return app;
	}

	/**
	 * The channel's videos from skip, at most take of them, with the channel's total; an unknown
	 * channel is refused.
	 */
	private JSONObject videoChannel(Map<String, String> query) throws IOException, JSONException {
		JSONArray videos = new JSONObject(readData("video.json")).getJSONArray(query.get("url"));
		return new JSONObject().put("total", videos.length()).put("items", slice(videos, query));
	}

	/**
	 * The album's header (title, author, cover) and tracks; an unknown album is refused.
	 */
	private JSONObject audioAlbum(Map<String, String> query) throws IOException, JSONException {
		return new JSONObject(readData("audio.json")).getJSONObject(query.get("url"));
	}

	/**
	 * The album's name, photo count and photos from skip, at most take of them; an unknown album
	 * is refused.
	 */
	private JSONObject photoAlbum(Map<String, String> query) throws IOException, JSONException {
		JSONObject album = new JSONObject(readData("photos.json")).getJSONObject(query.get("userName"));
		JSONArray photos = album.getJSONArray("photos");
		return album.put("totalPhotos", photos.length()).put("photos", slice(photos, query));
	}

	private static JSONArray slice(JSONArray items, Map<String, String> query) throws JSONException {
		int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
		int take = query.containsKey("take") ? Integer.parseInt(query.get("take")) : items.length();
		JSONArray page = new JSONArray();
		for (int i = skip; i < items.length() && i < skip + take; i++) {
			page.put(items.get(i));
		}
		return page;
	}

	/**
	 * One page (skip, take) of the items of the feed with that id in a data file's group, with the
	 * feed's other fields (header, title); an unknown feed is refused.
	 */
	private JSONObject feedPage(String file, String group, String id, Map<String, String> query)
			throws IOException, JSONException {
		JSONObject feeds = new JSONObject(readData(file)).getJSONObject(group);
		if (id == null || !feeds.has(id)) {
			throw new JSONException("Unknown feed: " + id);
		}
		JSONObject feed = feeds.getJSONObject(id);
		JSONArray items = feed.getJSONArray("items");
		int skip = (int) number(query.get("skip"), 0);
		int take = (int) number(query.get("take"), items.length());
		JSONArray page = new JSONArray();
		for (int i = skip; i < items.length() && i < skip + take; i++) {
			page.put(items.get(i));
		}
		return feed.put("items", page);
	}

	/**
	 * A calendar's events from stubs/data/events.json whose first start (epoch seconds) lies
	 * between "since" and "until" (either may be left out), ordered by that start, "take" of them
	 * from "skip"; when more are left, "paging" names the next page. An unknown calendar is
	 * refused.
	 */
	private JSONObject calendar(Map<String, String> query, String rawQuery) throws IOException, JSONException {
		JSONArray events = new JSONObject(readData("events.json")).getJSONObject("calendars").optJSONArray(query.get("id"));
		if (events == null) {
			throw new JSONException("No such calendar: " + query.get("id"));
		}
		long since = number(query.get("since"), Long.MIN_VALUE);
		long until = number(query.get("until"), Long.MAX_VALUE);
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (int i = 0; i < events.length(); i++) {
			long start = startOf(events.getJSONObject(i));
			if (start >= since && start <= until) {
				chosen.add(events.getJSONObject(i));
			}
		}
		chosen.sort(Comparator.comparingLong(BackendStub::startOf));
		int skip = (int) number(query.get("skip"), 0);
		int take = (int) number(query.get("take"), chosen.size());
		JSONArray items = new JSONArray();
		for (int i = skip; i < Math.min(skip + take, chosen.size()); i++) {
			items.put(chosen.get(i));
		}
		JSONObject result = new JSONObject().put("items", items);
		if (skip + take < chosen.size()) {
			String next = getBaseUrl() + "/cms/calendar?" + rawQuery.replaceAll("(^|&)skip=[^&]*", "$1skip=" + (skip + take));
			result.put("paging", new JSONObject().put("next", next));
		}
		return result;
	}

	private static long startOf(JSONObject event) {
		JSONArray times = event.optJSONArray("times");
		return times == null || times.length() == 0 ? 0 : times.optJSONObject(0).optLong("startTime", 0);
	}

	private static long number(String value, long fallback) {
		return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
	}

	/**
	 * The maps JavaScript API stand-in (data/maps/api.js), for the key the app definition's Google
	 * provider sets (googleMapJSAPIKey); it then calls the page's callback, as the real API does.
	 * Another key is refused.
	 */
	private void sendMapsApi(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		String key = null;
		JSONArray providers = new JSONObject(readData("app.json")).getJSONObject("settings").optJSONArray("providers");
		for (int i = 0; providers != null && i < providers.length(); i++) {
			JSONArray settings = providers.getJSONObject(i).optJSONArray("settings");
			for (int j = 0; providers.getJSONObject(i).optInt("id", -1) == 0 && settings != null && j < settings.length(); j++) {
				if ("googleMapJSAPIKey".equals(settings.getJSONObject(j).optString("key"))) {
					key = settings.getJSONObject(j).optString("value");
				}
			}
		}
		if (key == null || !key.equals(query.get("key"))) {
			send(exchange, 403, error("Maps API key refused: " + query.get("key")));
			return;
		}
		String script = readData("maps/api.js");
		String callback = query.get("callback");
		if (callback != null && callback.matches("[A-Za-z_$][\\w$.]*")) {
			script += "\n" + callback + "();\n";
		}
		exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=utf-8");
		send(exchange, 200, script);
	}

	private synchronized JSONObject feeds() throws IOException, JSONException {
		if (mFeeds == null) {
			mFeeds = new JSONObject(readData("blog.json")).getJSONObject("feeds");
		}
		return mFeeds;
	}

	/**
	 * Blog: "take" items of a feed from "skip" on, with paging.next asking for the ones after them;
	 * an unknown feed is refused.
	 */
	private synchronized JSONObject feedPage(Map<String, String> query) throws IOException, JSONException {
		String feedUrl = query.get("feedUrl");
		mFeedRequests.put(feedUrl, getFeedRequests(feedUrl) + 1);
		JSONObject feed = feeds().optJSONObject(feedUrl);
		if (feed == null) {
			throw new JSONException("Unknown feed: " + feedUrl);
		}
		JSONArray items = feed.getJSONArray("items");
		int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
		int take = query.containsKey("take") ? Integer.parseInt(query.get("take")) : items.length();
		JSONArray page = new JSONArray();
		for (int i = skip; i < Math.min(items.length(), skip + take); i++) {
			page.put(items.get(i));
		}
		JSONObject answer = new JSONObject().put("title", feed.getString("title")).put("items", page);
		if (skip + take < items.length()) {
			answer.put("paging", new JSONObject().put("next", getBaseUrl() + "/cms/feeds?feedUrl=" + feedUrl
					+ "&take=" + take + "&skip=" + (skip + take)));
		}
		return answer;
	}

	private JSONObject takeUsages(String body) throws JSONException {
		JSONObject batch = new JSONObject(body);
		JSONArray items = batch.getJSONArray("usageItems");
		for (int i = 0; i < items.length(); i++) {
			mUsages.add(items.getJSONObject(i));
		}
		return new JSONObject().put("received", items.length());
	}

	private synchronized void facebook(HttpExchange exchange, String path, Map<String, String> query, String body)
			throws IOException, JSONException {
		JSONObject facebook = facebook();
		switch (path) {
			case "page":
				send(exchange, 200, result(facebook.getJSONObject("pages").getJSONObject(query.get("pageName"))));
				return;
			case "posts": {
				JSONArray posts = facebook.getJSONObject("posts").optJSONArray(query.get("pageName"));
				int skip = Integer.parseInt(query.get("skip"));
				int take = Integer.parseInt(query.get("take"));
				JSONArray data = new JSONArray();
				for (int i = skip; posts != null && i < Math.min(skip + take, posts.length()); i++) {
					data.put(graphPost(posts.getJSONObject(i)));
				}
				JSONObject answer = new JSONObject(result(new JSONObject().put("data", data)));
				if (posts != null && skip + take < posts.length()) {
					answer.put("paging", new JSONObject().put("next", getBaseUrl() + "/facebook/posts?pageName="
							+ query.get("pageName") + "&skip=" + (skip + take) + "&take=" + take));
				}
				send(exchange, 200, answer.toString());
				return;
			}
			case "comments": {
				JSONArray comments = facebookPost(query.get("postId")).getJSONArray("comments");
				send(exchange, 200, result(new JSONObject().put("data", comments)
						.put("summary", new JSONObject().put("total_count", comments.length()))));
				return;
			}
			case "likes":
				send(exchange, 200, result(new JSONObject().put("summary", new JSONObject()
						.put("total_count", facebookPost(query.get("postId")).getJSONArray("likes").length()))));
				return;
			default:
				if (path.startsWith("graph/")) {
					graph(exchange, path.substring("graph/".length()), exchange.getRequestMethod(), query, body);
				} else {
					send(exchange, 404, error("No such service: " + path));
				}
		}
	}

	/**
	 * The Graph API: "me", and liking, unliking and commenting on a post ("{id}/likes",
	 * "{id}/comments") as the user whose access token is given.
	 */
	private void graph(HttpExchange exchange, String path, String method, Map<String, String> query, String body)
			throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>(query);
		params.putAll(parseQuery(body));
		JSONObject user = null;
		JSONArray users = facebook().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("token").equals(params.get("access_token"))) {
				user = new JSONObject().put("id", users.getJSONObject(i).getString("id"))
						.put("name", users.getJSONObject(i).getString("name"));
			}
		}
		if (user == null) {
			send(exchange, 400, graphError(190, "Invalid OAuth access token."));
			return;
		}
		String[] parts = path.split("/");
		if (parts.length == 1 && parts[0].equals("me")) {
			send(exchange, 200, user.toString());
			return;
		}
		JSONObject post = parts.length == 2 ? facebookPost(parts[0]) : null;
		if (post == null) {
			send(exchange, 404, graphError(803, "Unknown path components: " + path));
		} else if (parts[1].equals("likes")) {
			JSONArray likes = post.getJSONArray("likes");
			JSONArray others = new JSONArray();
			for (int i = 0; i < likes.length(); i++) {
				if (!likes.getJSONObject(i).getString("id").equals(user.getString("id"))) {
					others.put(likes.getJSONObject(i));
				}
			}
			if (method.equals("POST")) {
				JSONArray liked = new JSONArray().put(user);
				for (int i = 0; i < others.length(); i++) {
					liked.put(others.get(i));
				}
				others = liked;
			}
			post.put("likes", others);
			send(exchange, 200, new JSONObject().put("success", true).toString());
		} else if (parts[1].equals("comments") && method.equals("POST")) {
			String message = params.get("message");
			if (message == null || message.trim().isEmpty()) {
				send(exchange, 400, graphError(100, "(#100) Missing message or attachment"));
				return;
			}
			JSONArray comments = post.getJSONArray("comments");
			String id = post.getString("id") + "_c" + (comments.length() + 1);
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'", java.util.Locale.US);
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			comments.put(new JSONObject().put("id", id).put("message", message)
					.put("from", new JSONObject().put("name", user.getString("name")).put("picture", ""))
					.put("created_time", format.format(new java.util.Date())));
			send(exchange, 200, new JSONObject().put("id", id).toString());
		} else {
			send(exchange, 404, graphError(803, "Unknown path components: " + path));
		}
	}

	private static String graphError(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)
				.put("type", "OAuthException").put("code", code)).toString();
	}

	/**
	 * A post as the Graph gives it: likes (left out when none) with their likers, latest first,
	 * and comments with their total.
	 */
	private static JSONObject graphPost(JSONObject post) throws JSONException {
		JSONObject graph = new JSONObject(post.toString());
		JSONArray likes = post.getJSONArray("likes");
		graph.remove("likes");
		if (likes.length() > 0) {
			graph.put("likes", new JSONObject().put("data", likes).put("paging", new JSONObject()));
		}
		JSONArray comments = post.getJSONArray("comments");
		graph.put("comments", new JSONObject().put("data", comments)
				.put("summary", new JSONObject().put("total_count", comments.length())));
		return graph;
	}

	private synchronized JSONObject facebook() throws IOException, JSONException {
		if (mFacebook == null) {
			mFacebook = new JSONObject(readData("facebook.json"));
		}
		return mFacebook;
	}

	private synchronized JSONObject facebookPost(String postId) throws IOException, JSONException {
		JSONObject pages = facebook().getJSONObject("posts");
		for (java.util.Iterator<String> keys = pages.keys(); keys.hasNext();) {
			JSONArray posts = pages.getJSONArray(keys.next());
			for (int i = 0; i < posts.length(); i++) {
				if (posts.getJSONObject(i).getString("id").equals(postId)) {
					return posts.getJSONObject(i);
				}
			}
		}
		throw new JSONException("No such post: " + postId);
	}

	/**
	 * A user's timeline ("statuses/user_timeline.json", screen_name) or a search
	 * ("search/tweets.json", q, matched in the tweets' texts), a page at a time (count, skip).
	 */
	private JSONObject twitter(String path, Map<String, String> query) throws IOException, JSONException {
		JSONObject twitter = new JSONObject(readData("twitter.json"));
		JSONObject users = twitter.getJSONObject("users");
		JSONArray tweets = twitter.getJSONArray("tweets");
		JSONObject answer = new JSONObject();
		String screenName = null;
		String search = null;
		if (path.equals("statuses/user_timeline.json")) {
			screenName = query.get("screen_name");
			answer.put("user", users.getJSONObject(screenName));
		} else if (path.equals("search/tweets.json")) {
			search = query.get("q").toLowerCase();
		} else {
			throw new JSONException("No such Twitter service: " + path);
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < tweets.length(); i++) {
			JSONObject tweet = tweets.getJSONObject(i);
			if (screenName != null ? tweet.getString("user").equals(screenName)
					: tweet.getString("text").toLowerCase().contains(search)) {
				found.add(tweet.put("user", users.getJSONObject(tweet.getString("user"))));
			}
		}
		return page(answer, "tweets", found, query, "/twitter/1.1/" + path);
	}

	/**
	 * A user's photos ("photos", userName) with the owner's counts and each photo's likers and
	 * comments, or the users who follow a user or whom the user follows ("users", userId,
	 * relationType "followed-by" or "follows").
	 */
	private JSONObject instagram(String path, Map<String, String> query) throws IOException, JSONException {
		JSONObject instagram = new JSONObject(readData("instagram.json"));
		JSONObject users = instagram.getJSONObject("users");
		if (path.equals("users")) {
			JSONObject user = users.getJSONObject(query.get("userId"));
			JSONArray ids = user.getJSONArray("followed-by".equals(query.get("relationType")) ? "followedBy" : "follows");
			JSONArray related = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				related.put(users.getJSONObject(ids.getString(i)));
			}
			return new JSONObject().put("relations", new JSONArray().put(new JSONObject().put("Value", related)));
		}
		if (!path.equals("photos")) {
			throw new JSONException("No such Instagram service: " + path);
		}
		String userName = query.get("userName");
		JSONObject owner = new JSONObject(users.getJSONObject(userName).toString());
		owner.put("meta", new JSONObject().put("totalFollowers", owner.getJSONArray("followedBy").length())
				.put("totalFollows", owner.getJSONArray("follows").length()));
		JSONArray photos = instagram.getJSONObject("photos").optJSONArray(userName);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; photos != null && i < photos.length(); i++) {
			JSONObject photo = photos.getJSONObject(i);
			JSONArray likers = new JSONArray();
			for (int l = 0; l < photo.getJSONArray("likes").length(); l++) {
				likers.put(users.getJSONObject(photo.getJSONArray("likes").getString(l)));
			}
			JSONArray comments = photo.getJSONArray("comments");
			for (int c = 0; c < comments.length(); c++) {
				comments.getJSONObject(c).put("user", users.getJSONObject(comments.getJSONObject(c).getString("user")));
			}
			photo.put("additionalInfo", new JSONObject().put("comments", comments).put("totalComments", comments.length())
					.put("likes", new JSONObject().put("likes", likers.length()).put("likeUsers", likers)));
			photo.remove("likes");
			photo.remove("comments");
			found.add(photo);
		}
		JSONObject answer = new JSONObject().put("albumName", userName).put("totalPhotos", found.size()).put("owner", owner);
		return page(answer, "photos", found, query, "/instagram/" + path);
	}

	/**
	 * Puts the page of the items that skip and count ask for into the answer, and the next
	 * page's URL under "paging" when more remain.
	 */
	private JSONObject page(JSONObject answer, String key, List<JSONObject> items, Map<String, String> query, String path)
			throws IOException, JSONException {
		int skip = query.containsKey("skip") && !query.get("skip").isEmpty() ? Integer.parseInt(query.get("skip")) : 0;
		int count = Integer.parseInt(query.get("count"));
		JSONArray page = new JSONArray();
		for (int i = skip; i < Math.min(skip + count, items.size()); i++) {
			page.put(items.get(i));
		}
		answer.put(key, page);
		if (skip + count < items.size()) {
			StringBuilder next = new StringBuilder(getBaseUrl()).append(path).append("?skip=").append(skip + count);
			for (Map.Entry<String, String> entry : query.entrySet()) {
				if (!entry.getKey().equals("skip")) {
					next.append('&').append(entry.getKey()).append('=').append(java.net.URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			answer.put("paging", new JSONObject().put("next", next.toString()));
		}
		return answer;
	}

	private synchronized JSONObject liveAlbums() throws IOException, JSONException {
		if (mLiveAlbums == null) {
			mLiveAlbums = new JSONObject(readData("livealbum.json")).getJSONObject("albums");
		}
		return mLiveAlbums;
	}

	/**
	 * Live album (CMS_PHOTOS_GET_NOCACHE): the album named by userName, its photo count and
	 * "take" of its photos from "skip", the latest upload first; an unknown album is refused.
	 */
	private synchronized JSONObject liveAlbumPhotos(Map<String, String> query) throws IOException, JSONException {
		JSONObject album = liveAlbums().optJSONObject(String.valueOf(query.get("userName")));
		if (album == null) {
			throw new JSONException("Unknown album: " + query.get("userName"));
		}
		JSONArray photos = album.getJSONArray("photos");
		int skip = (int) number(query.get("skip"), 0);
		int take = (int) number(query.get("take"), photos.length());
		JSONObject answer = new JSONObject(album, new String[] {"albumName", "albumDisplayName", "coverPhotoUrl", "description", "opeanSearch"});
		answer.put("title", album.getString("albumDisplayName")).put("totalPhotos", String.valueOf(photos.length()));
		JSONArray page = new JSONArray();
		for (int i = skip; i < Math.min(photos.length(), skip + take); i++) {
			page.put(photos.get(i));
		}
		answer.put("photos", page);
		if (skip + take < photos.length()) {
			answer.put("paging", new JSONObject().put("next", getBaseUrl() + "/livealbum/photos?userName="
					+ query.get("userName") + "&take=" + take + "&skip=" + (skip + take)));
		}
		return answer;
	}

	/**
	 * Live album (LIVE_ALBUM_PHOTO_V2_POST): takes a photo posted as multipart form data ("file",
	 * "message", "dateTaken" and the uploader's "userId", "username", "userImageUrl") into the
	 * album named by albumId, at the top of its photos. An unknown album, a post without a
	 * picture, or any upload while uploads are refused, is refused.
	 */
	private synchronized void uploadLiveAlbumPhoto(HttpExchange exchange, Map<String, String> query, byte[] body)
			throws IOException, JSONException {
		JSONObject album = liveAlbums().optJSONObject(String.valueOf(query.get("albumId")));
		Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		byte[] picture = parts.get("file");
		if (mUploadsRefused || album == null || picture == null || picture.length == 0) {
			send(exchange, 500, error(album == null ? "Unknown album: " + query.get("albumId") : "Upload refused"));
			return;
		}
		String id = "up-" + (mUploadedPictures.size() + 1);
		mUploadedPictures.put(id, picture);
		String url = getBaseUrl() + "/livealbum/image/" + id;
		JSONObject photo = new JSONObject().put("id", id).put("title", part(parts, "message"))
				.put("smallImage", url).put("mediumImage", url).put("largeImage", url)
				.put("photoTime", number(part(parts, "dateTaken"), 0)).put("description", "")
				.put("from", new JSONObject().put("id", part(parts, "userId")).put("name", part(parts, "username"))
						.put("imageUrl", part(parts, "userImageUrl")).put("type", part(parts, "userType")));
		JSONArray photos = new JSONArray().put(photo);
		JSONArray old = album.getJSONArray("photos");
		for (int i = 0; i < old.length(); i++) {
			photos.put(old.get(i));
		}
		album.put("photos", photos);
		mUploads.add(new JSONObject().put("album", query.get("albumId")).put("title", part(parts, "message"))
				.put("username", part(parts, "username")).put("size", picture.length));
		send(exchange, 200, result(new JSONObject().put("photo", photo)));
	}

	private static String part(Map<String, byte[]> parts, String name) {
		return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "";
	}

	/**
	 * The fields of a multipart/form-data body by name.
	 */
	private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
		for (String section : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headersEnd = section.indexOf("\r\n\r\n");
			int nameAt = section.indexOf("name=\"");
			if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
				continue;
			}
			String name = section.substring(nameAt + 6, section.indexOf('"', nameAt + 6));
			String content = section.substring(headersEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	/**
	 * Live album pictures: an uploaded one by its photo id, or a picture of stubs/data/livealbum.
	 */
	private void sendLiveAlbumPicture(HttpExchange exchange, String name) throws IOException {
		byte[] bytes;
		synchronized (this) {
			bytes = mUploadedPictures.get(name);
		}
		Path file = mDataDir.resolve("livealbum").resolve(name).normalize();
		if (bytes == null && file.startsWith(mDataDir.resolve("livealbum")) && Files.isRegularFile(file)) {
			bytes = Files.readAllBytes(file);
		}
		if (bytes == null) {
			send(exchange, 404, error("No such picture: " + name));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String result(JSONObject result) throws JSONException {
		return new JSONObject().put("success", true).put("result", result).put("maxAge", 0).toString();
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("success", false).put("error", message).toString();
		} catch (JSONException e) {
			return "{\"success\":false}";
		}
	}

	private String readData(String name) throws IOException {
		String text = new String(Files.readAllBytes(mDataDir.resolve(name)), StandardCharsets.UTF_8);
		return text.replace("{base}", getBaseUrl());
	}

	private void sendFile(HttpExchange exchange, String dir, String name, String contentType) throws IOException {
		Path file = mDataDir.resolve(dir).resolve(name).normalize();
		if (!file.startsWith(mDataDir.resolve(dir)) || !Files.isRegularFile(file)) {
			send(exchange, 404, error("No such page: " + name));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		byte[] bytes = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		if (exchange.getResponseHeaders().getFirst("Content-Type") == null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return query;
	}
}
