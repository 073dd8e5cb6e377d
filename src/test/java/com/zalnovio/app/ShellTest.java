/*
 * Launches the whole app in Robolectric against a BackendStub and checks start-up, the header,
 * page switching and the activity life-cycle. start passes a navigation type and page ids to the
 * stub, and the app builds its shell from the definition the stub then serves. Types 0 to 5 are
 * each driven through their own view: bottom tabs, top tabs, a list, a grid, a sliding menu and a
 * dynamic grid. Helpers wait for views before clicking them, and assertOpens identifies the open
 * page by the "/web/<id>.html" ending of its URL.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The app as it starts: loading from the backend stand-in, the header, and switching pages in
 * each of the six navigation types.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * The tabs show a fourth entry, Info, beyond these three ids.
	 */
	private static final String[] SHELL_PAGES = {"home", "news", "about"};
	private BackendStub mBackend;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	/**
	 * Starts the app on the pages given, or on the shell's pages when none are.
	 */
	private ConduitFragAct start(int navigationType, String... pageIds) throws Exception {
		// An empty varargs call serves SHELL_PAGES; start(0, "blog") serves only the blog page.
		mBackend = BackendStub.start(navigationType, pageIds.length == 0 ? SHELL_PAGES : pageIds);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	@Test
	public void startShowsTranslatedColouredHeaderTabsAndFirstPage() throws Exception {
		ConduitFragAct activity = start(0);
		// openPageUrl stays null until a page has opened.
		AppDriver.waitFor("the first page", () -> AppDriver.openPageUrl(activity) != null);

		TextView title = activity.findViewById(R.id.header_text);
		assertEquals("Zalnovio Demo", title.getText().toString());
		// The colour is compared as the int that Color.parseColor gives for the hex string.
		assertEquals(Color.parseColor("#F5F7FA"), title.getCurrentTextColor());
		assertEquals(Arrays.asList("Home", "News", "About", "Info"),
				AppDriver.texts(activity.findViewById(R.id.bottom_tabs_container)));
		assertTrue(AppDriver.openPageUrl(activity).endsWith("/web/home.html"));
		// The page controller in focus must be home as well, not only the URL.
		assertEquals("home", Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs()
				.getIPageData().getId());
	}

	@Test
	public void bottomTabsSwitchPages() throws Exception {
		ConduitFragAct activity = start(0);
		// Child 1 of the bottom tabs is News.
		tabs(activity, R.id.bottom_tabs_container).getChildAt(1).performClick();
		assertOpens(activity, "news");
	}

	@Test
	public void topTabsSwitchPages() throws Exception {
		ConduitFragAct activity = start(1);
		// Child 2 of the top tabs is About.
		tabs(activity, R.id.top_tabs_container).getChildAt(2).performClick();
		assertOpens(activity, "about");
	}

	@Test
	public void listSwitchesPages() throws Exception {
		ConduitFragAct activity = start(2);
		AbsListView list = waitForView(activity, android.R.id.list);
		// No row view is passed; position 1 is the second page, news.
		list.performItemClick(null, 1, 1);
		assertOpens(activity, "news");
	}

	@Test
	public void gridSwitchesPages() throws Exception {
		ConduitFragAct activity = start(3);
		// In grid mode the grid is the first child of app_content, so it is awaited by its type.
		AppDriver.waitFor("the grid", () -> homeView(activity) instanceof AbsListView);
		((AbsListView) homeView(activity)).performItemClick(null, 2, 2);
		assertOpens(activity, "about");
	}

	@Test
	public void slidingMenuOpensFirstPageAndSwitchesPages() throws Exception {
		ConduitFragAct activity = start(4);
		// This navigation type opens home with no click.
		assertOpens(activity, "home");
		RecyclerView menu = waitForView(activity, R.id.recycler_view);
		// The menu's own header is found through the recycler's parent and shows the app title.
		TextView menuTitle = ((View) menu.getParent()).findViewById(R.id.header_text);
		assertEquals("Zalnovio Demo", menuTitle.getText().toString());
		// A holder for position 1 exists only once the rows are laid out.
		AppDriver.waitFor("the menu rows", () -> menu.findViewHolderForAdapterPosition(1) != null);
		menu.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertOpens(activity, "news");
	}

	@Test
	public void dynamicGridSwitchesPages() throws Exception {
		ConduitFragAct activity = start(5);
		ViewGroup grid = waitForView(activity, R.id.grid_view);
		// One cell per served page.
		AppDriver.waitFor("the grid cells", () -> grid.getChildCount() == 3);
		grid.getChildAt(1).performClick();
		assertOpens(activity, "news");
	}

	@Test
	public void failedLoadShowsRetryThatThenLoads() throws Exception {
		// No stub is running yet, so the first load fails and the failure view shows instead of
		// the app.
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitFor("the failure", () -> AppDriver.isShown(activity, R.id.failure_view));
		assertEquals(Arrays.asList("Something went wrong", "Retry"), AppDriver.texts(activity.findViewById(R.id.failure_view)));
		assertFalse(AppDriver.isShown(activity, R.id.app_container));

		// Starting the stub only now makes the retry succeed.
		mBackend = BackendStub.start(0, SHELL_PAGES);
		activity.findViewById(R.id.retry_button).performClick();
		AppDriver.waitForApp(activity);
		assertFalse(AppDriver.isShown(activity, R.id.failure_view));
	}

	@Test
	public void backFirstWarnsThenLeavesWithTabs() throws Exception {
		ConduitFragAct activity = start(0, "blog");
		AbsListView posts = waitForView(activity, R.id.adapter_view);
		// More than one post is needed so that position 1 exists.
		AppDriver.waitFor("the posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() > 1);
		posts.performItemClick(null, 1, 1);
		AppDriver.waitFor("the post", () -> AppDriver.isShown(activity, R.id.blog_detail_page_title));
		activity.onBackPressed();
		AppDriver.waitFor("the list again", () -> !AppDriver.isShown(activity, R.id.blog_detail_page_title));
		assertTrue(AppDriver.isShown(activity, R.id.adapter_view));
		// Back from the post returns to the list without a toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		// On the list, the first back only shows the toast and keeps the activity; the second one
		// finishes it.
		assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void usageRecordsReachTheBackendInBatches() throws Exception {
		ConduitFragAct activity = start(0);
		ViewGroup tabs = tabs(activity, R.id.bottom_tabs_container);
		// Each opening of the info page is a usage record; ten of them make a batch.
		for (int i = 0; i < 10 && mBackend.getUsages().isEmpty(); i++) {
			tabs.getChildAt(3).performClick();
			AppDriver.waitFor("the info page", () -> AppDriver.isShown(activity, R.id.app_version));
		}
		AppDriver.waitFor("the usage batch", () -> !mBackend.getUsages().isEmpty());
		int infoOpenings = 0;
		for (JSONObject usage : mBackend.getUsages()) {
			// Only records with eventType 21 whose meta type is "6" are counted.
			if (usage.getInt("eventType") == 21 && "6".equals(usage.getJSONObject("meta").optString("type"))) {
				infoOpenings++;
			}
		}
		assertTrue(infoOpenings >= 9);
	}

	@Test
	public void recreatedAppLoadsAgain() throws Exception {
		mBackend = BackendStub.start(0, SHELL_PAGES);
		// build returns an ActivityController, which the test needs to recreate the activity.
		ActivityController<ConduitFragAct> app = AppDriver.build().setup();
		AppDriver.waitForApp(app.get());
		tabs(app.get(), R.id.bottom_tabs_container).getChildAt(1).performClick();
		assertOpens(app.get(), "news");

		// recreate gives a new activity instance that has to load again and rebuild the same tabs.
		ConduitFragAct recreated = app.recreate().get();
		AppDriver.waitForApp(recreated);
		assertEquals(Arrays.asList("Home", "News", "About", "Info"),
				AppDriver.texts(recreated.findViewById(R.id.bottom_tabs_container)));
	}

	@Test
	public void appLoadedInTheBackgroundShowsWhenBack() throws Exception {
		mBackend = BackendStub.start(0, SHELL_PAGES);
		ActivityController<ConduitFragAct> app = AppDriver.build().setup();
		// The activity is paused, saved and stopped before the pages arrive, and the wait below
		// lets loading finish while it is stopped.
		app.pause().saveInstanceState(new Bundle()).stop();
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		AppDriver.waitFor("the pages", () -> appData.getPages() != null && !appData.getPages().isEmpty());
		long later = System.currentTimeMillis() + 500;
		// 500 ms more of wall time pass while the activity stays stopped.
		AppDriver.waitFor("a moment more", () -> System.currentTimeMillis() > later);

		// After restart and resume, the same activity must show the app that finished loading in
		// the background.
		app.restart().resume();
		AppDriver.waitForApp(app.get());
	}

	private static ViewGroup tabs(ConduitFragAct activity, int containerId) {
		ViewGroup container = activity.findViewById(containerId);
		// The inner tabs_container appears only after the app has loaded, so it is awaited before
		// being returned.
		AppDriver.waitFor("the tabs", () -> container.findViewById(R.id.tabs_container) != null);
		return container.findViewById(R.id.tabs_container);
	}

	private static View homeView(ConduitFragAct activity) {
		ViewGroup content = activity.findViewById(R.id.app_content);
		// null while app_content has no children.
		return content.getChildCount() > 0 ? content.getChildAt(0) : null;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V waitForView(ConduitFragAct activity, int id) {
		// The cast is unchecked, so the caller's declared view type must match the view's real
		// type.
		AppDriver.waitFor("view " + id, () -> activity.findViewById(id) != null);
		return (V) activity.findViewById(id);
	}

	private static void assertOpens(ConduitFragAct activity, String page) {
		// String.valueOf turns a null URL into "null", so the check is simply false until a page
		// has opened.
		AppDriver.waitFor(page + " to open", () -> String.valueOf(AppDriver.openPageUrl(activity)).endsWith("/web/" + page + ".html"));
	}
}
