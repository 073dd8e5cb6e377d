package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.utils.businesshours.OpeningTime;
import com.zalnovio.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import saschpe.android.customtabs.WebViewActivity;

/**
 * The reviews page (feeds with their ratings, a feed's reviews, a review's page) and the branches
 * page (list by distance, a branch's hours, call, mail, navigate), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ReviewsBranchesTest {
	private static final List<String> NAMES = Arrays.asList("North Harbour", "Old Town", "Online Shop", "Riverside");
	private BackendStub mBackend;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	/**
	 * Only the named page is served, and each test expects the app to come up on it.
	 */
	private ConduitFragAct start(String page) throws Exception {
		mBackend = BackendStub.start(0, page);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	@Test
	public void readsReviewsWithRatingsAndOpensOne() throws Exception {
		ConduitFragAct activity = start("reviews");
		AppDriver.waitFor("the review feeds", () -> content(activity).contains("3 reviews on Zalnovio Guests"));
		assertTrue(content(activity).containsAll(Arrays.asList("Guest reviews", "Reviews on the web")));
		// A rating of four shows as star_4 selected and star_5 not; three, further down, as star_3
		// selected and star_4 not.
		assertTrue(row(activity, "Guest reviews").findViewById(R.id.star_4).isSelected());
		assertFalse(row(activity, "Guest reviews").findViewById(R.id.star_5).isSelected());

		// Position 0 is the guests feed, whose rows are reviews; position 1 in the next test is
		// the web feed, which opens a page instead.
		list(activity).performItemClick(null, 0, 0);
		AppDriver.waitFor("the reviews", () -> content(activity).contains("Lovely evening"));
		assertTrue(content(activity).containsAll(Arrays.asList("by Ana Ruiz", "Good but slow", "Nice terrace.")));
		assertTrue(row(activity, "Lovely evening").findViewById(R.id.star_5).isSelected());
		assertTrue(row(activity, "Good but slow").findViewById(R.id.star_3).isSelected());
		assertFalse(row(activity, "Good but slow").findViewById(R.id.star_4).isSelected());

		click(activity, "Lovely evening");
		// Opening a single review starts WebViewActivity on the reviews page URL.
		assertTrue(openedUrl(activity).endsWith("/web/reviews.html"));
	}

	@Test
	public void webReviewFeedOpensItsPageInsteadOfReviews() throws Exception {
		ConduitFragAct activity = start("reviews");
		AppDriver.waitFor("the review feeds", () -> content(activity).contains("Reviews on the web"));
		list(activity).performItemClick(null, 1, 1);
		assertTrue(openedUrl(activity).endsWith("/web/reviews.html"));
		assertFalse(content(activity).contains("Lovely evening"));
	}

	@Test
	public void listsBranchesNearestFirstAndOpensOneToCallMailAndNavigate() throws Exception {
		// Set before start so the fix is already there when the list is built; from 48.0, 11.0 the
		// list turns from the server's order to nearest first.
		setLocation(48.0, 11.0);
		ConduitFragAct activity = start("branches");
		AppDriver.waitFor("the branches", () -> content(activity).contains("Riverside"));
		assertEquals(Arrays.asList("Old Town", "Riverside", "North Harbour", "Online Shop"), branchNames(activity));
		assertTrue(content(activity).containsAll(Arrays.asList("4 branches", "Always open", "5 Market Square, Oldtown")));

		click(activity, "Old Town");
		AppDriver.waitFor("the branch", () -> content(activity).contains("Mail us"));
		assertTrue(content(activity).containsAll(Arrays.asList("Opening hours", "Call", "Mail")));
		// Each click starts one activity and openedUrl takes the next intent off the queue, so
		// call and mail are checked in the order they were clicked.
		click(activity, "Call us");
		assertEquals("tel:+4989222222", openedUrl(activity));
		click(activity, "Mail us");
		assertEquals("mailto:oldtown@zalnovio.example", openedUrl(activity));
		click(activity, "5 Market Square, Oldtown");
		// The address starts a map view intent with the branch's coordinates, not a
		// WebViewActivity.
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?q=48.14,11.58", map.getDataString());
	}

	@Test
	public void withoutLocationBranchesKeepTheServersOrder() throws Exception {
		ConduitFragAct activity = start("branches");
		AppDriver.waitFor("the branches", () -> content(activity).contains("Riverside"));
		// With no last known fix the list keeps the order the server sent, which equals NAMES.
		assertEquals(NAMES, branchNames(activity));
	}

	@Test
	public void openingHoursRules() throws Exception {
		ConduitFragAct activity = start("branches");
		AppDriver.waitFor("the branches", () -> content(activity).contains("Riverside"));
		// Reads the page data behind the screen, so OpeningTime is tested on the parsed hours;
		// item 1 is Old Town in server order.
		IBranchesPageData.IBranchesFeedData feed = ((IBranchesPageData) Injector.getInstance()
				.inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData()).getContent(0);
		OpeningTime oldTown = feed.getFeedItem(1).getBranchesOpeningTime();
		// Old Town keeps UTC+1: Monday 09:00-17:00, Friday 09:00-12:00 and 18:00-22:00, Saturday
		// 20:00-02:00, Sunday listed with no hours. 2024-01-01 was a Monday.
		assertTrue("open now", oldTown.isOpenAt(branchTime(Calendar.MONDAY, 10, 0)));
		assertFalse("closed after hours", oldTown.isOpenAt(branchTime(Calendar.MONDAY, 17, 0)));
		assertFalse("closed between ranges", oldTown.isOpenAt(branchTime(Calendar.FRIDAY, 13, 0)));
		assertTrue("second range", oldTown.isOpenAt(branchTime(Calendar.FRIDAY, 21, 59)));
		// Sunday 01:30 falls in Saturday's 20:00 to 02:00 range, so a range may run past midnight
		// into the next day; 02:00 itself is already closed, like 17:00 on Monday.
		assertTrue("past midnight", oldTown.isOpenAt(branchTime(Calendar.SUNDAY, 1, 30)));
		assertFalse("after the night range", oldTown.isOpenAt(branchTime(Calendar.SUNDAY, 2, 0)));
		assertFalse("day with no hours", oldTown.isOpenAt(branchTime(Calendar.SUNDAY, 12, 0)));
		assertFalse("day not listed", oldTown.isOpenAt(branchTime(Calendar.TUESDAY, 10, 0)));
		// Item 0 counts as open even at 03:00 on a Tuesday, while item 3 has no opening time at
		// all.
		assertTrue("always open", feed.getFeedItem(0).getBranchesOpeningTime().isOpenAt(branchTime(Calendar.TUESDAY, 3, 0)));
		assertNull(feed.getFeedItem(3).getBranchesOpeningTime());

		click(activity, "Old Town");
		AppDriver.waitFor("the branch", () -> content(activity).contains("Opening hours"));
		// Tapping the header expands the hours list.
		activity.findViewById(R.id.hours_header_layout).performClick();
		List<String> hours = AppDriver.texts(activity.findViewById(R.id.hours_container));
		// Sunday is listed without hours but shows no label; one Monday range, two Friday ranges
		// and one Saturday range give 3 day labels + 4 ranges = 7 texts.
		assertEquals(Arrays.asList("Mon", "Fri", "Sat"), days(hours));
		assertEquals(7, hours.size());
	}

	/** UTC millis of that weekday of 2024-01-01's week (Sunday 2024-01-07) at the UTC+1 branch's hour. */
	private static long branchTime(int weekday, int hour, int minute) {
		// UTC with clear() so no field but those set below carries over from the current time.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		// Calendar.MONDAY is 2, so Monday gives day 2 − 2 + 1 = 1 and Friday (6) gives 5, with
		// Sunday mapped to the 7th; subtracting one hour turns the branch's UTC+1 time into UTC,
		// e.g. Monday 10:00 becomes 2024-01-01 09:00 UTC, and an hour of 0 would give −1, which
		// the lenient Calendar rolls into the previous day.
		c.set(2024, Calendar.JANUARY, weekday == Calendar.SUNDAY ? 7 : weekday - Calendar.MONDAY + 1, hour - 1, minute);
		return c.getTimeInMillis();
	}

	private static List<String> days(List<String> hours) {
		List<String> days = new ArrayList<>();
		for (String text : hours) {
			// Hours texts contain a colon; day labels do not.
			if (!text.contains(":")) {
				days.add(text);
			}
		}
		return days;
	}

	private static void setLocation(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Enabling the provider and setting the fix as its last known location lets the app read
		// this fix at once.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private static List<String> content(ConduitFragAct activity) {
		return AppDriver.texts(activity.findViewById(R.id.app_content));
	}

	private static List<String> branchNames(ConduitFragAct activity) {
		List<String> names = new ArrayList<>(content(activity));
		// retainAll keeps the screen order and drops every text that is not a branch name.
		names.retainAll(NAMES);
		return names;
	}

	private static AbsListView list(ConduitFragAct activity) {
		// Passing null as the text returns the first shown AbsListView in the content.
		return find(activity.findViewById(R.id.app_content), AbsListView.class, null);
	}

	/** The list row, or the detail screen's row, showing the text. */
	private static View row(ConduitFragAct activity, String text) {
		// Climbs from the matched text to the view whose parent is a list or the detail screen's
		// container, so click can tell a list row from a plain view.
		View view = find(activity.findViewById(R.id.app_content), TextView.class, text);
		while (!(view.getParent() instanceof AbsListView) && !(view.getParent() instanceof ViewGroup
				&& ((View) view.getParent()).getId() == R.id.container)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static void click(ConduitFragAct activity, String text) {
		View row = row(activity, text);
		if (row.getParent() instanceof AbsListView) {
			AbsListView list = (AbsListView) row.getParent();
			// List rows are clicked through performItemClick with their position and id, which is
			// how the list's item listener hears them; other views get performClick.
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			row.performClick();
		}
		// The condition is already true, so this wait ends on its first check.
		AppDriver.waitFor("the click", () -> true);
	}

	private static String openedUrl(ConduitFragAct activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails unless the next started activity is WebViewActivity, and takes that intent off the
		// queue.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(WebViewActivity.EXTRA_URL);
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View view, Class<V> type, String text) {
		// Depth-first search: a view matches if it is of the type, shown, and, when text is given,
		// a TextView with exactly that text; the first match in child order wins, and null means
		// none was found.
		if (type.isInstance(view) && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return (V) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
