/*
 * Robolectric tests that drive the app's ordering flow through its real views against a local
 * backend stub, then check both the screens and the orders the stub recorded. Each test starts
 * from a freshly launched activity and stub, uses the step helpers to reach a screen, and acts
 * through the screen helpers. All of these search the view tree under the app's content view and
 * wait on AppDriver after a click. The tests share only the two fields that setUp assigns and
 * tearDown releases.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.ordering.OrderingDeliveryDetailsActivity;
import com.zalnovio.app.pages.ordering.OrderingFooterLayout;
import com.zalnovio.app.pages.ordering.controls.InputTextControl;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;

/**
 * The ordering page: from the menu through an item's options, the order, delivery details and a
 * payment to the order's result; then the order's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderingPageTest {
	/**
	 * A new stub per test, so the recorded order list starts empty and each test that places an
	 * order expects the same first order number.
	 */
	private BackendStub mBackend;
	private ConduitFragAct mActivity;

	@Before
	public void setUp() throws Exception {
		// The stub must be running before the app launches, so the first screen the app loads
		// comes from it.
		mBackend = BackendStub.start(0, "ordering");
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void ordersAnItemAndPaysCash() throws Exception {
		// Two items at $14 each (size +$3 and olives +$1 on a $10 base) give the $28 subtotal.
		addMargheritaLargeWithOlives(2);
		assertTrue(texts().contains("$28"));

		clickFooter();
		waitForText("Quantity: 2");
		// $2.8 tax is 10% of $28; with $5 delivery the total is 28 + 2.8 + 5 = $35.8, which the
		// recorded order must also carry.
		assertTrue(texts().containsAll(List.of("Margherita", "Large (+$3.00), Olives (+$1.00)", "$28", "$2.8", "$5", "$35.8")));
		clickFooter();
		clickText("Delivery");
		fillDeliveryDetails();
		clickFooter();
		clickText("Cash");
		waitForText("Send my order");
		clickFooter();

		waitForText("Order number: 1001");
		JSONObject order = mBackend.getMenuOrders().get(0);
		assertEquals("placed", order.getString("status"));
		JSONObject line = order.getJSONArray("items").getJSONObject(0);
		assertEquals("margherita", line.getString("id"));
		assertEquals(2, line.getInt("quantity"));
		// The first sub-option's chosen value is the size, so index 1 in the size dialog maps to
		// this id.
		assertEquals("size-l", line.getJSONArray("subOptions").getJSONObject(0).getJSONArray("value").getJSONObject(0).getString("id"));
		assertEquals("Dana Cohen", order.getJSONObject("personalDetails").getString("fullName"));
		assertEquals("12 Harbour St", order.getJSONObject("personalDetails").getString("address1"));
		assertEquals(35.8, order.getDouble("totalPrice"), 0.01);
	}

	@Test
	public void paysThroughTheExternalCheckoutInTheInAppBrowser() throws Exception {
		mBackend.setPaymentsApproved(true);
		goToPayment("PayPal");
		waitForText("Checkout with PayPal");
		clickFooter();

		// Both conditions are needed: the order must reach the stub before the browser is opened,
		// and the started intent is only read once it exists.
		AppDriver.waitFor("the in-app browser", () -> !mBackend.getMenuOrders().isEmpty()
				&& shadowOf(mActivity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), intent.getComponent().getClassName());
		InternalBrowserActivity browser = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();
		android.webkit.WebView webView = browser.findViewById(R.id.internal_browser_webView);
		// Fetches the page the browser loaded, so the test can follow its link without a real
		// WebView.
		String page = get(shadowOf(webView).getLastLoadedUrl(), null);
		// Pulls the href of the element with id "pay"; if the page has no such link, replaceAll
		// leaves the whole page unchanged.
		String pay = page.replaceAll("(?s).*id=\"pay\" href=\"([^\"]+)\".*", "$1");
		String[] answer = new String[1];
		get(mBackend.getBaseUrl() + pay, answer);
		assertTrue(answer[0].startsWith("cimp://shouldclose"));

		// Hands the custom-scheme URL to the browser's WebViewClient as the page's next
		// navigation, which is what makes the browser finish.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, answer[0]);
		assertTrue(browser.isFinishing());
		waitForText("Order number: 1001");
		assertEquals("paid", mBackend.getMenuOrders().get(0).getString("status"));
	}

	@Test
	public void declinedCardShowsTheFailureScreen() throws Exception {
		goToPayment("Credit card");
		waitForText("Card number");
		type(R.id.credit_card_owner_full_name_control, "Dana Cohen");
		type(R.id.credit_card_number_control, "4242424242424242");
		type(R.id.cvv_control, "123");
		// The month and year controls open list dialogs; index 11 is the twelfth month and 2100 -
		// 2015 is index 85 in the year list.
		content().findViewById(R.id.credit_card_expiration_months_control).findViewById(R.id.selection).performClick();
		chooseInDialog(11);
		content().findViewById(R.id.credit_card_expiration_years_control).findViewById(R.id.selection).performClick();
		chooseInDialog(2100 - 2015);
		clickFooter();

		waitForText("Your card was declined.");
		assertTrue(texts().containsAll(List.of("Sorry", "+15550100", "Back to menu")));
		JSONObject order = mBackend.getMenuOrders().get(0);
		assertEquals("declined", order.getString("status"));
		// The stub records the token made from the card, which begins with the card number's first
		// four digits.
		assertTrue(order.getString("stripeToken").startsWith("tok_4242"));
	}

	@Test
	public void deliveryDetailsEditedFromThePaymentScreenSurviveARotation() {
		goToPayment("Credit card");
		waitForText("Card number");
		content().findViewById(R.id.edit_delivery_details).performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		// The editor is built by hand from the intent the payment screen started, because
		// Robolectric does not launch it.
		ActivityController<OrderingDeliveryDetailsActivity> editor = Robolectric.buildActivity(OrderingDeliveryDetailsActivity.class, intent).setup();
		View editorContent = editor.get().findViewById(android.R.id.content);
		find(editorContent, InputTextControl.class, c -> c.getId() == R.id.full_name_control).getEditText().setText("Dana Levi");

		Configuration landscape = new Configuration(editor.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the editor, so every later lookup uses editor.get() again
		// rather than the old views.
		editor.configurationChange(landscape);
		find(editor.get().findViewById(android.R.id.content), OrderingFooterLayout.class, f -> true).performClick();
		// Runs the posted work from the footer click so the editor can set its result and finish.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(editor.get().isFinishing());
		// Delivers the editor's result to the main activity as if it had returned; the shown text
		// must have the new name and the untouched address.
		shadowOf(mActivity).receiveResult(intent, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
		String shown = ((TextView) content().findViewById(R.id.delivery_details_text)).getText().toString();
		assertTrue(shown, shown.contains("Dana Levi") && shown.contains("12 Harbour St"));
	}

	@Test
	public void deletingTheLastLineShowsTheDeletedOrderScreen() {
		addMargheritaLargeWithOlives(1);
		clickFooter();
		clickText("Margherita");
		// The dialog opened by tapping the order line holds the trash icon; removing the only line
		// empties the order.
		ShadowDialog.getLatestDialog().findViewById(R.id.trash_icon).performClick();
		waitForText("Your order is empty");
		clickText("Back to menu");
		waitForText("Pizzas");
		// After the order is emptied, the menu shows no ordering footer.
		assertFalse(AppDriver.isShown(mActivity, R.id.ordering_footer_layout));
	}

	// --- the order's rules ---

	@Test
	public void subOptionsKeepTheirLimits() {
		clickText("Pizzas");
		clickText("Margherita");
		AppDriver.waitFor("the item", () -> AppDriver.isShown(mActivity, R.id.sub_options_layout));
		ViewGroup options = content().findViewById(R.id.sub_options_layout);
		// Child 0 is quantity, 1 is size and 2 is toppings; decrease starts disabled because the
		// quantity starts at its lowest value.
		assertFalse(options.findViewById(R.id.decrease).isEnabled());
		assertEquals("Small", ((TextView) options.getChildAt(1).findViewById(R.id.selection)).getText().toString());

		options.getChildAt(1).findViewById(R.id.selection_layout).performClick();
		chooseInDialog(1);
		assertEquals("Large (+$3.00)", ((TextView) options.getChildAt(1).findViewById(R.id.selection)).getText().toString());
		options.getChildAt(2).findViewById(R.id.selection_layout).performClick();
		chooseInDialog(0, 1);
		assertEquals("Olives (+$1.00), Chili (+$0.50)", ((TextView) options.getChildAt(2).findViewById(R.id.selection)).getText().toString());

		// 25 taps overshoot on purpose: quantity stops at 20 and increase is disabled.
		for (int i = 0; i < 25; i++) {
			options.findViewById(R.id.increase).performClick();
		}
		assertEquals("20", ((TextView) options.getChildAt(0).findViewById(R.id.selection)).getText().toString());
		assertFalse(options.findViewById(R.id.increase).isEnabled());
		// 20 × (10 + 3 + 1 + 0.5) = $290.
		assertTrue(texts().contains("$290"));
	}

	@Test
	public void totalsAddTaxDeliveryAndTipAndCheckoutWaitsForTheMinimum() {
		clickText("Drinks");
		clickText("Water");
		AppDriver.waitFor("the item", () -> AppDriver.isShown(mActivity, R.id.sub_options_layout));
		// The first footer click adds the water, and the second opens the order.
		clickFooter();
		clickFooter();
		waitForText("Minimum order: $15.00");
		assertFalse(find(content(), OrderingFooterLayout.class, f -> true).isEnabled());

		find(content(), EditText.class, e -> e.getId() == R.id.order_items_tip_value).setText("3");
		// 2 + 0.2 tax + 5 delivery + 3 tip = $10.2.
		assertTrue(texts().containsAll(List.of("$2", "$0.2", "$5", "$10.2")));
	}

	@Test
	public void aTipWithAZeroAfterTheDotCanBeTyped() {
		clickText("Drinks");
		clickText("Water");
		AppDriver.waitFor("the item", () -> AppDriver.isShown(mActivity, R.id.sub_options_layout));
		clickFooter();
		clickFooter();
		EditText tip = find(content(), EditText.class, e -> e.getId() == R.id.order_items_tip_value);
		// Keys are appended one at a time, as typing would, so the tip field must not drop the
		// zero in "2.0" while it is incomplete.
		for (String key : new String[] {"2", ".", "0", "5"}) {
			tip.append(key);
		}
		assertEquals("2.05", tip.getText().toString());
		// 2 + 0.2 + 5 + 2.05 = $9.25.
		assertTrue(texts().contains("$9.25"));
	}

	@Test
	public void deliveryDetailsAreRequiredButPickupNeedsNoAddress() {
		addMargheritaLargeWithOlives(2);
		clickFooter();
		clickFooter();
		clickText("Delivery");
		fillDeliveryDetails();
		type(R.id.full_name_control, "");
		type(R.id.email_control, "dana@");
		clickFooter();
		assertEquals("Full name is required", errorOf(R.id.full_name_control));
		assertEquals("Please enter a valid e-mail address", errorOf(R.id.email_control));

		// Returns to the delivery-or-pickup choice without the footer, leaving the invalid form
		// behind.
		mActivity.getSupportFragmentManager().popBackStackImmediate();
		clickText("Pickup");
		waitForText("Full name");
		assertFalse(AppDriver.isShown(mActivity, R.id.delivery_address_main_layout));
		type(R.id.full_name_control, "Dana Cohen");
		type(R.id.email_control, "dana@example.com");
		clickFooter();
		waitForText("Cash");
		// Getting to the payment choice sends nothing; only a payment places an order.
		assertTrue(mBackend.getMenuOrders().isEmpty());
	}

	// --- helpers: the screen ---

	private ViewGroup content() {
		return mActivity.findViewById(R.id.app_content);
	}

	private List<String> texts() {
		return AppDriver.texts(content());
	}

	private void waitForText(String text) {
		AppDriver.waitFor(text, () -> texts().contains(text));
	}

	/**
	 * Depth-first, children last to first, so among matches the one drawn on top is found first;
	 * only shown views match, and null means no match.
	 */
	private <T extends View> T find(View root, Class<T> type, Predicate<T> which) {
		if (type.isInstance(root) && root.isShown() && which.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
				T found = find(((ViewGroup) root).getChildAt(i), type, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void clickText(String text) {
		waitForText(text);
		// A list row is clicked through the ListView's item click, because rows answer the list's
		// item listener rather than their own click; otherwise the nearest clickable ancestor of
		// the text gets the click.
		TextView view = find(content(), TextView.class, v -> text.equals(v.getText().toString()));
		ListView list = find(content(), ListView.class, l -> true);
		View row = view;
		while (list != null && row.getParent() != list && row.getParent() instanceof View) {
			row = (View) row.getParent();
		}
		if (list != null && row.getParent() == list) {
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			row = view;
			while (!row.isClickable()) {
				row = (View) row.getParent();
			}
			row.performClick();
		}
		// The condition is always true; the call is made for what AppDriver.waitFor does around
		// its check, not to wait on any state.
		AppDriver.waitFor("after " + text, () -> true);
	}

	private void clickFooter() {
		find(content(), OrderingFooterLayout.class, f -> true).performClick();
		AppDriver.waitFor("the next screen", () -> true);
	}

	private void type(int controlId, String text) {
		InputTextControl control = find(content(), InputTextControl.class, c -> c.getId() == controlId);
		control.getEditText().setText(text);
	}

	private static void chooseInDialog(int... items) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		// A single-choice dialog may already have closed on the item click; a dialog that is still
		// open, such as a multi-choice one, needs its positive button.
		if (dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Runs the listeners the dialog posted so the selection shows in the control before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// --- helpers: the steps ---

	private void addMargheritaLargeWithOlives(int quantity) {
		clickText("Pizzas");
		clickText("Margherita");
		AppDriver.waitFor("the item", () -> AppDriver.isShown(mActivity, R.id.sub_options_layout));
		ViewGroup options = content().findViewById(R.id.sub_options_layout);
		options.getChildAt(1).findViewById(R.id.selection_layout).performClick();
		chooseInDialog(1);
		options.getChildAt(2).findViewById(R.id.selection_layout).performClick();
		chooseInDialog(0);
		// Starts at 1 because the quantity starts at one.
		for (int i = 1; i < quantity; i++) {
			options.findViewById(R.id.increase).performClick();
		}
		clickFooter();
		// Waits until the menu is back, seen by another item in the list, with the footer now
		// present for the new order.
		AppDriver.waitFor("the order footer", () -> find(content(), OrderingFooterLayout.class, f -> true) != null && texts().contains("Funghi"));
	}

	private void goToPayment(String provider) {
		addMargheritaLargeWithOlives(2);
		// The first footer click opens the order and the second opens the delivery-or-pickup
		// choice.
		clickFooter();
		clickFooter();
		clickText("Delivery");
		fillDeliveryDetails();
		clickFooter();
		clickText(provider);
	}

	private String errorOf(int controlId) {
		CharSequence error = find(content(), InputTextControl.class, c -> c.getId() == controlId).getEditText().getError();
		return error == null ? null : error.toString();
	}

	/**
	 * GETs the url without following redirects; the body, and the redirect's target into location.
	 */
	private static String get(String url, String[] location) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (location != null) {
			// Reading a header sends the request; with redirects off, this is the first response's
			// target.
			location[0] = connection.getHeaderField("Location");
		}
		// The "\A" delimiter makes the whole body one token, and an empty body returns "".
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	private void fillDeliveryDetails() {
		waitForText("Full name");
		type(R.id.full_name_control, "Dana Cohen");
		type(R.id.phone_number_control, "0501234567");
		type(R.id.email_control, "dana@example.com");
		type(R.id.address_1_control, "12 Harbour St");
		type(R.id.zip_code_control, "6100");
		type(R.id.city_control, "Tel Aviv");
		type(R.id.state_control, "Center");
	}
}
