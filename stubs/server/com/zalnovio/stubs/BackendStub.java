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
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
 * JSON files in stubs/data, the pages' feeds (blog feeds, events calendars, scratch cards and their plays), and takes the usage
 * analytics the app posts, keeping them in memory.
 * Scheduling: it books appointments on the services of stubs/data/scheduling.json, keeping them
 * in memory, and gives the free slots their opening hours leave around the booked ones.
 * Media pages: video channels (video.json), audio albums (audio.json) and photo albums
 * (photos.json) are served a page at a time, and the files under stubs/data/media (covers,
 * photos, the PDF guide) are downloadable, each download recorded.
 * Social pages: the Facebook Graph API, Twitter and Instagram APIs the override services point at,
 * from facebook.json, twitter.json and instagram.json, keeping the likes and comments sent.
 * Reviews and branches: feeds of reviews.json and branches.json, a page at a time.
 * Live albums' photos come from livealbum.json; photos posted to an album are kept and listed back.
 * It also plays the maps JavaScript API that the map page's web view loads (/maps/api/js).
 * It also serves the catalogs' collections, categories and searches (/cms/content/...).
 * It serves the store page's catalogs from data/store.json (browse, sort, search, cart and wishlist
 * lines), and plays the billing service store checkouts go through (a service that isn't rebuilt):
 * it keeps each order it is sent and leaves it unpaid unless a test sets payments to go through.
 * For the ordering page it keeps the orders sent and plays the payment services (card charges and
 * an external PayPal checkout page), which decline until a test approves payments.
 * It keeps the reports (forms) the app sends (CONTACT_CONTENT_POST) with their values.
 * It also holds the pushes of stubs/data/pushes.json (by message id) and serves their data.
 * Service answers have the backend's shape: {"success": true, "result": ..., "maxAge": seconds}.
 * "{base}" in the data files stands for this server's address.
 * It also plays the social networks the social pages reach at its own URLs, from
 * stubs/data/facebook.json, twitter.json and instagram.json: Facebook's page, posts, comments and
 * likes and its Graph API (keeping the likes and comments the app sends, as the user whose access
 * token it knows), Twitter's timelines and search (under the API version the app definition's
 * override gives), and Instagram's photos and followers.
 * It serves the coupons and donation causes of stubs/data/coupons.json and donations.json, and
 * plays the payment service a donation goes through (a billing service that isn't rebuilt): it
 * keeps each donation and leaves it unpaid unless a test sets payments to go through.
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
	private final List<JSONObject> mOrders = Collections.synchronizedList(new ArrayList<JSONObject>());
	private volatile boolean mStorePaid;
	/** Ordering: every order sent (with its "status" and "orderNumber"), and whether card and PayPal payments go through. */
	private final List<JSONObject> mMenuOrders = Collections.synchronizedList(new ArrayList<JSONObject>());
	private volatile boolean mPaymentsApproved;
	/** Loyalty cards: the card lists of loyaltycards.json (with each card's staff code), and every code check as it came. */
	private JSONObject mLoyaltyLists;
	private final List<JSONObject> mCodeChecks = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Scheduling: the appointments booked, in the order they came. */
	private final List<JSONObject> mAppointments = Collections.synchronizedList(new ArrayList<JSONObject>());
	private int mNextAppointmentId = 1;
	/** Loyalty program: customers, SMS codes, gift cards, credits and receipts (data/loyalty.json). */
	private LoyaltyStub mLoyalty;
	/** Scratch card: its cards, plays and redemptions (data/scratch.json). */
	private ScratchStub mScratch;
	/** Reports: each report sent, {"formId", "version", "formData"}, in the order they came. */
	private final List<JSONObject> mReports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final Map<String, JSONObject> mPushes = Collections.synchronizedMap(new HashMap<String, JSONObject>());
	private HttpServer mServer;
	/** Live album: the albums of livealbum.json with the photos uploaded to them, the uploaded pictures by photo id, and whether uploads are refused. */
	private JSONObject mLiveAlbums;
	private final Map<String, byte[]> mUploadedPictures = new HashMap<String, byte[]>();
	private final List<JSONObject> mUploads = new ArrayList<JSONObject>();
	private boolean mUploadsRefused;
	private JSONObject mFacebook;
	private final Map<String, Integer> mOverrideVersions = new HashMap<String, Integer>();
	private final List<JSONObject> mDonations = Collections.synchronizedList(new ArrayList<JSONObject>());
	private volatile boolean mDonationsPaid;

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

	/**
	 * Stops the server without holding the stub's lock, which a request still being answered may
	 * wait for.
	 */
	public void stop() {
		HttpServer server;
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null) {
			server.stop(0);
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
	 * The donations the payment stand-in was sent, in order: the cause's "id", the "provider" id
	 * and whether it was "paid".
	 */
	public List<JSONObject> getDonations() {
		synchronized (mDonations) {
			return new ArrayList<JSONObject>(mDonations);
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
	 * Lets the payment stand-in take the donations it is sent from now on; until then it leaves
	 * them unpaid.
	 */
	public void setDonationsPaid(boolean paid) {
		mDonationsPaid = paid;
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
	 * The store orders the billing stand-in was sent, in order: the "catalogId" (none for a buy-now),
	 * the "items" ({"id", "quantity", and the cart line's "meta"}) and whether they were "paid".
	 */
	public List<JSONObject> getOrders() {
		synchronized (mOrders) {
			return new ArrayList<JSONObject>(mOrders);
		}
	}

	/**
	 * Lets the billing stand-in take the store orders it is sent from now on; until then it leaves
	 * them unpaid.
	 */
	public void setStorePaid(boolean paid) {
		mStorePaid = paid;
	}

	/**
	 * Ordering: the orders the app sent, in the order they came; each is the order as sent plus
	 * "orderNumber" and "status" (placed, declined, pending, paid, cancelled).
	 */
	public List<JSONObject> getMenuOrders() {
		synchronized (mMenuOrders) {
			return new ArrayList<JSONObject>(mMenuOrders);
		}
	}

	/**
	 * Ordering: the payment stand-in (card charges and the external PayPal checkout) declines
	 * until a test approves payments here.
	 */
	public void setPaymentsApproved(boolean approved) {
		mPaymentsApproved = approved;
	}

	/**
	 * Loyalty cards: the staff code checks the app asked for, in order, as {cardId, code, accepted}.
	 */
	public List<JSONObject> getCodeChecks() {
		synchronized (mCodeChecks) {
			return new ArrayList<JSONObject>(mCodeChecks);
		}
	}

	/**
	 * Scheduling: the appointments booked, in the order they came.
	 */
	public List<JSONObject> getAppointments() {
		synchronized (mAppointments) {
			return new ArrayList<JSONObject>(mAppointments);
		}
	}

	/**
	 * Scheduling: books a free slot for a user as SCHEDULING_APPOINTMENT_CREATE does; startTime is
	 * "yyyy-MM-ddTHH:mm". A slot that isn't free is refused.
	 */
	public synchronized JSONObject book(String userId, String providerId, String locationId, String serviceId,
			String personnelId, String startTime) throws IOException, JSONException {
		JSONObject location = location(providerId, locationId);
		JSONObject service = find(location.getJSONArray("services"), serviceId);
		boolean free = false;
		JSONArray slots = freeSlots(location, service, personnelId, LocalDateTime.parse(startTime).toLocalDate());
		for (int i = 0; i < slots.length(); i++) {
			free |= slots.getJSONObject(i).getString("startTime").equals(startTime);
		}
		if (!free) {
			throw new JSONException("TIMESLOT_UNAVAILABLE");
		}
		JSONObject appointment = new JSONObject().put("id", String.valueOf(mNextAppointmentId++)).put("userId", userId)
				.put("providerId", providerId).put("locationId", locationId).put("serviceId", serviceId)
				.put("personnelId", personnelId).put("startTime", startTime).put("duration", service.getInt("duration"));
		mAppointments.add(appointment);
		return appointment;
	}

	/**
	 * Loyalty program: the state the loyalty service keeps.
	 */
	public synchronized LoyaltyStub getLoyalty() throws IOException, JSONException {
		if (mLoyalty == null) {
			mLoyalty = new LoyaltyStub(readData("loyalty.json"));
		}
		return mLoyalty;
	}

	/**
	 * Scratch card: the state the scratch service keeps.
	 */
	public synchronized ScratchStub getScratch() throws IOException, JSONException {
		if (mScratch == null) {
			mScratch = new ScratchStub(readData("scratch.json"));
		}
		return mScratch;
	}

	/**
	 * Reports: the reports the app has sent, in the order they came.
	 */
	public List<JSONObject> getReports() {
		synchronized (mReports) {
			return new ArrayList<JSONObject>(mReports);
		}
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
				case "/notifications/pushdata":
					sendPushData(exchange, query);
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
				case "/cms/content/collection":
				case "/cms/content/items":
				case "/cms/content/search":
					send(exchange, 200, result(catalogEntries(path, query, exchange.getRequestURI().getRawQuery())));
					break;
				case "/cms/calendar":
					send(exchange, 200, result(calendar(query, exchange.getRequestURI().getRawQuery())));
					break;
				case "/store/items":
					send(exchange, 200, result(storeItems(query)));
					break;
				case "/store/search":
					send(exchange, 200, result(storeSearch(query)));
					break;
				case "/store/cart":
					send(exchange, 200, result(storeCart(new JSONObject(body))));
					break;
				case "/store/checkout/token":
					send(exchange, 200, result(storeCheckoutToken(new JSONObject(body))));
					break;
				case "/store/checkout/cart":
					storeCheckoutCart(exchange, query);
					break;
				case "/store/checkout/buynow":
					storeBuyNow(exchange, query);
					break;
				case "/cms/forms":
					send(exchange, 200, result(takeReport(query, body)));
					break;
				case "/maps/api/js":
					sendMapsApi(exchange, query);
					break;
				case "/cms/coupons":
					send(exchange, 200, result(coupons(query)));
					break;
				case "/cms/donations":
					send(exchange, 200, result(new JSONObject().put("items", list("donations.json", query.get("listId")))));
					break;
				case "/donations/donate":
					donate(exchange, query);
					break;
				case "/cms/feeds":
					if (mFailingFeeds.contains(query.get("feedUrl"))) {
						send(exchange, 500, error("Feed unavailable: " + query.get("feedUrl")));
					} else {
						send(exchange, 200, result(feedPage(query, exchange.getRequestURI().getRawQuery())));
					}
					break;
				case "/ordering/items":
					JSONObject menu = new JSONObject(readData("ordering.json")).getJSONObject("menus").optJSONObject(String.valueOf(query.get("itemId")));
					send(exchange, menu == null ? 404 : 200, menu == null ? error("No such menu item: " + query.get("itemId")) : result(menu));
					break;
				case "/ordering/checkout":
					checkout(exchange, body, query);
					break;
				case "/ordering/token":
					JSONObject pending = takeOrder(body, query, "pending");
					send(exchange, pending == null ? 400 : 200, pending == null ? error("No order lines or details")
							: result(new JSONObject().put("cartToken", pending.getString("cartToken")).put("orderNumber", pending.getString("orderNumber"))));
					break;
				case "/ordering/external":
					sendExternalCheckout(exchange, query);
					break;
				case "/ordering/external/pay":
					payExternal(exchange, query);
					break;
				case "/cms/loyaltycards":
					send(exchange, 200, result(loyaltyCards(query)));
					break;
				case "/contenthost/loyaltycards/validate":
					send(exchange, 200, new JSONObject().put("success", true).put("result", checkStaffCode(query, body)).put("maxAge", 0).toString());
					break;
				case "/scheduling/services":
					send(exchange, 200, result(new JSONObject().put("services",
							withoutHours(location(query.get("providerId"), query.get("locationId")).getJSONArray("services")))));
					break;
				case "/scheduling/timeslots":
					send(exchange, 200, result(new JSONObject().put("items", timeSlots(query))));
					break;
				case "/scheduling/timeslots/next":
					send(exchange, 200, result(new JSONObject().put("items", nextTimeSlots(query))));
					break;
				case "/scheduling/appointments":
					if ("POST".equals(exchange.getRequestMethod())) {
						createAppointment(exchange, query, new JSONObject(body));
					} else {
						send(exchange, 200, result(new JSONObject().put("items", appointments(query))));
					}
					break;
				case "/scheduling/appointment":
					send(exchange, 200, result(deleteAppointment(query)));
					break;
				case "/loyalty/login":
				case "/loyalty/profile":
				case "/loyalty/customer":
				case "/loyalty/giftcards":
				case "/loyalty/giftcards/reveal":
				case "/loyalty/giftcards/claim":
				case "/loyalty/credits":
				case "/loyalty/receipts":
				case "/loyalty/receipt":
				case "/loyalty/notification":
					try {
						send(exchange, 200, result(getLoyalty().handle(path, query, body)));
					} catch (LoyaltyStub.Refusal refusal) {
						send(exchange, refusal.mStatus, new JSONObject().put("success", false).put("errorCode", refusal.mCode).toString());
					}
					break;
				case "/cms/scratch":
					send(exchange, 200, result(getScratch().feed(query.get("cardId"))));
					break;
				case "/scratch/play":
					send(exchange, 200, result(getScratch().post(query.get("itemId"), body)));
					break;
				case "/livealbum/photos":
					send(exchange, 200, result(liveAlbumPhotos(query, exchange.getRequestURI().getRawQuery())));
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
	 * The coupons of the list asked for, a page at a time, dated as the backend dates them now: one
	 * whose start is still ahead is coming soon, and one past its end can no longer be redeemed.
	 */
	private JSONObject coupons(Map<String, String> query) throws IOException, JSONException {
		JSONArray list = list("coupons.json", query.get("listId"));
		long now = System.currentTimeMillis() / 1000;
		JSONArray items = slice(list, query);
		for (int i = 0; i < items.length(); i++) {
			JSONObject coupon = items.getJSONObject(i);
			long until = coupon.optLong("validUntil");
			coupon.put("isComingSoon", coupon.optLong("validFrom") > now);
			coupon.put("claim", coupon.optBoolean("claim") && (until <= 0 || until >= now));
		}
		return new JSONObject().put("items", items);
	}

	/**
	 * The list of that id in the data file's "lists"; an unknown one is refused.
	 */
	private JSONArray list(String file, String listId) throws IOException, JSONException {
		JSONArray list = new JSONObject(readData(file)).getJSONObject("lists").optJSONArray(String.valueOf(listId));
		if (list == null) {
			throw new JSONException("No such list: " + listId);
		}
		return list;
	}

	/**
	 * The payment stand-in: takes a donation to a cause through one of the cause's providers, keeps
	 * it, and sends the browser on to the app's success address when payments go through
	 * (setDonationsPaid), else to its failure address. An unknown cause or provider is refused.
	 */
	private void donate(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		String id = query.get("id");
		JSONObject provider = new JSONObject(String.valueOf(query.get("provider")));
		JSONObject params = new JSONObject(String.valueOf(query.get("params")));
		JSONObject lists = new JSONObject(readData("donations.json")).getJSONObject("lists");
		boolean known = false;
		for (java.util.Iterator<String> names = lists.keys(); names.hasNext(); ) {
			JSONArray causes = lists.getJSONArray(names.next());
			for (int j = 0; j < causes.length(); j++) {
				JSONObject cause = causes.getJSONObject(j);
				JSONArray providers = cause.getJSONObject("payment").getJSONArray("providers");
				for (int k = 0; cause.getString("id").equals(id) && k < providers.length(); k++) {
					known |= providers.getJSONObject(k).getString("id").equals(provider.optString("id"));
				}
			}
		}
		if (!known) {
			throw new JSONException("No such cause or provider: " + id + ", " + provider.optString("id"));
		}
		boolean paid = mDonationsPaid;
		mDonations.add(new JSONObject().put("id", id).put("provider", provider.getString("id")).put("paid", paid));
		redirect(exchange, params.getString(paid ? "successUrl" : "failureUrl"));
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
	 * Catalogs (data/catalogs.json): a collection's top entries (/collection, by "id"), a
	 * category's entries (/items, by extraInfo's "parentId") or the items under the collection or
	 * a category whose name or description holds searchParams' "term" (/search); "take" of them
	 * from "skip" on, with paging.next asking for the ones after them. An unknown collection is
	 * refused.
	 */
	private JSONObject catalogEntries(String path, Map<String, String> query, String rawQuery) throws IOException, JSONException {
		JSONObject catalogs = new JSONObject(readData("catalogs.json"));
		String collectionId = path.endsWith("/collection") ? query.get("id") : query.get("collectionId");
		JSONObject collection = catalogs.getJSONObject("collections").optJSONObject(String.valueOf(collectionId));
		if (collection == null) {
			throw new JSONException("Unknown collection: " + collectionId);
		}
		JSONArray entries = collection.getJSONArray("entries");
		JSONObject answer = new JSONObject().put("id", collectionId);
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (path.endsWith("/collection")) {
			answer.put("name", collection.getString("name")).put("description", collection.getString("description"))
					.put("meta", collection.getJSONObject("meta"));
			for (int i = 0; i < entries.length(); i++) {
				if (!entries.getJSONObject(i).has("parentId")) {
					found.add(entries.getJSONObject(i));
				}
			}
		} else if (path.endsWith("/items")) {
			String parentId = new JSONObject(query.get("extraInfo")).getString("parentId");
			for (int i = 0; i < entries.length(); i++) {
				if (parentId.equals(entries.getJSONObject(i).optString("parentId"))) {
					found.add(entries.getJSONObject(i));
				}
			}
		} else {
			JSONObject search = new JSONObject(query.get("searchParams"));
			String term = search.getString("term").trim().toLowerCase();
			String parentId = search.optString("parentId", "");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				String text = (entry.optString("name") + " " + entry.optString("description")).toLowerCase();
				if (catalogs.getString("itemType").equals(entry.optString("type")) && text.contains(term)
						&& (parentId.isEmpty() || isUnder(entries, entry, parentId))) {
					found.add(entry);
				}
			}
		}
		return page(answer, "items", new JSONArray(found), query, path, rawQuery);
	}

	/**
	 * Whether the entry sits, at any depth, in the category with this id.
	 */
	private static boolean isUnder(JSONArray entries, JSONObject entry, String categoryId) throws JSONException {
		String parentId = entry.optString("parentId", "");
		while (!parentId.isEmpty()) {
			if (parentId.equals(categoryId)) {
				return true;
			}
			String next = "";
			for (int i = 0; i < entries.length(); i++) {
				if (parentId.equals(entries.getJSONObject(i).getString("id"))) {
					next = entries.getJSONObject(i).optString("parentId", "");
				}
			}
			parentId = next;
		}
		return false;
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

	/**
	 * "take" of the items from "skip" on (from the first, and all of them, when either is missing
	 * or empty).
	 */
	private static JSONArray slice(JSONArray items, Map<String, String> query) throws JSONException {
		int skip = (int) number(query.get("skip"), 0);
		int take = (int) number(query.get("take"), items.length());
		JSONArray page = new JSONArray();
		for (int i = skip; i < items.length() && i < skip + take; i++) {
			page.put(items.get(i));
		}
		return page;
	}

	/**
	 * Puts the slice of the items the query asks for under key in the answer and, when more are
	 * left, under paging.next this request (path and raw query) asking for the ones after them.
	 */
	private JSONObject page(JSONObject answer, String key, JSONArray items, Map<String, String> query, String path,
			String rawQuery) throws JSONException {
		int next = (int) number(query.get("skip"), 0) + (int) number(query.get("take"), items.length());
		answer.put(key, slice(items, query));
		if (next < items.length()) {
			String nextQuery = query.containsKey("skip") ? rawQuery.replaceAll("(^|&)skip=[^&]*", "$1skip=" + next)
					: rawQuery + "&skip=" + next;
			answer.put("paging", new JSONObject().put("next", getBaseUrl() + path + "?" + nextQuery));
		}
		return answer;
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
		return feed.put("items", slice(feed.getJSONArray("items"), query));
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
		return page(new JSONObject(), "items", new JSONArray(chosen), query, "/cms/calendar", rawQuery);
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
		// A key other than the app definition's gets a 403 and no script here. The real Maps
		// JavaScript API still serves the script for a bad key, and reports the failure in the
		// page (gm_authFailure) instead of refusing the request.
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
	private synchronized JSONObject feedPage(Map<String, String> query, String rawQuery) throws IOException, JSONException {
		String feedUrl = query.get("feedUrl");
		mFeedRequests.put(feedUrl, getFeedRequests(feedUrl) + 1);
		JSONObject feed = feeds().optJSONObject(feedUrl);
		if (feed == null) {
			throw new JSONException("Unknown feed: " + feedUrl);
		}
		return page(new JSONObject().put("title", feed.getString("title")), "items", feed.getJSONArray("items"), query,
				"/cms/feeds", rawQuery);
	}

	private JSONObject storeCatalog(String rootId) throws IOException, JSONException {
		JSONObject catalog = new JSONObject(readData("store.json")).getJSONObject("catalogs").optJSONObject(String.valueOf(rootId));
		if (catalog == null) {
			throw new JSONException("No such catalog: " + rootId);
		}
		return catalog.put("id", rootId);
	}

	/**
	 * The catalog, product or variant with the id at or under node, or null.
	 */
	private static JSONObject findStoreNode(JSONObject node, String id) throws JSONException {
		if (node.optString("id").equals(id)) {
			return node;
		}
		for (String key : new String[] {"items", "variants"}) {
			JSONArray children = node.optJSONArray(key);
			for (int i = 0; children != null && i < children.length(); i++) {
				JSONObject found = findStoreNode(children.getJSONObject(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collectProducts(JSONObject node, List<JSONObject> products) throws JSONException {
		JSONArray items = node.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if ("3".equals(item.optString("type"))) {
				products.add(item);
			} else {
				collectProducts(item, products);
			}
		}
	}

	/**
	 * Sorts the rows by "name" or by "price", in order 0 (ascending) or 1 (descending).
	 */
	private static void sortStoreRows(List<JSONObject> rows, JSONObject sort) {
		String field = sort == null ? "" : sort.optString("sortField");
		java.util.Comparator<JSONObject> order;
		if (field.equals("name")) {
			order = java.util.Comparator.comparing(row -> row.optString("name"));
		} else if (field.equals("price")) {
			order = java.util.Comparator.comparingDouble(row -> row.optJSONObject("payment") == null ? 0 : row.optJSONObject("payment").optDouble("price"));
		} else {
			return;
		}
		rows.sort(sort.optInt("sortOrder") == 1 ? order.reversed() : order);
	}

	/**
	 * The catalog service's answer: the root catalog (its payment under "root"), the shown catalog's
	 * name, type and product count, and its rows, sub-catalogs counting their products.
	 */
	private static JSONObject storeAnswer(JSONObject catalog, JSONObject shown, List<JSONObject> rows) throws JSONException {
		JSONArray items = new JSONArray();
		int products = 0;
		for (JSONObject row : rows) {
			if ("3".equals(row.optString("type"))) {
				items.put(row);
				products++;
			} else {
				List<JSONObject> under = new ArrayList<JSONObject>();
				collectProducts(row, under);
				items.put(new JSONObject().put("id", row.getString("id")).put("name", row.getString("name"))
						.put("type", row.getString("type")).put("totalItems", under.size()));
			}
		}
		return new JSONObject().put("collection", new JSONObject().put("id", catalog.getString("id")))
				.put("name", shown.getString("name")).put("type", shown.getString("type")).put("totalItems", products)
				.put("meta", catalog.getJSONObject("meta")).put("root", new JSONObject().put("payment", catalog.getJSONObject("payment")))
				.put("items", items);
	}

	/**
	 * A catalog's rows: storeItemId is the root catalog (rootId) or a catalog under it; "params"
	 * may ask for an order.
	 */
	private JSONObject storeItems(Map<String, String> query) throws IOException, JSONException {
		JSONObject catalog = storeCatalog(query.get("rootId"));
		JSONObject shown = findStoreNode(catalog, String.valueOf(query.get("storeItemId")));
		if (shown == null || "3".equals(shown.optString("type"))) {
			throw new JSONException("No such catalog: " + query.get("storeItemId"));
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray items = shown.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			rows.add(items.getJSONObject(i));
		}
		String params = query.get("params");
		sortStoreRows(rows, params == null || params.isEmpty() ? null : new JSONObject(params));
		return storeAnswer(catalog, shown, rows);
	}

	/**
	 * The products of the catalog whose names hold the search term, in any case.
	 */
	private JSONObject storeSearch(Map<String, String> query) throws IOException, JSONException {
		JSONObject catalog = storeCatalog(query.get("catalogId"));
		JSONObject search = new JSONObject(String.valueOf(query.get("searchParams")));
		String term = search.getString("term").toLowerCase();
		List<JSONObject> products = new ArrayList<JSONObject>();
		collectProducts(catalog, products);
		products.removeIf(product -> !product.optString("name").toLowerCase().contains(term));
		sortStoreRows(products, search);
		return storeAnswer(catalog, catalog, products);
	}

	/**
	 * The products of the cart's (or wishlist's) lines, in the lines' order; a product the catalog
	 * no longer has is left out.
	 */
	private JSONObject storeCart(JSONObject cart) throws IOException, JSONException {
		JSONObject catalog = storeCatalog(cart.optString("catalogId"));
		JSONArray lines = cart.getJSONArray("items");
		List<JSONObject> products = new ArrayList<JSONObject>();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject product = findStoreNode(catalog, lines.getJSONObject(i).getString("id"));
			if (product != null && "3".equals(product.optString("type"))) {
				products.add(product);
			}
		}
		JSONObject answer = storeAnswer(catalog, catalog, products);
		JSONArray wrapped = new JSONArray();
		for (int i = 0; i < products.size(); i++) {
			wrapped.put(new JSONObject().put("item", products.get(i)).put("status", 0));
		}
		return answer.put("items", wrapped);
	}

	/**
	 * The billing stand-in takes a cart to check out and keeps the order. It hands out the token to
	 * pay it with only when payments go through (setStorePaid); else it answers unpaid, with none.
	 */
	private JSONObject storeCheckoutToken(JSONObject cart) throws IOException, JSONException {
		JSONObject catalog = storeCatalog(cart.optString("catalogId"));
		JSONArray lines = cart.getJSONArray("items");
		for (int i = 0; i < lines.length(); i++) {
			if (findStoreNode(catalog, lines.getJSONObject(i).getString("id")) == null) {
				throw new JSONException("No such product: " + lines.getJSONObject(i).getString("id"));
			}
		}
		boolean paid = mStorePaid;
		String token = java.util.UUID.randomUUID().toString();
		mOrders.add(new JSONObject().put("catalogId", catalog.getString("id")).put("items", lines).put("paid", paid).put("token", token));
		return paid ? new JSONObject().put("token", token) : new JSONObject().put("paid", false);
	}

	/**
	 * The billing page a paid cart's token opens: it sends the browser on to the app's success
	 * address (or its failure address for an unpaid order).
	 */
	private void storeCheckoutCart(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		JSONObject params = new JSONObject(String.valueOf(query.get("purchaseParams")));
		synchronized (mOrders) {
			for (JSONObject order : mOrders) {
				if (order.optString("token").equals(query.get("token"))) {
					redirect(exchange, params.getString(order.getBoolean("paid") ? "successUrl" : "failureUrl"));
					return;
				}
			}
		}
		throw new JSONException("No such checkout: " + query.get("token"));
	}

	/**
	 * Buying a product (or a variant) at once: keeps the order and sends the browser on to the
	 * app's success address when payments go through, else to its failure address.
	 */
	private void storeBuyNow(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		String id = String.valueOf(query.get("productId"));
		JSONObject catalogs = new JSONObject(readData("store.json")).getJSONObject("catalogs");
		boolean known = false;
		for (java.util.Iterator<String> names = catalogs.keys(); names.hasNext(); ) {
			known |= findStoreNode(catalogs.getJSONObject(names.next()), id) != null;
		}
		if (!known) {
			throw new JSONException("No such product: " + id);
		}
		JSONObject params = new JSONObject(String.valueOf(query.get("purchaseParams")));
		boolean paid = mStorePaid;
		mOrders.add(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("id", id).put("quantity", params.getInt("quantity"))))
				.put("paid", paid));
		redirect(exchange, params.getString(paid ? "successUrl" : "failureUrl"));
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/**
	 * Ordering: keeps the order sent ({"order": {...}}) with a new order number and the status
	 * given; null (nothing kept) for an order without lines or personal details.
	 */
	private JSONObject takeOrder(String body, Map<String, String> query, String status) throws JSONException {
		JSONObject order = new JSONObject(body).optJSONObject("order");
		if (order == null || order.optJSONArray("items") == null || order.getJSONArray("items").length() == 0
				|| order.optJSONObject("personalDetails") == null) {
			return null;
		}
		synchronized (mMenuOrders) {
			order.put("orderNumber", String.valueOf(1001 + mMenuOrders.size())).put("status", status);
			order.put("provider", query.get("provider") == null ? null : new JSONObject(query.get("provider")));
			order.put("cartToken", "cart-" + order.getString("orderNumber"));
			mMenuOrders.add(order);
		}
		return order;
	}

	/**
	 * Ordering, ORDERING_CHECKOUT_BUYNOW: a cash order is placed; a card order (one with a
	 * stripeToken) is charged through the payment stand-in, which declines it with
	 * CRT_CHECKOUT_STRIPE_CARD_DECLINED unless payments were approved.
	 */
	private void checkout(HttpExchange exchange, String body, Map<String, String> query) throws IOException, JSONException {
		JSONObject order = takeOrder(body, query, "placed");
		if (order == null) {
			send(exchange, 400, error("No order lines or details"));
		} else if (order.has("stripeToken") && !mPaymentsApproved) {
			order.put("status", "declined");
			send(exchange, 402, new JSONObject(error("Card declined")).put("errorCode", "CRT_CHECKOUT_STRIPE_CARD_DECLINED").toString());
		} else {
			send(exchange, 200, result(new JSONObject().put("orderNumber", order.getString("orderNumber"))));
		}
	}

	private JSONObject pendingOrder(String token) throws JSONException {
		synchronized (mMenuOrders) {
			for (JSONObject order : mMenuOrders) {
				if (order.getString("cartToken").equals(token) && "pending".equals(order.getString("status"))) {
					return order;
				}
			}
		}
		return null;
	}

	/**
	 * Ordering, ORDERING_CHECKOUT_BUYNOW_EXTERNAL: the PayPal stand-in's checkout page of a pending
	 * order, with a pay and a cancel link.
	 */
	private void sendExternalCheckout(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		JSONObject order = pendingOrder(String.valueOf(query.get("token")));
		if (order == null) {
			send(exchange, 404, error("No pending order for " + query.get("token")));
			return;
		}
		order.put("purchaseParams", new JSONObject(query.get("purchaseParams")));
		String pay = "/ordering/external/pay?token=" + query.get("token");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		send(exchange, 200, "<html><body><p>Order " + order.getString("orderNumber") + ": " + order.opt("totalPrice")
				+ "</p><a id=\"pay\" href=\"" + pay + "&pay=true\">Pay</a> <a id=\"cancel\" href=\"" + pay + "&pay=false\">Cancel</a></body></html>");
	}

	/**
	 * Ordering: the PayPal stand-in's pay (or cancel) link; it redirects to the app's successUrl
	 * once paid, else (cancelled, or payments not approved) to its failureUrl.
	 */
	private void payExternal(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		JSONObject order = pendingOrder(String.valueOf(query.get("token")));
		if (order == null || !order.has("purchaseParams")) {
			send(exchange, 404, error("No pending order for " + query.get("token")));
			return;
		}
		boolean paid = "true".equals(query.get("pay")) && mPaymentsApproved;
		order.put("status", paid ? "paid" : "cancelled");
		redirect(exchange, order.getJSONObject("purchaseParams").getString(paid ? "successUrl" : "failureUrl"));
	}

	private synchronized JSONObject loyaltyLists() throws IOException, JSONException {
		if (mLoyaltyLists == null) {
			mLoyaltyLists = new JSONObject(readData("loyaltycards.json")).getJSONObject("lists");
		}
		return mLoyaltyLists;
	}

	/**
	 * Loyalty cards: "take" cards of a list from "skip" on, without their staff codes; an unknown
	 * list is refused.
	 */
	private JSONObject loyaltyCards(Map<String, String> query) throws IOException, JSONException {
		String listId = query.get("listId");
		JSONObject list = loyaltyLists().optJSONObject(listId);
		if (list == null) {
			throw new JSONException("Unknown card list: " + listId);
		}
		JSONArray cards = list.getJSONArray("items");
		JSONArray shown = slice(cards, query);
		JSONArray page = new JSONArray();
		for (int i = 0; i < shown.length(); i++) {
			JSONObject card = new JSONObject(shown.getJSONObject(i).toString());
			card.remove("code");
			page.put(card);
		}
		return new JSONObject().put("id", listId).put("name", list.getString("name"))
				.put("totalItems", cards.length()).put("items", page);
	}

	/**
	 * Loyalty cards: whether the code in the body ({"code": ...}) is the staff code of the card
	 * "cardId"; every check is kept. An unknown card is refused.
	 */
	private boolean checkStaffCode(Map<String, String> query, String body) throws IOException, JSONException {
		String cardId = query.get("cardId");
		JSONObject card = null;
		for (Iterator<String> lists = loyaltyLists().keys(); lists.hasNext();) {
			JSONArray cards = loyaltyLists().getJSONObject(lists.next()).getJSONArray("items");
			for (int i = 0; card == null && i < cards.length(); i++) {
				if (cards.getJSONObject(i).getString("id").equals(cardId)) {
					card = cards.getJSONObject(i);
				}
			}
		}
		if (card == null) {
			throw new JSONException("Unknown card: " + cardId);
		}
		String code = new JSONObject(body).optString("code", null);
		boolean accepted = card.getString("code").equals(code);
		mCodeChecks.add(new JSONObject().put("cardId", cardId).put("code", code).put("accepted", accepted));
		return accepted;
	}

	private JSONObject location(String providerId, String locationId) throws IOException, JSONException {
		JSONObject provider = new JSONObject(readData("scheduling.json")).getJSONObject("providers").optJSONObject(String.valueOf(providerId));
		JSONObject location = provider == null ? null : provider.getJSONObject("locations").optJSONObject(String.valueOf(locationId));
		if (location == null) {
			throw new JSONException("No such location: " + providerId + "/" + locationId);
		}
		return location;
	}

	private static JSONObject find(JSONArray array, String id) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString("id").equals(id)) {
				return array.getJSONObject(i);
			}
		}
		throw new JSONException("No such id: " + id);
	}

	private static JSONArray withoutHours(JSONArray services) throws JSONException {
		JSONArray answer = new JSONArray();
		for (int i = 0; i < services.length(); i++) {
			JSONObject service = new JSONObject(services.getJSONObject(i).toString());
			service.remove("hours");
			answer.put(service);
		}
		return answer;
	}

	/**
	 * Scheduling: the free slots of a service on the day "startDate" (epoch milliseconds) falls
	 * on, for the staff member "personnelId" or, when it is empty, for all its staff.
	 */
	private JSONArray timeSlots(Map<String, String> query) throws IOException, JSONException {
		JSONObject location = location(query.get("providerId"), query.get("locationId"));
		JSONObject service = find(location.getJSONArray("services"), query.get("serviceId"));
		LocalDate day = Instant.ofEpochMilli(Long.parseLong(query.get("startDate"))).atZone(ZoneId.systemDefault()).toLocalDate();
		return freeSlots(location, service, query.get("personnelId"), day);
	}

	/**
	 * Scheduling: the first three free slots of any service and staff member from "dateFrom"
	 * (yyyy-MM-dd) on, over two weeks.
	 */
	private JSONArray nextTimeSlots(Map<String, String> query) throws IOException, JSONException {
		JSONObject location = location(query.get("providerId"), query.get("locationId"));
		List<JSONObject> slots = new ArrayList<JSONObject>();
		LocalDate from = LocalDate.parse(query.get("dateFrom"));
		for (int d = 0; d < 14; d++) {
			JSONArray services = location.getJSONArray("services");
			for (int i = 0; i < services.length(); i++) {
				JSONArray free = freeSlots(location, services.getJSONObject(i), "", from.plusDays(d));
				for (int j = 0; j < free.length(); j++) {
					slots.add(free.getJSONObject(j));
				}
			}
		}
		slots.sort(Comparator.comparing((JSONObject slot) -> slot.optString("startTime")));
		return new JSONArray(slots.subList(0, Math.min(3, slots.size())));
	}

	/**
	 * The service's slots on the day within its opening hours, one after another, that are still to
	 * come and that no appointment of the staff member overlaps.
	 */
	private JSONArray freeSlots(JSONObject location, JSONObject service, String personnelId, LocalDate day) throws JSONException {
		JSONArray slots = new JSONArray();
		JSONArray hours = service.getJSONObject("hours").optJSONArray(day.getDayOfWeek().name());
		if (hours == null) {
			return slots;
		}
		int duration = service.getInt("duration");
		JSONArray personnel = service.getJSONArray("personnel");
		for (int p = 0; p < personnel.length(); p++) {
			String person = personnel.getJSONObject(p).getString("id");
			if (personnelId != null && !personnelId.isEmpty() && !personnelId.equals(person)) {
				continue;
			}
			LocalDateTime close = day.atTime(LocalTime.parse(hours.getString(1)));
			for (LocalDateTime start = day.atTime(LocalTime.parse(hours.getString(0))); !start.plusMinutes(duration).isAfter(close);
					start = start.plusMinutes(duration)) {
				if (start.isAfter(LocalDateTime.now()) && !isBooked(person, start, start.plusMinutes(duration))) {
					slots.put(new JSONObject().put("personnelId", person).put("serviceId", service.getString("id"))
							.put("startTime", start.toString()).put("duration", duration)
							.put("timeZone", location.getString("timeZone")).put("price", service.getJSONObject("price")));
				}
			}
		}
		return slots;
	}

	private boolean isBooked(String personnelId, LocalDateTime start, LocalDateTime end) throws JSONException {
		for (JSONObject appointment : getAppointments()) {
			LocalDateTime bookedStart = LocalDateTime.parse(appointment.getString("startTime"));
			if (appointment.getString("personnelId").equals(personnelId) && bookedStart.isBefore(end)
					&& bookedStart.plusMinutes(appointment.getInt("duration")).isAfter(start)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scheduling: books the body's slot for the user; a phone number of fewer than seven digits is
	 * refused (INVALID_PHONE_NUMBER), and so is a slot that isn't free (TIMESLOT_UNAVAILABLE).
	 */
	private void createAppointment(HttpExchange exchange, Map<String, String> query, JSONObject body) throws IOException, JSONException {
		String digits = body.optString("phone").replaceAll("[^0-9]", "");
		if (digits.length() < 7 || digits.length() > 15) {
			send(exchange, 400, new JSONObject().put("success", false).put("errorCode", "INVALID_PHONE_NUMBER").toString());
			return;
		}
		JSONObject slot = body.getJSONObject("timeSlot");
		JSONObject appointment;
		try {
			appointment = book(query.get("userId"), query.get("providerId"), body.getString("placeId"), body.getString("service"),
					slot.getString("personnelId"), slot.getString("startTime"));
		} catch (JSONException e) {
			send(exchange, 409, new JSONObject().put("success", false).put("errorCode", "TIMESLOT_UNAVAILABLE").toString());
			return;
		}
		appointment.put("firstName", body.optString("firstName")).put("lastName", body.optString("lastName"))
				.put("phone", body.optString("phone")).put("email", body.optString("email"));
		send(exchange, 200, result(new JSONObject().put("id", appointment.getString("id"))));
	}

	/**
	 * Scheduling: the user's appointments at the location, with their service, staff member and
	 * place spelt out.
	 */
	private JSONArray appointments(Map<String, String> query) throws IOException, JSONException {
		JSONObject location = location(query.get("providerId"), query.get("locationId"));
		JSONArray items = new JSONArray();
		for (JSONObject appointment : getAppointments()) {
			if (appointment.getString("userId").equals(query.get("userId")) && appointment.getString("locationId").equals(query.get("locationId"))) {
				JSONObject service = find(location.getJSONArray("services"), appointment.getString("serviceId"));
				items.put(new JSONObject().put("id", appointment.getString("id")).put("status", "SCHEDULED")
						.put("startTime", appointment.getString("startTime")).put("timeZone", location.getString("timeZone"))
						.put("service", withoutHours(new JSONArray().put(service)).getJSONObject(0))
						.put("personnel", find(service.getJSONArray("personnel"), appointment.getString("personnelId")))
						.put("location", location.getJSONObject("address")));
			}
		}
		return items;
	}

	private JSONObject deleteAppointment(Map<String, String> query) throws JSONException {
		synchronized (mAppointments) {
			for (JSONObject appointment : mAppointments) {
				if (appointment.getString("id").equals(query.get("id")) && appointment.getString("userId").equals(query.get("userId"))) {
					mAppointments.remove(appointment);
					return new JSONObject().put("deleted", query.get("id"));
				}
			}
		}
		throw new JSONException("No such appointment: " + query.get("id"));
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
			// Any method but POST takes the user's like off, GET included. On the Graph API, a GET
			// of a post's likes lists them, and only DELETE unlikes.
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
		// Twitter's v1.1 API wants OAuth on every request and pages with max_id and since_id.
		// There, user_timeline answers with a bare array of tweets and search with "statuses".
		// This stub checks no authorization, pages with skip and count, and wraps the tweets as
		// "tweets" in the backend's success/result shape.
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
	private synchronized JSONObject liveAlbumPhotos(Map<String, String> query, String rawQuery) throws IOException, JSONException {
		JSONObject album = liveAlbums().optJSONObject(String.valueOf(query.get("userName")));
		if (album == null) {
			throw new JSONException("Unknown album: " + query.get("userName"));
		}
		JSONArray photos = album.getJSONArray("photos");
		JSONObject answer = new JSONObject(album, new String[] {"albumName", "albumDisplayName", "coverPhotoUrl", "description", "opeanSearch"});
		answer.put("title", album.getString("albumDisplayName")).put("totalPhotos", String.valueOf(photos.length()));
		return page(answer, "photos", photos, query, "/livealbum/photos", rawQuery);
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
