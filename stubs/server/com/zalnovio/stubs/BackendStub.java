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
 * It keeps the reports (forms) the app sends (CONTACT_CONTENT_POST) with their values.
 * It also plays the maps JavaScript API that the map page's web view loads (/maps/api/js).
 * Service answers have the backend's shape: {"success": true, "result": ..., "maxAge": seconds}.
 * "{base}" in the data files stands for this server's address.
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
	/** Reports: each report sent, {"formId", "version", "formData"}, in the order they came. */
	private final List<JSONObject> mReports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private HttpServer mServer;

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
	 * Reports: the reports the app has sent, in the order they came.
	 */
	public List<JSONObject> getReports() {
		synchronized (mReports) {
			return new ArrayList<JSONObject>(mReports);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body = readBody(exchange.getRequestBody());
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
					send(exchange, 200, result(photoAlbum(query)));
					break;
				case "/cms/calendar":
					send(exchange, 200, result(calendar(query, exchange.getRequestURI().getRawQuery())));
					break;
				case "/cms/forms":
					send(exchange, 200, result(takeReport(query, body)));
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
				default:
					if (path.startsWith("/web/")) {
						sendFile(exchange, "web", path.substring("/web/".length()), "text/html; charset=utf-8");
					} else if (path.startsWith("/media/")) {
						String name = path.substring("/media/".length());
						mDownloads.add(name);
						sendFile(exchange, "media", name, name.endsWith(".pdf") ? "application/pdf" : "image/png");
					} else {
						send(exchange, 404, error("No such service: " + path));
					}
			}
		} catch (JSONException e) {
			send(exchange, 400, error(e.getMessage()));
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

	/**
	 * Reports: keeps a report sent for a form of the app definition's reports pages, in the
	 * form's version; any other form is refused.
	 */
	private JSONObject takeReport(Map<String, String> query, String body) throws IOException, JSONException {
		String formId = query.get("formId");
		String version = query.get("version");
		JSONArray pages = new JSONObject(readData("app.json")).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONArray contents = pages.getJSONObject(i).optJSONArray("contents");
			for (int j = 0; contents != null && j < contents.length(); j++) {
				JSONObject form = contents.getJSONObject(j);
				if ("reports".equals(pages.getJSONObject(i).optString("type")) && form.optString("id").equals(formId)
						&& form.optString("version").equals(version)) {
					JSONObject report = new JSONObject().put("formId", formId).put("version", version)
							.put("formData", new JSONObject(body).getJSONObject("formData"));
					mReports.add(report);
					return new JSONObject().put("reportId", mReports.size());
				}
			}
		}
		throw new JSONException("Unknown form: " + formId + " version " + version);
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

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
