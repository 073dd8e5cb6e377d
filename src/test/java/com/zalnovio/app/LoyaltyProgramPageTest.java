/*
 * Runs the loyalty program page against BackendStub's "loyalty" data. Its LoyaltyStub holds the
 * customers, the SMS sent to each phone and what each customer owns. Registration is staged:
 * registerUpToCode goes from the welcome screen through the phone number to the code screen,
 * registerUpToProfile types the code from the last SMS, and registerUpToMain submits the profile.
 * Waits go through waitUntil, which moves the main looper on 100 ms per poll so timed animations
 * finish. Tests then check the screen texts and the stub's customer record.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptScanActivity;
import com.zalnovio.stubs.BackendStub;
import com.zalnovio.stubs.LoyaltyStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loyalty program page: registering with a phone number and the SMS code, the profile, the
 * points and gift cards, a receipt sent to my rewards; and its refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyProgramPageTest {
	/**
	 * Dana's number belongs to a customer the stub already knows, named "Dana", with enough points
	 * for a gift card. NEW_USER has no name yet.
	 */
	private static final String DANA = "+15555550100";
	private static final String NEW_USER = "+15555550199";

	private BackendStub mBackend;
	private LoyaltyStub mLoyalty;
	private ConduitFragAct mActivity;

	@Before
	public void setUp() throws Exception {
		mBackend = BackendStub.start(0, "loyalty");
		// The part of the stub behind the loyalty calls; tests read SMS codes and customer records
		// from it and can expire codes.
		mLoyalty = mBackend.getLoyalty();
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	// --- the jobs

	@Test
	public void registersWithTheSmsCodeAndSeesThePointsAndCards() throws Exception {
		registerUpToProfile(DANA);
		// For a known number, the profile comes filled with the stored name.
		assertEquals("Dana", nameField().getText().toString());
		footer().performClick();
		waitForMain();
		// 150 points pass the card's 100: the gift button takes the place of the progress bar
		waitUntil("the gift button", () -> AppDriver.isShown(mActivity, R.id.gift_button));
		assertTrue(pageTexts().containsAll(List.of("You earned a gift card!", "Gift card", "$10")));
	}

	@Test
	public void claimsAGiftCardAndRevealsIt() throws Exception {
		registerUpToMain(DANA);
		waitUntil("the gift button", () -> AppDriver.isShown(mActivity, R.id.gift_button));
		mActivity.findViewById(R.id.gift_button).performClick();
		// Claiming spends the card's 100 points: 150 - 100 = 50 left.
		waitUntil("the claim", () -> giftCards(DANA) == 1);
		assertEquals(50, mLoyalty.getCustomer(DANA).getInt("pointsBalance"));
		// the claimed card took the points: no second claim
		waitUntil("the gift button to go", () -> !AppDriver.isShown(mActivity, R.id.gift_button));

		tapCurrentCard();
		// Tapping the current card reveals its number and CVV.
		waitUntil("the card number", () -> pageTexts().contains("6011 0000 0000 0004"));
		assertTrue(pageTexts().contains("CVV 321"));
	}

	@Test
	public void sendsAReceiptThatShowsUnderMyRewards() throws Exception {
		registerUpToMain(DANA);
		footer().performClick();
		// The footer on the main screen starts LPReceiptScanActivity. Robolectric only records the
		// intent, so the test builds that activity from it.
		Intent scan = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(LPReceiptScanActivity.class.getName(), scan.getComponent().getClassName());

		// setup() takes the activity through create, start and resume before its views are used.
		Activity scanActivity = Robolectric.buildActivity(LPReceiptScanActivity.class, scan).setup().get();
		((InputTextControl) scanActivity.findViewById(R.id.amount_control)).getEditText().setText("12.50");
		scanActivity.findViewById(R.id.send_button).performClick();
		// The scan activity finishes once the upload is done, so isFinishing marks the upload as
		// complete.
		waitUntil("the receipt upload", scanActivity::isFinishing);
		JSONObject receipt = mLoyalty.getCustomer(DANA).getJSONArray("receipts").getJSONObject(0);
		// "12.50" is stored as 12.5; the 0.001 tolerance absorbs floating-point error.
		assertEquals(12.5, receipt.getDouble("amount"), 0.001);
		assertTrue(receipt.getInt("imageSize") > 0);

		// Hands RESULT_OK back to the main activity as if the scan screen had returned. The page
		// then lists the new pending receipt next to the approved welcome bonus.
		shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, null);
		waitUntil("my rewards", () -> pageTexts().containsAll(List.of("Receipt", "Pending", "Welcome bonus", "Approved")));
	}

	// --- its rules

	@Test
	public void wrongCodeIsRefusedAndExpiredCodeIsExplained() throws Exception {
		registerUpToCode(DANA);
		String code = lastCode(DANA);
		// Picks a code that surely differs from the real one.
		String wrong = code.equals("0000") ? "1111" : "0000";
		codeField().setText(wrong);
		// A wrong code only clears the field; no error text is shown.
		waitUntil("the code to clear", () -> codeField().length() == 0);
		assertFalse(AppDriver.isShown(mActivity, R.id.error));

		// After this, the correct code is answered as expired.
		mLoyalty.expireCodes();
		codeField().setText(code);
		waitUntil("the expired message", () -> AppDriver.isShown(mActivity, R.id.error));
		assertEquals("The code expired. Send a new one.", ((TextView) mActivity.findViewById(R.id.error)).getText().toString());
		// The expired code leaves the customer without an access token and the page on the code
		// screen.
		assertEquals(null, mLoyalty.getCustomer(DANA).optString("accessToken", null));
		assertFalse(AppDriver.isShown(mActivity, R.id.name_control));
	}

	@Test
	public void profileNeedsAName() throws Exception {
		registerUpToProfile(NEW_USER);
		assertEquals("", nameField().getText().toString());
		assertFalse(footer().isEnabled());
		footer().performClick();
		// Lets 500 ms pass so that a request from the click would have had time to reach the stub;
		// the customer still has no name.
		idle(500);
		assertFalse(mLoyalty.getCustomer(NEW_USER).has("name"));

		nameField().setText("Noa");
		assertTrue(footer().isEnabled());
		footer().performClick();
		waitForMain();
		assertEquals("Noa", mLoyalty.getCustomer(NEW_USER).getString("name"));
	}

	@Test
	public void programWithoutItsContentShowsTheErrorScreen() throws Exception {
		// The page comes without the content that names its program, on a copy of the stub's data.
		Path data = AppDriver.stubDataCopy();
		Path app = data.resolve("app.json");
		// The replace matches the content array's exact text in app.json and empties it, leaving
		// the page without its program's content.
		Files.writeString(app, Files.readString(app).replace(
				"[{\"id\": \"loyalty-cards\", \"title\": \"Gift cards\", \"loyaltyProgramId\": \"lp-rewards\"}]", "[]"));
		// The stub is rebuilt on the changed copy and the app relaunched, so the page is loaded
		// from the changed data.
		mBackend.stop();
		mBackend = new BackendStub(data, BackendStub.DEFAULT_PORT, 0, "loyalty");
		mBackend.start();
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
		waitUntil("the error screen", () -> AppDriver.isShown(mActivity, R.id.sub_title));
		// Comparing the whole list requires these two texts and nothing else on the page.
		assertEquals(List.of("Something went wrong", "Rewards Club is unavailable right now"), pageTexts());
	}

	// --- helpers

	private void registerUpToCode(String phone) {
		waitUntil("the welcome screen", () -> AppDriver.isShown(mActivity, R.id.loyalty_program_footer_layout));
		assertTrue(pageTexts().contains("Welcome to Rewards Club"));
		footer().performClick();
		waitUntil("the phone screen", () -> AppDriver.isShown(mActivity, R.id.phone_number_control));
		((InputTextControl) mActivity.findViewById(R.id.country_code_control)).getEditText().setText("1");
		((InputTextControl) mActivity.findViewById(R.id.phone_number_control)).getEditText().setText(phone.substring(2));
		footer().performClick();
		waitUntil("the code screen", () -> AppDriver.isShown(mActivity, R.id.password));
	}

	private void registerUpToProfile(String phone) {
		registerUpToCode(phone);
		codeField().setText(lastCode(phone));
		waitUntil("the profile screen", () -> AppDriver.isShown(mActivity, R.id.name_control));
	}

	private void registerUpToMain(String phone) {
		registerUpToProfile(phone);
		footer().performClick();
		waitForMain();
	}

	private void waitForMain() {
		waitUntil("the main screen", () -> AppDriver.isShown(mActivity, R.id.cards_list_pager));
	}

	private String lastCode(String phone) {
		List<String> sms = mLoyalty.getSms(phone);
		// The code is the text between the first square brackets of the latest SMS to that phone.
		Matcher matcher = Pattern.compile("\\[(.*?)\\]").matcher(sms.get(sms.size() - 1));
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private int giftCards(String phone) {
		try {
			return mLoyalty.getCustomer(phone).getJSONArray("giftCards").length();
		} catch (Exception e) {
			// getJSONArray throws a checked JSONException when the array is missing; rethrowing it
			// unchecked lets the method be used inside a BooleanSupplier.
			throw new AssertionError(e);
		}
	}

	private void tapCurrentCard() {
		View pager = mActivity.findViewById(R.id.cards_list_pager);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap; (20, 20) lies near the
		// pager's top-left.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	private View footer() {
		return mActivity.findViewById(R.id.loyalty_program_footer_layout);
	}

	private EditText nameField() {
		return ((InputTextControl) mActivity.findViewById(R.id.name_control)).getEditText();
	}

	private EditText codeField() {
		return (EditText) mActivity.findViewById(R.id.password);
	}

	private List<String> pageTexts() {
		return AppDriver.texts(mActivity.findViewById(R.id.app_content));
	}

	/** Like AppDriver.waitFor, with time passing too, so the page's animations run. */
	private void waitUntil(String what, java.util.function.BooleanSupplier condition) {
		AppDriver.waitFor(what, () -> {
			// Advances the clock before each check, so animations and delayed posts run between
			// polls.
			idle(100);
			return condition.getAsBoolean();
		});
	}

	private static void idle(long millis) {
		// idleFor advances the looper's clock by millis and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
