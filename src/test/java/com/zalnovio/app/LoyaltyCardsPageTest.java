/*
 * Runs the loyalty cards page against BackendStub's "loyaltycards" data, with the stub started and
 * the app launched fresh before each test. Tests work through a few helpers: openCard clicks a
 * list row, tapSlot clicks slot 1 and waits for a text, typeCode fills the code field and waits
 * for a new code check at the stub, and close returns to the card. Punch state is read from the
 * slot views' tags. Code checks are read from the stub's log of cardId and accepted.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The loyalty cards page: cards listed, one opened, stamps got with the staff code the stub checks,
 * the reward on the last slot; a wrong code, the daily limit (lifted the next day) and a card
 * starting over after its reward.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardsPageTest {
	/**
	 * The offer titles of the two cards in the stub data; openCard uses them to tell that the list
	 * has loaded and which card opened.
	 */
	private static final String COFFEE = "Buy 3 coffees, the 4th is free";
	private static final String SANDWICH = "Every 6th sandwich is on us";

	private BackendStub mBackend;
	/**
	 * Replaced when a test relaunches the app on changed data.
	 */
	private ConduitFragAct mActivity;

	@Before
	public void setUp() throws Exception {
		mBackend = BackendStub.start(0, "loyaltycards");
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void listsCardsAndStampsOne() throws Exception {
		openCard(0, COFFEE);
		assertTrue(pageTexts().containsAll(List.of(COFFEE, "Coffee card", "1", "2", "3", "4")));
		// The coffee card has four slots, so punched(4) counts all of them.
		assertEquals(0, punched(4));

		// tapSlot always clicks slot 1; which screen opens follows the card's progress, not the
		// slot tapped.
		tapSlot("Get a stamp");
		assertTrue(pageTexts().contains("Ask the staff to enter the code."));
		typeCode("1234", "Your card got a stamp.");
		// The first logged check must name the coffee card and be accepted, which shows that
		// "1234" is that card's code.
		assertEquals("card-coffee", mBackend.getCodeChecks().get(0).getString("cardId"));
		assertTrue(mBackend.getCodeChecks().get(0).getBoolean("accepted"));

		close("Coffee card");
		// After closing, the card is redrawn from its stored state: one punch, in slot 1.
		assertEquals(1, punched(4));
		assertTrue(isPunched(1));
	}

	@Test
	public void fullCardGivesTheRewardAndStartsOver() {
		openCard(0, COFFEE);
		// Three stamps fill slots 1 to 3, leaving only the fourth, reward slot.
		for (int stamp = 1; stamp < 4; stamp++) {
			tapSlot("Get a stamp");
			typeCode("1234", "Your card got a stamp.");
			close("Coffee card");
			assertEquals(stamp, punched(4));
		}
		// With one slot left, the same tap on slot 1 opens the reward screen instead of "Get a
		// stamp".
		tapSlot("Show this to the staff to get your reward:");
		assertTrue(pageTexts().contains("A free coffee"));
		typeCode("1234", "Your card is full. Enjoy your reward:");
		assertTrue(pageTexts().containsAll(List.of("Congratulations!", "A free coffee")));

		close("Coffee card");
		// After the reward, the card starts over with no punches.
		assertEquals(0, punched(4));
		tapSlot("Get a stamp");
		typeCode("1234", "Your card got a stamp.");
		close("Coffee card");
		assertTrue(isPunched(1));
	}

	@Test
	public void wrongCodeIsRefusedAndLocksAfterTheAttempts() throws Exception {
		openCard(0, COFFEE);
		tapSlot("Get a stamp");
		typeCode("0000", "Wrong code. Try again.");
		assertFalse(mBackend.getCodeChecks().get(0).getBoolean("accepted"));
		// A refused code empties the field so the next one can be typed.
		assertEquals("", password().getText().toString());

		typeCode("1111", "Wrong code. Try again.");
		// The third wrong code in a row brings the lockout and hides the code field.
		typeCode("2222", "Too many wrong codes. Try again in 24 hours.");
		assertFalse(password().isShown());

		close("Coffee card");
		assertEquals(0, punched(4));
		// The lock outlives closing the screen: tapping the slot shows the lock message instead of
		// the field.
		tapSlot("Too many wrong codes. Try again in 24 hours.");
		assertFalse(password().isShown());
	}

	@Test
	public void wrongCodesCountOverReopeningsOfTheCodeScreen() {
		openCard(0, COFFEE);
		tapSlot("Get a stamp");
		typeCode("0000", "Wrong code. Try again.");
		typeCode("1111", "Wrong code. Try again.");
		close("Coffee card");
		tapSlot("Ask the staff to enter the code.");
		// Two wrong codes were typed before the close and one after, yet the third still locks, so
		// the count carries across reopenings.
		typeCode("2222", "Too many wrong codes. Try again in 24 hours.");
		assertFalse(password().isShown());
	}

	@Test
	@Config(instrumentedPackages = "com.zalnovio.app.pages.loyaltycards")
	public void dailyLimitStopsFurtherStampsUntilTheNextDay() {
		// The stamp screen's System.currentTimeMillis(), instrumented, reads Robolectric's clock:
		// noon, 1 May 2024 (UTC).
		SystemClock.setCurrentTimeMillis(1714564800000L);
		openCard(1, SANDWICH);
		tapSlot("Get a stamp");
		// The sandwich card's accepted code is "5678".
		typeCode("5678", "Your card got a stamp.");
		close("Sandwich card");
		tapSlot("Stamps a day: 1. Come back tomorrow.");
		assertFalse(password().isShown());
		// Still one check, so the blocked tap never reached the stub.
		assertEquals(1, mBackend.getCodeChecks().size());

		close("Sandwich card");
		// Moves the clock on by 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, so the day's stamp
		// count starts again.
		SystemClock.setCurrentTimeMillis(1714564800000L + 24 * 60 * 60 * 1000L);
		tapSlot("Ask the staff to enter the code.");
		assertTrue(password().isShown());
		typeCode("5678", "Your card got a stamp.");
		assertEquals(2, mBackend.getCodeChecks().size());
	}

	@Test
	public void cardWithoutSlotsLeavesTheOtherCardsListed() throws Exception {
		// The list gets a third card, not yet given its slots, on a copy of the stub's data.
		Path data = AppDriver.stubDataCopy();
		// The added card has an id, title, offer title and list order, but no slots.
		JSONObject cards = new JSONObject(Files.readString(data.resolve("loyaltycards.json")));
		cards.getJSONObject("lists").getJSONObject("cafe").getJSONArray("items").put(new JSONObject(
				"{\"id\": \"card-soon\", \"title\": \"Soon card\", \"offerTitle\": \"Coming soon\", \"listOrder\": 3}"));
		Files.writeString(data.resolve("loyaltycards.json"), cards.toString());
		// The stub is rebuilt on the changed copy at DEFAULT_PORT and the app relaunched, so the
		// app loads the list with the third card.
		mBackend.stop();
		mBackend = new BackendStub(data, BackendStub.DEFAULT_PORT, 0, "loyaltycards");
		mBackend.start();
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);

		AppDriver.waitFor("the cards", () -> pageTexts().containsAll(List.of(COFFEE, SANDWICH)));
		// All three rows are listed, although only the two full cards' texts are awaited.
		assertEquals(3, ((ListView) content().findViewById(R.id.adapter_view)).getCount());
	}

	private void openCard(int position, String offer) {
		AppDriver.waitFor("the cards", () -> pageTexts().containsAll(List.of(COFFEE, SANDWICH)));
		ListView list = content().findViewById(R.id.adapter_view);
		// The row's position is passed both as the position and as its id.
		list.performItemClick(list.getChildAt(position), position, position);
		// Requiring the offer as well keeps the wait from ending on a card page left over from
		// before.
		AppDriver.waitFor("the card", () -> AppDriver.isShown(mActivity, R.id.punchesContainer) && pageTexts().contains(offer));
	}

	private void tapSlot(String expected) {
		slot(1).performClick();
		AppDriver.waitFor(expected, () -> pageTexts().contains(expected));
	}

	private void typeCode(String code, String expected) {
		// Counting checks first makes the wait need a new one, so a message still on screen from
		// the last code, such as a repeated "Wrong code. Try again.", can't end it early.
		int checks = mBackend.getCodeChecks().size();
		// Setting the text is all it takes; no button is pressed to send the code.
		password().setText(code);
		AppDriver.waitFor(expected, () -> mBackend.getCodeChecks().size() > checks && pageTexts().contains(expected));
	}

	private void close(String expected) {
		mActivity.findViewById(R.id.close).performClick();
		AppDriver.waitFor(expected, () -> AppDriver.isShown(mActivity, R.id.punchesContainer) && pageTexts().contains(expected));
	}

	private EditText password() {
		return mActivity.findViewById(R.id.password);
	}

	private View slot(int number) {
		// Slot views use their slot number, counted from 1, as their view id inside the punches
		// container.
		return mActivity.findViewById(R.id.punchesContainer).findViewById(number);
	}

	private boolean isPunched(int number) {
		// Only a punched slot's text view carries this tag.
		return "clr_punch_slot_punch_txt".equals(slot(number).findViewById(R.id.punchTextView).getTag());
	}

	private int punched(int slots) {
		int count = 0;
		// Counts slots 1 up to slots; slots must match the card's slot count.
		for (int number = 1; number <= slots; number++) {
			count += isPunched(number) ? 1 : 0;
		}
		return count;
	}

	private ViewGroup content() {
		return mActivity.findViewById(R.id.app_content);
	}

	private List<String> pageTexts() {
		return AppDriver.texts(content());
	}
}
