/*
 * Drives the app under Robolectric against a BackendStub started in each test with the "coupons"
 * or "donations" data. Tests click through real views, then check both what the screens show and
 * what the stub recorded (usage records, donations). Each test starts the stub before calling
 * launch(), and tearDown stops whichever stub is left in mBackend. The helpers chain: waitForList
 * waits for the three coupons, open clicks a row and returns the coupon page's view tree, redeem
 * confirms in the dialog, and donate follows the payment page back to the app.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import saschpe.android.customtabs.WebViewActivity;

/**
 * The coupons page (list, a coupon's page, redeeming) and the donations page (a cause, donating
 * through the payment stand-in), each the app's only page against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsDonationsTest {
	/**
	 * Unset until a test calls BackendStub.start; every test does so before launching the
	 * activity.
	 */
	private BackendStub mBackend;

	@After
	public void tearDown() {
		// Covers a test whose BackendStub.start threw, which leaves the field null.
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	/**
	 * Coupon 0 is opened, its details and terms link are checked, and it is redeemed. After a
	 * relaunch, row 0 must show as redeemed and row 1 must not, and the stub must hold a usage
	 * record for "cpn-coffee" with status 1.
	 */
	@Test
	public void couponIsOpenedRedeemedAndStaysRedeemedAfterARestart() throws Exception {
		mBackend = BackendStub.start(0, "coupons");
		ConduitFragAct activity = launch();
		AbsListView list = waitForList(activity);
		List<String> texts = AppDriver.texts(activity.findViewById(R.id.app_content));
		// The row shows the discount as separate texts, so "20", "%" and "off" are each matched on
		// their own.
		assertTrue(texts.toString(), texts.containsAll(List.of("Free coffee", "Pastries", "20", "%", "off", "Summer special")));

		View coupon = open(activity, list, 0);
		// Validity dates come from the stub in seconds and are formatted with date(), which uses
		// the app's own DateTimeFormatter, so the expected text follows that formatter rather than
		// a fixed string.
		assertTrue(AppDriver.texts(coupon).containsAll(List.of("A hot drink of your choice on the house.",
				"Valid " + date(1704067200) + " - " + date(4102358400L), "One hot drink per visit.\nAny size.",
				"Not valid with other offers.", "Terms and conditions", "Redeem")));
		coupon.findViewById(R.id.coupon_detail_page_terms_link).performClick();
		// openedUrl takes the next started intent, which must target WebViewActivity with a path
		// under the stub's base URL.
		assertEquals(mBackend.getBaseUrl() + "/web/coupon-terms.html", openedUrl(activity));

		redeem(activity);
		assertTrue(AppDriver.texts(coupon).containsAll(List.of("Redeemed", "Coupon redeemed")));

		ConduitFragAct restarted = restart();
		AbsListView relisted = waitForList(restarted);
		// getView with a null convertView builds a fresh row from the adapter, so the check
		// doesn't depend on which rows the list has laid out.
		View row = relisted.getAdapter().getView(0, null, relisted);
		assertEquals(View.VISIBLE, row.findViewById(R.id.redeemedTextView).getVisibility());
		assertEquals("Redeemed", ((TextView) row.findViewById(R.id.redeemedTextView)).getText().toString());
		assertEquals(View.GONE, relisted.getAdapter().getView(1, null, relisted).findViewById(R.id.redeemedTextView).getVisibility());
		// The usage record reaches the stub in the background, so the test waits for it. Records
		// are matched on their JSON text, which must name the coupon and carry a status of 1.
		AppDriver.waitFor("the redemption's usage record", () -> mBackend.getUsages().stream()
				.anyMatch(u -> u.toString().contains("cpn-coffee") && u.toString().contains("\"status\":1")));
	}

	@Test
	public void expiredCouponShowsItsDatesAndCannotBeRedeemed() throws Exception {
		mBackend = BackendStub.start(0, "coupons");
		ConduitFragAct activity = launch();
		// Position 2 is the coupon whose validity ends before the others; its page shows the dates
		// but no redeem button.
		View coupon = open(activity, waitForList(activity), 2);
		assertTrue(AppDriver.texts(coupon).contains("Valid " + date(1590969600) + " - " + date(1598832000)));
		// isShown is false when the button or any of its ancestors is hidden, so a hidden parent
		// also satisfies this.
		assertFalse(coupon.findViewById(R.id.coupon_claim_text_button).isShown());
	}

	@Test
	public void redeemedCouponCannotBeRedeemedTwice() throws Exception {
		mBackend = BackendStub.start(0, "coupons");
		ConduitFragAct activity = launch();
		View coupon = open(activity, waitForList(activity), 1);
		redeem(activity);

		// Clears the dialog remembered from redeem(), so the null check below sees only a dialog
		// this click would open.
		ShadowDialog.reset();
		coupon.findViewById(R.id.coupon_claim_text_button).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// No reset follows, so the second null check fails if any dialog appears after the first
		// reset, including one from the relaunch.
		ConduitFragAct restarted = restart();
		View again = open(restarted, waitForList(restarted), 1);
		// Opening a redeemed coupon works through the redeemedOverlay branch of open().
		assertTrue(AppDriver.texts(again).contains("Redeemed"));
		again.findViewById(R.id.coupon_claim_text_button).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void usageRecordedWhileABatchIsPostedGoesWithTheNextBatch() throws Exception {
		mBackend = BackendStub.start(0, "coupons");
		ConduitFragAct activity = launch();
		View coupon = open(activity, waitForList(activity), 0);
		// Opening the redeem dialog posts the usage batch at once; the info page is recorded while
		// that batch is on its way.
		coupon.findViewById(R.id.coupon_claim_text_button).performClick();
		ViewGroup tabs = activity.findViewById(R.id.bottom_tabs_container).findViewById(R.id.tabs_container);
		tabs.getChildAt(1).performClick();
		// A positive "usageLastSendingTime" shows the app has taken the first batch. The info page
		// tab was clicked before this, while that batch was being sent.
		AppDriver.waitFor("the batch to be taken", () -> PreferencesWrapper.getLongValue("usageLastSendingTime", 0) > 0);

		// Returns to the coupons tab, which must list the three coupons again before a row is
		// opened.
		tabs.getChildAt(0).performClick();
		// Opening coupon 1's redeem dialog posts the next batch. That batch must carry the info
		// page record that was too late for the first one.
		open(activity, waitForList(activity), 1).findViewById(R.id.coupon_claim_text_button).performClick();
		AppDriver.waitFor("the info page's usage record", () -> mBackend.getUsages().stream()
				.anyMatch(u -> u.optInt("eventType") == 21 && "6".equals(u.optJSONObject("meta").optString("type"))));
	}

	@Test
	public void donationThatThePaymentTakesShowsTheThanks() throws Exception {
		mBackend = BackendStub.start(0, "donations");
		// With donations marked paid, the payment page sends the app back with result=success.
		// Without this, as in the next test, it returns result=fail.
		mBackend.setDonationsPaid(true);
		ConduitFragAct activity = launch();
		String payment = donate(activity);
		assertTrue(payment, payment.contains("result=success"));
		AppDriver.waitFor("the thanks", () -> AppDriver.isShown(activity, R.id.donation_details_share_button_layout));
		assertTrue(AppDriver.texts(activity.findViewById(R.id.app_content)).containsAll(
				List.of("Thank you!", "Your gift keeps the harbour clean.", "Tell your friends")));
		assertFalse(AppDriver.isShown(activity, R.id.donation_details_donate_with_paypal_button_layout));
		// The whole recorded list is compared as text, so a second donation or any extra field
		// fails the test.
		assertEquals("[{\"id\":\"don-harbour\",\"provider\":\"paypal-cafe\",\"paid\":true}]", mBackend.getDonations().toString());
	}

	@Test
	public void refusedDonationLeavesTheCauseAsItWas() throws Exception {
		mBackend = BackendStub.start(0, "donations");
		ConduitFragAct activity = launch();
		String payment = donate(activity);
		assertTrue(payment, payment.contains("result=fail"));
		// Runs the main looper's pending work so the page has handled the failed result. Nothing
		// is awaited here, because the assertions expect the page to stay as it was.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(AppDriver.texts(activity.findViewById(R.id.app_content)).containsAll(List.of("Harbour clean-up", "Donate with PayPal")));
		assertFalse(AppDriver.isShown(activity, R.id.donation_details_share_button_layout));
		assertEquals("[{\"id\":\"don-harbour\",\"provider\":\"paypal-cafe\",\"paid\":false}]", mBackend.getDonations().toString());
	}

	private ConduitFragAct launch() {
		// Waiting for the app before returning means every caller, restart() included, starts from
		// a loaded app.
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	/**
	 * Closes the app and starts it again.
	 */
	private ConduitFragAct restart() {
		// Nothing is reset first, so what the earlier activity stored on the device is there for
		// the new one; the "after a restart" checks rely on this.
		return launch();
	}

	/**
	 * Presses donate on the cause and, as the browser does, follows the payment page it opens back
	 * to the app; gives the address the page sent the app back to.
	 */
	private String donate(ConduitFragAct activity) throws Exception {
		// The PayPal button showing marks the cause as loaded; its texts are checked before the
		// click.
		AppDriver.waitFor("the cause", () -> AppDriver.isShown(activity, R.id.donation_details_donate_with_paypal_button_layout));
		assertTrue(AppDriver.texts(activity.findViewById(R.id.app_content)).containsAll(List.of("Harbour clean-up",
				"Help us keep the harbour clean: every gift buys gloves, bags and a skip.")));
		activity.findViewById(R.id.donation_details_donate_with_paypal_button_layout).performClick();
		// The expected start of the payment address names cause "don-harbour". The return value is
		// where the page sent the app back, which the callers search for result=success or
		// result=fail.
		return AppDriver.followInBrowser(activity, mBackend.getBaseUrl() + "/donations/donate?id=don-harbour&provider=");
	}

	/**
	 * Taps redeem on the open coupon and confirms in the dialog.
	 */
	private static void redeem(ConduitFragAct activity) {
		activity.findViewById(R.id.coupon_claim_text_button).performClick();
		// The click opens the confirmation dialog, and getLatestDialog picks it up.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppDriver.texts(dialog.findViewById(R.id.main_layout)).containsAll(List.of("Cancel", "Redeem")));
		dialog.findViewById(R.id.redeemTextView).performClick();
		// Lets the confirm click's posted work finish, so the dialog is dismissed and the button
		// relabelled before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("Redeemed", ((TextView) activity.findViewById(R.id.coupon_claim_text_button)).getText().toString());
	}

	private static AbsListView waitForList(ConduitFragAct activity) {
		AppDriver.waitFor("the coupons", () -> {
			AbsListView list = activity.findViewById(R.id.adapter_view);
			// Requiring all three rows keeps the wait from ending on a list that is still loading
			// or empty.
			return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 3;
		});
		// Looked up again because the list found inside the lambda can't be returned from it.
		return activity.findViewById(R.id.adapter_view);
	}

	/**
	 * Clicks the row and waits for the coupon's page.
	 */
	private static View open(ConduitFragAct activity, AbsListView list, int position) {
		Adapter adapter = list.getAdapter();
		// A null view and the adapter's id for the row go straight to the list's item click
		// handling, so the row doesn't need to be laid out.
		list.performItemClick(null, position, adapter.getItemId(position));
		// Either view counts as the coupon's page: the redeemedOverlay lets an already redeemed
		// coupon be opened too.
		AppDriver.waitFor("the coupon", () -> AppDriver.isShown(activity, R.id.squareLinearLayout)
				|| AppDriver.isShown(activity, R.id.redeemedOverlay));
		// The root view of the logo is the whole window's tree, so the page's texts and buttons
		// are all reachable from it.
		return activity.findViewById(R.id.logoImageView).getRootView();
	}

	private static String openedUrl(ConduitFragAct activity) {
		// Each call removes one intent from the shadow's queue of started activities, so a later
		// call sees a later start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(WebViewActivity.EXTRA_URL);
	}

	private static String date(long seconds) {
		// The stub gives seconds and formatDate takes milliseconds; for example, 1704067200
		// becomes 1704067200000.
		return DateTimeFormatter.formatDate(seconds * 1000L);
	}
}
