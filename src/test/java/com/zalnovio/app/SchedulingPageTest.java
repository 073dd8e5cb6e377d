/*
 * Drives the scheduling page in Robolectric against a BackendStub started on the "scheduling"
 * page. Each test calls start, then openSlots picks the first service and the second staff member
 * and a day. tap presses a slot row, and fill completes the customer form and presses continue.
 * The test then checks both the screen texts and what the stub recorded. Days are chosen relative
 * to today by next, and pickDay turns a date into a child index of the calendar strip, so the flow
 * relies on that strip beginning at today.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scheduling page against the backend stand-in: booking a free slot of a service with a staff
 * member, and the slot, day and phone rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingPageTest {
	/**
	 * Set by start at the beginning of each test; tearDown stops it only when set, so a
	 * BackendStub.start that throws leaves nothing to stop.
	 */
	private BackendStub mBackend;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	@Test
	public void booksAFreeSlotAndListsTheAppointment() throws Exception {
		ConduitFragAct activity = start();
		LocalDate monday = next(DayOfWeek.MONDAY);
		RecyclerView slots = openSlots(activity, monday);
		// Three one-hour rows from 09:00 to noon are expected, each text built by slot with
		// DateTimeFormatter.formatTime.
		assertEquals(Arrays.asList(slot("09:00", "10:00"), slot("10:00", "11:00"), slot("11:00", "12:00")), texts(slots));

		// Position 1 is the 10:00 to 11:00 row, which is why the recorded startTime below is
		// monday + "T10:00".
		tap(slots, 1);
		AppDriver.waitFor("the confirmation form", () -> AppDriver.isShown(activity, R.id.costumer_name));
		// The confirmation form repeats the service with its price, the staff member and the
		// address before any customer detail is typed.
		assertTrue(AppDriver.texts(activity.findViewById(R.id.confirmation_scrollview)).containsAll(
				Arrays.asList("Haircut, $30", "Anna Levi", "1 Harbour St, Tel Aviv")));
		fill(activity, "+972-50-1234567");
		// Both texts are awaited together, so the wait does not end on the list header alone
		// before the new appointment's row appears.
		AppDriver.waitFor("the appointments list", () -> screen(activity).contains("Your appointments")
				&& screen(activity).contains("Anna Levi"));

		assertTrue(screen(activity).containsAll(Arrays.asList("Haircut, $30", "1 Harbour St, Tel Aviv")));
		// The size is part of the list compared below and must be 1, so index 0 is the appointment
		// just made; its firstName is the "Dana" that fill types.
		JSONObject booked = mBackend.getAppointments().get(0);
		assertEquals(Arrays.asList(1, "anna", "cut", monday + "T10:00", "Dana"), Arrays.asList(mBackend.getAppointments().size(),
				booked.getString("personnelId"), booked.getString("serviceId"), booked.getString("startTime"), booked.getString("firstName")));
	}

	@Test
	public void navigateOpensTheAppointmentsLocationInAMapApp() throws Exception {
		ConduitFragAct activity = start();
		tap(openSlots(activity, next(DayOfWeek.MONDAY)), 1);
		AppDriver.waitFor("the confirmation form", () -> AppDriver.isShown(activity, R.id.costumer_name));
		fill(activity, "+972-50-1234567");
		AppDriver.waitFor("the appointments list", () -> screen(activity).contains("Your appointments")
				&& screen(activity).contains("Anna Levi"));

		((ViewGroup) activity.findViewById(R.id.adapter_view)).getChildAt(0).findViewById(R.id.navigation_container).performClick();
		// The first row of the appointments list is the one just booked; its navigation area
		// starts an activity whose geo: URI carries the coordinates twice, as position and as
		// query.
		assertEquals("geo:32.0853,34.7818?q=32.0853,34.7818", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void freeSlotsLeaveOutBookedOnesAndAClosedDayHasNone() throws Exception {
		ConduitFragAct activity = start();
		LocalDate monday = next(DayOfWeek.MONDAY);
		// Booking 10:00 straight into the stub before the page loads takes out the middle slot,
		// leaving 09:00 and 11:00.
		mBackend.book("someone", "zalnovio-salon", "harbour", "cut", "anna", monday + "T10:00");
		RecyclerView slots = openSlots(activity, monday);
		assertEquals(Arrays.asList(slot("09:00", "10:00"), slot("11:00", "12:00")), texts(slots));

		pickDay(activity, next(DayOfWeek.SUNDAY));
		// The same RecyclerView object is reused for the new day; it is hidden rather than
		// emptied, and the no-results layout carries the message.
		assertEquals(View.GONE, slots.getVisibility());
		assertTrue(AppDriver.texts(activity.findViewById(R.id.no_results_layout)).contains("No free times on this day"));
	}

	@Test
	public void refusesABadPhoneAndATakenSlot() throws Exception {
		ConduitFragAct activity = start();
		LocalDate monday = next(DayOfWeek.MONDAY);
		// Slot 0 is 09:00, the very slot the stub gives to someone else further down.
		tap(openSlots(activity, monday), 0);
		AppDriver.waitFor("the confirmation form", () -> AppDriver.isShown(activity, R.id.costumer_name));

		// The server refuses a number too short to be a phone's: the phone field is marked and focused.
		fill(activity, "12-34");
		EditText phone = activity.findViewById(R.id.costumer_phone);
		// The tag is compared as one whole string, so the wait ends only when the app has set
		// exactly this style tag on the field.
		AppDriver.waitFor("the phone refused", () -> "clr_forms_errorForm_brdr round_edges_4_4_4_4".equals(phone.getTag()));
		assertTrue(phone.hasFocus());
		// The refused request left no appointment behind.
		assertTrue(mBackend.getAppointments().isEmpty());

		// Someone else takes the slot meanwhile: it is refused, nothing booked for this user.
		mBackend.book("someone", "zalnovio-salon", "harbour", "cut", "anna", monday + "T09:00");
		// fill overwrites every field and presses continue again, this time with a valid phone.
		fill(activity, "+972501234567");
		View bookIt = activity.findViewById(R.id.costumer_continue_button);
		// The continue button turning enabled again marks the end of the request; the form still
		// showing and a single appointment, the other person's, show the refusal.
		AppDriver.waitFor("the slot refused", bookIt::isEnabled);
		assertTrue(AppDriver.isShown(activity, R.id.costumer_name));
		assertEquals(1, mBackend.getAppointments().size());
	}

	/**
	 * The stub must be running before launch, since the app loads its definition from it as it
	 * starts; 0 is the navigation type, the one ShellTest drives with bottom tabs.
	 */
	private ConduitFragAct start() throws Exception {
		mBackend = BackendStub.start(0, "scheduling");
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	/**
	 * Picks the haircut with Anna, goes on, and picks the day.
	 */
	private static RecyclerView openSlots(ConduitFragAct activity, LocalDate day) {
		AppDriver.waitFor("the services", () -> AppDriver.isShown(activity, R.id.type_frame_layout));
		// Item 0 of the service chooser and item 1 of the staff chooser; the assertion below pins
		// them to the haircut and Anna Levi, so a reordered stub list fails here and not at a
		// later step.
		choose(activity, R.id.type_frame_layout, 0);
		choose(activity, R.id.personnel_frame_layout, 1);
		assertEquals(Arrays.asList("Haircut", "Anna Levi"), Arrays.asList(
				AppDriver.texts(activity.findViewById(R.id.type_value)).get(0), AppDriver.texts(activity.findViewById(R.id.personnel_value)).get(0)));
		activity.findViewById(R.id.continue_button).performClick();
		// After continue the calendar first loads today's slots; waiting for the progress bar to
		// go keeps pickDay from clicking while that load runs.
		AppDriver.waitFor("today's slots", () -> AppDriver.isShown(activity, R.id.calendar_view)
				&& !AppDriver.isShown(activity, R.id.timeslot_progressBar));
		pickDay(activity, day);
		return activity.findViewById(R.id.timeslot_recycler_view);
	}

	private static void choose(ConduitFragAct activity, int chooserId, int item) {
		// The click must open an AlertDialog, as the item is clicked on the latest one shown.
		activity.findViewById(chooserId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	private static void pickDay(ConduitFragAct activity, LocalDate day) {
		// The strip's first child holds one view per day from today on, so the index is the day
		// difference: with today a Wednesday, the next Monday is child 5. As next never returns
		// today, the index is 1 to 7.
		ViewGroup days = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.calendar_view)).getChildAt(0);
		days.getChildAt((int) (day.toEpochDay() - LocalDate.now().toEpochDay())).performClick();
		AppDriver.waitFor("the day's slots", () -> !AppDriver.isShown(activity, R.id.timeslot_progressBar));
	}

	/**
	 * Only the phone varies between calls; the other fields always get the same values.
	 */
	private static void fill(ConduitFragAct activity, String phone) {
		((EditText) activity.findViewById(R.id.costumer_name)).setText("Dana");
		((EditText) activity.findViewById(R.id.costumer_last_name)).setText("Mor");
		((EditText) activity.findViewById(R.id.costumer_phone)).setText(phone);
		((EditText) activity.findViewById(R.id.costumer_email)).setText("dana@example.com");
		activity.findViewById(R.id.costumer_continue_button).performClick();
	}

	private static void tap(RecyclerView list, int position) {
		// getChildAt counts laid-out rows, so the position matches the adapter position only while
		// the list is unscrolled.
		View row = list.getChildAt(position);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down and an up, both stamped now, one pixel inside the row's top-left corner,
			// reach the list as a short tap on that row.
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 1, row.getTop() + 1, 0));
		}
	}

	/**
	 * The first day from tomorrow on that falls on this weekday.
	 */
	private static LocalDate next(DayOfWeek weekday) {
		// Starting from tomorrow gives a day 1 to 7 days ahead: on a Monday, next(MONDAY) is the
		// Monday a week later.
		LocalDate day = LocalDate.now().plusDays(1);
		while (day.getDayOfWeek() != weekday) {
			day = day.plusDays(1);
		}
		return day;
	}

	private static String slot(String start, String end) {
		// The two formatted times are joined with " - ", the text each slot row is compared
		// against.
		return DateTimeFormatter.formatTime(start) + " - " + DateTimeFormatter.formatTime(end);
	}

	private static List<String> texts(RecyclerView list) {
		List<String> texts = new ArrayList<>();
		// Only laid-out rows are read, in child order.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.addAll(AppDriver.texts(list.getChildAt(i)));
		}
		return texts;
	}

	private static List<String> screen(ConduitFragAct activity) {
		// Reads the whole activity window, not only the content area.
		return AppDriver.texts(activity.getWindow().getDecorView());
	}
}
