/*
 * Runs the blog page end to end under Robolectric against a backend stub that serves the blog
 * page. Each test launches the app through AppDriver and waits for a known post title to appear as
 * a row. It then clicks rows, tabs, the refresh action or the reload button, and checks the texts
 * shown under the page content. Between steps, the stub's feeds are changed, or set to fail, to
 * control what the app's next request gets back. Every wait polls the main looper, because network
 * answers reach the app through it.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The blog page: its feeds' posts listed under feed tabs, a post's details, refresh and a feed
 * that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {
	/**
	 * Started fresh for each test; the tablet test swaps it for a stub that serves two pages, and
	 * tearDown stops whichever one is current.
	 */
	private BackendStub mBackend;
	private ConduitFragAct mActivity;

	@Before
	public void setUp() throws Exception {
		// Started before launch so the app's first requests reach it.
		mBackend = BackendStub.start(0, "blog");
		mActivity = AppDriver.launch();
		// Returns once the app container is shown and the header has children, so the page views
		// exist before any test looks them up.
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void listsPostsAndOpensOne() {
		// The first title of the News feed marks the feed as loaded; the other titles and a
		// summary are checked only after that.
		ListView list = waitForRows("Spring menu is here");
		assertTrue(pageTexts().containsAll(List.of("Longer opening hours", "Meet our new chef", "Open until midnight on Fridays.")));

		// With a null view, position 1 and id 1, the second row is clicked, and its title must
		// come first on the detail page.
		list.performItemClick(null, 1, 1);
		AppDriver.waitFor("the post", () -> AppDriver.isShown(mActivity, R.id.blog_detail_page_title));
		List<String> details = pageTexts();
		assertEquals("Longer opening hours", details.get(0));
		assertFalse(AppDriver.isShown(mActivity, R.id.show_on_map_button_container));
	}

	@Test
	public void tabsSwitchFeeds() {
		waitForRows("Spring menu is here");
		// The tab strip is the first child of tabs_container, and its children are the tabs in
		// order, so their texts give the feed names.
		ViewGroup tabs = ((ViewGroup) ((ViewGroup) content().findViewById(R.id.tabs_container)).getChildAt(0));
		assertEquals(List.of("News", "Tips"), AppDriver.texts(tabs));
		// The second tab switches to the Tips feed: the old feed's rows must go and that tab must
		// be marked selected.
		tabs.getChildAt(1).performClick();
		waitForRows("Keep herbs fresh");
		assertFalse(pageTexts().contains("Spring menu is here"));
		assertTrue(tabs.getChildAt(1).isSelected());
	}

	@Test
	public void refreshReloadsTheFeed() throws Exception {
		waitForRows("Spring menu is here");
		// The stub's news feed gets a new post, which the list can only show after fetching again,
		// since the first load is already done.
		mBackend.addFeedItem("news", new JSONObject().put("id", "n0").put("title", "Terrace opens today").put("datetime", 1714636800));
		((ViewGroup) mActivity.findViewById(R.id.actions_container)).getChildAt(0).performClick();
		// The first child of actions_container acts as refresh, and the new title appearing proves
		// the list fetched again.
		waitForRows("Terrace opens today");
		// Worked count: the first load plus the refresh make two news requests, so nothing else
		// fetched that feed.
		assertEquals(2, mBackend.getFeedRequests("news"));
	}

	@Test
	public void failedFeedShowsItsErrorAndReloads() {
		waitForRows("Spring menu is here");
		// The feed is set to fail before its tab is first opened, so that first load is the one
		// that errors.
		mBackend.setFeedFailing("tips", true);
		ViewGroup tabs = ((ViewGroup) ((ViewGroup) content().findViewById(R.id.tabs_container)).getChildAt(0));
		tabs.getChildAt(1).performClick();
		AppDriver.waitFor("the error", () -> AppDriver.isShown(mActivity, R.id.reload_btn));
		assertTrue(pageTexts().containsAll(List.of("The app could not load", "Check your connection and try again.", "Reload")));

		// Once the feed answers again, the reload button must fetch it again and the error view
		// must go away.
		mBackend.setFeedFailing("tips", false);
		mActivity.findViewById(R.id.reload_btn).performClick();
		waitForRows("Sharper knives");
		assertFalse(AppDriver.isShown(mActivity, R.id.reload_btn));
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletShowsNoEmptyPaneThenThePostBesideTheList() throws Exception {
		// Replaces the setUp stub with one serving about us and then the blog; the new launch
		// closes the activity from setUp.
		mBackend.stop();
		mBackend = BackendStub.start(0, "aboutus", "blog");
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
		AppDriver.waitFor("the about us page", () -> pageTexts().contains("Zalnovio Cafe"));
		// On a tablet the page sits beside a detail pane, and with nothing chosen that pane must
		// not show.
		assertFalse("an empty detail pane beside the page", AppDriver.isShown(mActivity, R.id.detail_content));

		// Tablets navigate by the sliding menu.
		RecyclerView menu = mActivity.findViewById(R.id.recycler_view);
		// The holder for row 1 exists only once the menu has laid out its rows, so the test polls
		// for it before clicking.
		AppDriver.waitFor("the menu rows", () -> menu.findViewHolderForAdapterPosition(1) != null);
		menu.findViewHolderForAdapterPosition(1).itemView.performClick();
		ListView list = waitForRows("Spring menu is here");
		// On the tablet, clicking a post fills the detail pane while the list stays shown.
		list.performItemClick(null, 1, 1);
		ViewGroup pane = mActivity.findViewById(R.id.detail_content);
		AppDriver.waitFor("the post beside the list", () -> AppDriver.texts(pane).contains("Longer opening hours"));
		assertTrue(list.isShown());
	}

	private ViewGroup content() {
		return mActivity.findViewById(R.id.app_content);
	}

	private List<String> pageTexts() {
		return AppDriver.texts(content());
	}

	/**
	 * Waits for the title, then casts the page's adapter_view to ListView; the cast fails if the
	 * page uses another kind of adapter view.
	 */
	private ListView waitForRows(String title) {
		AppDriver.waitFor("the post " + title, () -> pageTexts().contains(title));
		View list = content().findViewById(R.id.adapter_view);
		return (ListView) list;
	}
}
