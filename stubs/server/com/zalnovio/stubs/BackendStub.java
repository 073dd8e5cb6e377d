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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on localhost that
 * serves the service map, the app definition (AMS), its translations and style template from the
 * JSON files in stubs/data, and takes the usage analytics the app posts, keeping them in memory.
 * It also holds the pushes of stubs/data/pushes.json (by message id) and serves their data.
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
	private final Map<String, JSONObject> mPushes = Collections.synchronizedMap(new HashMap<String, JSONObject>());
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
		try {
			JSONObject pushes = new JSONObject(readData("pushes.json")).getJSONObject("pushes");
			for (Iterator<String> ids = pushes.keys(); ids.hasNext();) {
				String id = ids.next();
				mPushes.put(id, pushes.getJSONObject(id));
			}
		} catch (JSONException e) {
			throw new IOException("Bad pushes.json", e);
		}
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
				case "/notifications/pushdata":
					sendPushData(exchange, query);
					break;
				default:
					if (path.startsWith("/web/")) {
						sendFile(exchange, path.substring("/web/".length()), "text/html; charset=utf-8");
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
	 * The data of the push with the message id, for this app; a push the server doesn't hold is
	 * refused.
	 */
	private void sendPushData(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		JSONObject push = mPushes.get(query.get("messageId"));
		if (push == null || !new JSONObject(readData("app.json")).getString("appId").equals(query.get("appId"))) {
			send(exchange, 404, error("No push " + query.get("messageId")));
			return;
		}
		send(exchange, 200, result(new JSONObject().put("pushData", push)));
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

	private void sendFile(HttpExchange exchange, String name, String contentType) throws IOException {
		Path file = mDataDir.resolve("web").resolve(name).normalize();
		if (!file.startsWith(mDataDir.resolve("web")) || !Files.isRegularFile(file)) {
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
