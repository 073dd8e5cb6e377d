/*
 * Drives the events page under Robolectric. Each test starts the backend with the "events" page,
 * launches ConduitFragAct and waits for the four-row list. It then reads rows directly or opens an
 * event's details through open, which reuses waitForList and titles to click a row by its title.
 * setUp forces the default zone to UTC and tearDown restores it. As a result, the expected strings
 * that date and time build through DateTimeFormatter from UTC millis line up with the app's texts
 * and its calendar intent.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The events page: its calendar listed by date from the backend stand-in, an event's details
 * (times, venue, description, actions), and its date rules.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {
	/**
	 * Set only by start, so it stays null if a test fails before starting the backend; tearDown
	 * checks for that before stopping it.
	 */
	private BackendStub mBackend;
	/**
	 * The default zone captured before the UTC override, put back in tearDown so later tests see
	 * the machine's own zone.
	 */
	private TimeZone mZone;

	@Before
	public void setUp() {
		mZone = TimeZone.getDefault();
		// millis builds its instants in UTC, so with the default also UTC the calendar begin time
		// and the expected texts do not depend on the zone of the machine running the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
		TimeZone.setDefault(mZone);
	}

	/**
	 * Starts the backend before launching the app, so it is listening by the time the app runs,
	 * then blocks in AppDriver.waitForApp.
	 */
	private ConduitFragAct start(String... pages) throws Exception {
		mBackend = BackendStub.start(0, pages);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	@Test
	public void listsEventsByDateAndOpensOne() throws Exception {
		ConduitFragAct activity = start("events");
		AbsListView list = waitForList(activity);

		// Rows follow event date: Spring Market (April 2031), Harbour Jazz Night (June 2031) and
		// Coding Retreat (September 2031), with Winter Lecture, the past event, ahead of them.
		assertEquals(Arrays.asList("Winter Lecture", "Spring Market", "Harbour Jazz Night", "Coding Retreat"), titles(list));
		// The jazz row: its date block, venue and hours in the event's own zone, ticket and map marks.
		View jazz = row(list, "Harbour Jazz Night");
		assertEquals(Arrays.asList("Jun", "14", "2031", "Harbour Jazz Night", "The Quay Stage",
				time(2031, 6, 14, 19, 0) + " - " + time(2031, 6, 14, 22, 0) + " (GMT+2)"), AppDriver.texts(jazz));
		assertEquals(View.VISIBLE, jazz.findViewById(R.id.item_ticket_image).getVisibility());
		assertEquals(View.VISIBLE, jazz.findViewById(R.id.item_location_image).getVisibility());
		// An all-day event has no hours line; one with no coordinates no map mark, none with no ticket.
		View market = row(list, "Spring Market");
		assertEquals(View.GONE, market.findViewById(R.id.date).getVisibility());
		assertEquals(View.GONE, market.findViewById(R.id.item_location_image).getVisibility());
		assertEquals(View.GONE, market.findViewById(R.id.item_ticket_image).getVisibility());

		View details = open(activity, "Harbour Jazz Night");
		List<String> texts = AppDriver.texts(details);
		assertEquals("Harbour Jazz Night", texts.get(0));
		// Only the title's position is fixed; the other texts are checked for presence, so their
		// order within the details view may change without failing this test.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(date(2031, 6, 14),
				time(2031, 6, 14, 19, 0) + " - " + time(2031, 6, 14, 22, 0) + " (GMT+2)",
				"The Quay Stage", "12 Quay Road, Portsmouth, UK", "Live jazz on the quay, with food stalls.")));
		// Its venue opens on the app's web map (the app definition sets a maps provider).
		((ViewGroup) details.findViewById(R.id.buttons_layout)).getChildAt(1).performClick();
		// Child 1 of buttons_layout is "Show on map" for an upcoming event, per the button order
		// asserted in the next test; String.valueOf turns a missing URL into "null" so the check
		// stays false instead of throwing.
		AppDriver.waitFor("the map", () -> String.valueOf(AppDriver.openPageUrl(activity)).endsWith("/googleMapsJSv3.html"));
	}

	@Test
	public void detailsShowAllDayAndMultiDayDates() throws Exception {
		ConduitFragAct activity = start("events");

		List<String> market = AppDriver.texts(open(activity, "Spring Market"));
		// A two-day all-day event shows its span as one "start - end" line of dates, and the
		// absence of any "GMT" text shows that no hours are printed.
		assertTrue(market.toString(), market.contains(date(2031, 4, 5) + " - " + date(2031, 4, 6)));
		assertFalse(market.toString(), market.stream().anyMatch(text -> text.contains("GMT")));

		// Returns to the list synchronously, so that open finds the list again rather than the
		// previous details.
		activity.getSupportFragmentManager().popBackStackImmediate();
		List<String> retreat = AppDriver.texts(open(activity, "Coding Retreat"));
		// Anchors on the start date, so the five entries after it (start date, start time,
		// "Until", end date, end time) are matched wherever they fall.
		int start = retreat.indexOf(date(2031, 9, 1));
		assertEquals(Arrays.asList(date(2031, 9, 1), time(2031, 9, 1, 9, 0) + " (GMT-5)", "Until",
				date(2031, 9, 3), time(2031, 9, 3, 17, 0) + " (GMT-5)"), retreat.subList(start, start + 5));
		// start + 6 skips the one entry that follows the five-entry block and lands on the
		// address.
		assertEquals("Burlington, VT, USA", retreat.get(start + 6));
	}

	@Test
	public void pastEventOffersNoCalendarOrTicketsAndUpcomingOneAddsToCalendar() throws Exception {
		ConduitFragAct activity = start("events");

		View lecture = open(activity, "Winter Lecture");
		// A past event offers only the map button, with no share, calendar or tickets.
		assertEquals(Arrays.asList("Show on map"), AppDriver.texts(lecture.findViewById(R.id.buttons_layout)));

		activity.getSupportFragmentManager().popBackStackImmediate();
		View jazz = open(activity, "Harbour Jazz Night");
		ViewGroup buttons = jazz.findViewById(R.id.buttons_layout);
		assertEquals(Arrays.asList("Share this", "Show on map", "Add to calendar", "Tickets"), AppDriver.texts(buttons));
		// Child 2 is "Add to calendar" in the order just asserted.
		buttons.getChildAt(2).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("Harbour Jazz Night", intent.getStringExtra(CalendarContract.Events.TITLE));
		// 19:00 at GMT+2 is 17:00 on the device's clock (UTC).
		assertEquals(millis(2031, 6, 14, 17, 0), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
	}

	/**
	 * Polls until a list exists under app_content, has an adapter and yields exactly four titles,
	 * the size of the events fixture, so any other count keeps it waiting; the list is then looked
	 * up again because the lambda cannot hand it out.
	 */
	private static AbsListView waitForList(ConduitFragAct activity) {
		AppDriver.waitFor("the events", () -> {
			AbsListView list = findList(activity.findViewById(R.id.app_content));
			return list != null && list.getAdapter() != null && titles(list).size() == 4;
		});
		return findList(activity.findViewById(R.id.app_content));
	}

	/**
	 * Depth-first search in child order, returning the first AbsListView found and null if the
	 * tree has none.
	 */
	private static AbsListView findList(View view) {
		if (view instanceof AbsListView) {
			return (AbsListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				AbsListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The titles of the list's rows, top to bottom.
	 */
	private static List<String> titles(AbsListView list) {
		// Rows come from adapter.getView with no recycled view, so off-screen rows count too, and
		// rows without item_title are skipped; open relies on these indexes matching adapter
		// positions, which holds while no skipped row precedes the event.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.item_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/**
	 * The event's row as the list shows it.
	 */
	private static View row(AbsListView list, String title) {
		// Unlike titles, this scans only the list's laid-out children, so the event must be on
		// screen; otherwise it fails with an AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.item_title);
			if (text != null && title.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Clicks the event's row and waits for its details.
	 */
	private static View open(ConduitFragAct activity, String title) {
		AbsListView list = waitForList(activity);
		// The position is the title's index in titles, and the row view is passed as null.
		list.performItemClick(null, titles(list).indexOf(title), 0);
		AppDriver.waitFor("the details of " + title, () -> {
			View buttons = activity.findViewById(R.id.buttons_layout);
			// The details must both be shown and contain this title, so that details left over
			// from an event opened earlier do not satisfy the wait.
			return buttons != null && buttons.isShown() && AppDriver.texts((View) buttons.getParent()).contains(title);
		});
		return (View) activity.findViewById(R.id.buttons_layout).getParent();
	}

	/**
	 * clear() zeroes seconds and milliseconds, and the month is shifted by one because Calendar
	 * months start at 0; for example, millis(2031, 6, 14, 17, 0) is exactly 17:00 UTC on 14 June.
	 */
	private static long millis(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	private static String date(int year, int month, int day) {
		// Formats midnight UTC of the given day.
		return DateTimeFormatter.formatDate(millis(year, month, day, 0, 0));
	}

	private static String time(int year, int month, int day, int hour, int minute) {
		return DateTimeFormatter.formatTime(millis(year, month, day, hour, minute));
	}
}
