/*
 * Checks two rules behind the list pages. The first is ComparableList's filter and compare
 * settings as seen through its contents, size and get. The second is PageFeedImpl's paging,
 * in-memory answers and refresh, exercised through TitlesFeed, which reads the "news" feed two
 * items at a time. The feed test launches the app against the backend first, so that feed requests
 * can go out. load then issues one call and blocks on the callback's flag, which keeps the calls
 * strictly in sequence.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.zalnovio.app.pages.data.ComparableList;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed rules the list pages rest on: ordering and filtering of a feed's items, and paging
 * and caching of a feed fetched from the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

	@Test
	public void comparableListFiltersThenSortsAndKeepsSourceOrderWithout() {
		ComparableList<String> list = new ComparableList<String>();
		list.addAll(List.of("pear", "fig", "apple", "kiwi"));
		// "fig" has three letters and is hidden; the survivors keep their insertion order.
		list.setFilter(item -> item.length() > 3);
		assertEquals(List.of("pear", "apple", "kiwi"), new ArrayList<String>(list));

		// With a comparator set, later adds are filtered and sorted too: "yam" is hidden and
		// "banana" lands between "apple" and "kiwi", so size and get see 4 items, not 6.
		list.setCompareMethod((a, b) -> a.compareTo(b));
		list.add("banana");
		list.add("yam");
		assertEquals(List.of("apple", "banana", "kiwi", "pear"), new ArrayList<String>(list));
		assertEquals(4, list.size());
		assertEquals("apple", list.get(0));

		// Clearing both brings back all six items in insertion order, which shows that filtering
		// hid items rather than dropping them.
		list.setFilter(null);
		list.setCompareMethod(null);
		assertEquals(List.of("pear", "fig", "apple", "kiwi", "banana", "yam"), new ArrayList<String>(list));
	}

	@Test
	public void feedPagesThroughItsItemsAndAnswersFromMemoryUntilRefreshed() throws Exception {
		// The app loads the service map; its page has no feed of its own.
		BackendStub backend = BackendStub.start(0, "home");
		try {
			AppDriver.waitForApp(AppDriver.launch());
			TitlesFeed feed = new TitlesFeed();
			// With a take size of 2, the first page holds two of the three posts, so hasMore is
			// true.
			Result first = load(feed, Load.INITIAL);
			assertEquals(List.of("Spring menu is here", "Longer opening hours"), first.items);
			assertTrue(first.hasMore);

			Result next = load(feed, Load.NEXT);
			assertEquals(List.of("Meet our new chef"), next.items);
			assertFalse(next.hasMore);
			assertEquals(3, feed.getFeedItemsCount());

			// A second initial load answers from memory with all three held items and sends no
			// request, so the request count stays at 2.
			Result cached = load(feed, Load.INITIAL);
			assertEquals(3, cached.items.size());
			assertEquals(2, backend.getFeedRequests("news"));

			// A refresh drops the held pages and fetches the first page again, bringing the count
			// back to 2 items and the requests to 3.
			Result refreshed = load(feed, Load.REFRESH);
			assertEquals(2, refreshed.items.size());
			assertEquals(2, feed.getFeedItemsCount());
			assertEquals(3, backend.getFeedRequests("news"));
		} finally {
			backend.stop();
		}
	}

	private enum Load { INITIAL, NEXT, REFRESH }

	private static class Result {
		List<String> items;
		boolean hasMore;
	}

	/**
	 * The callback fills result and raises the flag, and AppDriver.waitFor polls that flag; the
	 * flag is a one-element array because a lambda cannot assign a local.
	 */
	private static Result load(TitlesFeed feed, Load load) {
		final Result result = new Result();
		final boolean[] done = {false};
		IPageData.IPageFeedData.IPageFeedCallback<Void, String> callback = (header, items, hasMore, succeeded) -> {
			// Copies the items, so later changes to the feed's list do not alter what the test
			// asserts on.
			result.items = items == null ? null : new ArrayList<String>(items);
			result.hasMore = hasMore;
			done[0] = true;
		};
		if (load == Load.INITIAL) {
			feed.getFeedInitialItems(callback);
		} else if (load == Load.NEXT) {
			feed.getFeedNextItems(callback);
		} else {
			feed.refreshFeedItems(callback);
		}
		AppDriver.waitFor("the feed items", () -> done[0]);
		return result;
	}

	/**
	 * The blog's news feed read two posts at a time, each post as its title.
	 */
	private static class TitlesFeed extends PageFeedImpl<Void, String> {
		TitlesFeed() {
			super(null);
		}

		@Override
		protected int getTakeSize() {
			return 2;
		}

		@Override
		protected String getServiceMapKey() {
			return "CMS_FEEDS_GET";
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put("feedUrl", "news");
		}

		@Override
		public IResponseHandler<Void, String> getResponseHandler() {
			return new IResponseHandler<Void, String>() {
				@Override
				protected Pair<Void, List<String>> parseResult(JSONObject response, Void header) {
					// Each item contributes its "title" via optString, which yields "" for a
					// missing title; the header half of the pair is null because the header type
					// is Void.
					JSONArray items = response.optJSONArray("items");
					List<String> titles = new ArrayList<String>();
					for (int i = 0; i < items.length(); i++) {
						titles.add(items.optJSONObject(i).optString("title"));
					}
					return new Pair<Void, List<String>>(null, titles);
				}
			};
		}
	}
}
