/*
 * Drives the store page under Robolectric against a BackendStub built over a directory of
 * catalogs. It checks the texts on screen, the cart totals and the orders the stub records. Every
 * test begins with start, which waits for the catalog list. From there openProduct, addToCart,
 * openCart and back move between catalog, product, cart and wishlist, and the helpers idle the
 * main looper after their clicks so queued work is done before the next check. Dialogs are reached
 * through ShadowDialog's latest dialog, so each helper acts on the dialog its own click just
 * opened. The expected totals follow shipping of $2.00 per unit and tax of 10% of the subtotal.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The store page from the running app against the backend stand-in: browsing, sorting and
 * searching the catalog, a product's variant and quantity, the cart and wishlist, and checkout
 * through the billing stand-in; then the cart's rules (totals, variants, stock limits, the empty
 * cart) and a refused checkout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StorePageTest {
	/**
	 * Stopped in tearDown; null when start never built it.
	 */
	private BackendStub mBackend;
	/**
	 * Set by start; each helper reaches the app through it.
	 */
	private ConduitFragAct mApp;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	@Test
	public void browseSortAndSearchTheCatalog() throws Exception {
		start();
		assertTrue(screen().containsAll(List.of("Coffee", "3 items", "Merch", "2 items")));
		tapRow("Coffee");
		waitForRow("Drip kit");
		// Catalog prices show as given, so 12.5 appears without a trailing zero, unlike the cart's
		// two-decimal figures.
		assertEquals(List.of("3 items", "Sort by", "House blend beans", "$12.5", "Dark roast beans", "$14", "Drip kit", "$30"), screen());

		mApp.findViewById(R.id.sort_root_layout).performClick();
		// The sort row opens a list dialog; the chosen label then shows next to "Sort by".
		pickItem("Price: high to low");
		AppDriver.waitFor("the sorted list", () -> screen().indexOf("Drip kit") < screen().indexOf("House blend beans"));
		assertEquals(List.of("3 items", "Sort by", "Price: high to low", "Drip kit", "$30", "Dark roast beans", "$14", "House blend beans", "$12.5"), screen());

		// An upper-case term still finds both bean products.
		search("BEANS");
		waitForRow("2 results");
		assertEquals(List.of("2 results", "Sort by", "House blend beans", "$12.5", "Dark roast beans", "$14"), screen());
	}

	@Test
	public void pickVariantAndQuantityThenAddToCartAndWishlist() throws Exception {
		start();
		openProduct("Merch", "Cafe T-shirt");
		assertTrue(screen().containsAll(List.of("Cafe T-shirt", "$20", "Size", "Choose", "Colour", "Quantity", "1")));
		// Option indexes follow the order of the variant rows: 0 is size, 1 is colour.
		pickVariant(0, "M");
		pickVariant(1, "Red");
		// With both options picked, the title and price switch to the variant's: M red costs $22,
		// against the base $20.
		assertTrue(screen().containsAll(List.of("Cafe T-shirt M red", "$22", "M", "Red")));
		setQuantity(mApp.findViewById(R.id.quantity_layout), 2);
		addToCart();
		mApp.findViewById(R.id.wishlist_layout).performClick();

		openCart();
		// 2 × $22 = $44.00 subtotal; two units ship for $4.00; tax is $4.40; total $52.40.
		assertEquals(List.of("Cafe T-shirt M red", "Size: M, Colour: Red", "Quantity: 2", "$22",
				"Subtotal", "$44.00", "Shipping", "$4.00", "Tax", "$4.40", "Total", "$52.40", "Buy now"), screen());
		// The wishlist holds the product itself, with its base name and price, not the picked
		// variant.
		action(R.drawable.wishlist_navigation_bar);
		waitForRow("Cafe T-shirt");
		assertEquals(List.of("Cafe T-shirt", "$20"), screen());
	}

	@Test
	public void changeAndRemoveCartLinesAndTheTotalsFollow() throws Exception {
		start();
		openProduct("Coffee", "House blend beans");
		addToCart();
		// Two pops leave the product and its catalog, back to the catalog list.
		back(2);
		openProduct("Merch", "Cafe mug");
		addToCart();
		openCart();
		// $12.50 beans + $8.00 mug = $20.50; two units ship for $4.00; tax $2.05; total $26.55.
		assertEquals(List.of("$20.50", "$4.00", "$2.05", "$26.55"), totals());

		tapRow("House blend beans");
		// Tapping a cart line opens its edit dialog, whose buy button confirms the new quantity.
		Dialog line = ShadowDialog.getLatestDialog();
		setQuantity(line.findViewById(R.id.quantity_layout), 3);
		line.findViewById(R.id.store_item_details_buy_button_layout).performClick();
		AppDriver.waitFor("the new quantity", () -> screen().contains("Quantity: 3"));
		// 3 × $12.50 + $8.00 = $45.50; four units ship for $8.00.
		assertEquals(List.of("$45.50", "$8.00", "$4.55", "$58.05"), totals());

		tapRow("Cafe mug");
		// The dialog's negative button removes the line; three units are left and ship for $6.00.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button_layout).performClick();
		AppDriver.waitFor("the totals without the mug", () -> totals().equals(List.of("$37.50", "$6.00", "$3.75", "$47.25")));
		assertFalse(screen().contains("Cafe mug"));

		// The first child is the remaining beans line; removing it leaves the empty-cart view.
		list().getChildAt(0).findViewById(R.id.delete_layout).performClick();
		waitForRow("Your cart is empty");
		mApp.findViewById(R.id.keep_shopping_layout).performClick();
		waitForRow("Cafe mug");
	}

	@Test
	public void paidCheckoutShowsTheThanksAndEmptiesTheCart() throws Exception {
		start();
		// Set before checkout, so the billing side reports the payment as made.
		mBackend.setStorePaid(true);
		openProduct("Coffee", "House blend beans");
		setQuantity(mApp.findViewById(R.id.quantity_layout), 2);
		addToCart();
		openCart();
		String payment = checkout();
		// The address the billing page sends the app back to carries the cart's key and a success
		// result.
		assertTrue(payment, payment.contains("key_name=cart&result=success"));
		waitForRow("Thanks for your purchase!");
		JSONObject order = mBackend.getOrders().get(0);
		assertEquals("cafe-shop", order.getString("catalogId"));
		// The line's meta is itself a JSON string, hence the escaped quotes; the quantity is the 2
		// picked.
		assertEquals("[{\"id\":\"beans-house\",\"meta\":\"{\\\"details\\\":\\\"250 g\\\"}\",\"quantity\":2}]", order.getJSONArray("items").toString());
		assertTrue(order.getBoolean("paid"));

		// After leaving the thanks screen, the cart is found empty.
		back(1);
		openCart();
		waitForRow("Your cart is empty");
	}

	@Test
	public void refusedCheckoutKeepsTheCart() throws Exception {
		start();
		openProduct("Coffee", "House blend beans");
		addToCart();
		openCart();
		mApp.findViewById(R.id.buy_button_layout).performClick();
		// Without setStorePaid the checkout is refused: a toast shows, the order is still recorded
		// as unpaid, no billing page opens and the cart keeps its line.
		AppDriver.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The checkout did not go through", ShadowToast.getTextOfLatestToast());
		assertFalse(mBackend.getOrders().get(0).getBoolean("paid"));
		assertEquals(null, shadowOf(mApp).getNextStartedActivity());
		assertTrue(screen().containsAll(List.of("House blend beans", "Quantity: 1", "$12.50")));
	}

	@Test
	public void stockLimitsQuantityAndSoldOutProducts() throws Exception {
		start();
		openProduct("Coffee", "Dark roast beans");
		mApp.findViewById(R.id.quantity_layout).findViewById(R.id.variant_selection_layout).performClick();
		// The picker's maximum is the stock, 3 here.
		assertEquals(3, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).getMaxValue());
		ShadowDialog.getLatestDialog().dismiss();
		setQuantity(mApp.findViewById(R.id.quantity_layout), 3);
		// Two adds of 3 make one line of 6, over the stock of 3. That line then shows out of stock
		// with no price, adds nothing to the totals and disables checkout.
		addToCart();
		addToCart();
		openCart();
		assertTrue(screen().toString(), screen().containsAll(List.of("Dark roast beans", "Quantity: 6", "Out of stock")));
		assertFalse(screen().contains("$14"));
		assertEquals(List.of("$0.00", "$0.00", "$0.00", "$0.00"), totals());
		assertFalse(mApp.findViewById(R.id.buy_button_layout).isEnabled());

		back(2);
		tapRow("Drip kit");
		// A product with no stock shows "Sold out", and its add button is disabled.
		waitForRow("Sold out");
		assertFalse(mApp.findViewById(R.id.add_to_cart_layout).isEnabled());
	}

	@Test
	public void onlyVariantsInStockCanBePickedAndEachIsItsOwnLine() throws Exception {
		start();
		openProduct("Merch", "Cafe T-shirt");
		pickVariant(0, "S");
		variantRow(1).performClick();
		ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// With S picked, the colour dialog enables only its first entry.
		assertTrue(colours.getAdapter().isEnabled(0));
		assertFalse(colours.getAdapter().isEnabled(1));
		ShadowDialog.getLatestDialog().dismiss();

		mApp.findViewById(R.id.add_to_cart_layout).performClick();
		// While the colour is still unchosen, the add dialog's confirm button is disabled.
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.store_item_details_buy_button_layout).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();
		pickVariant(1, "Red");
		addToCart();
		pickVariant(0, "M");
		// Each variant is its own line, and adding M red twice makes one line of 2.
		addToCart();
		addToCart();
		openCart();
		assertTrue(screen().toString(), screen().containsAll(List.of("Cafe T-shirt S red", "Quantity: 1", "Cafe T-shirt M red", "Quantity: 2")));
		// $20 + 2 × $22 = $64.00; three units ship for $6.00; tax $6.40; total $76.40.
		assertEquals(List.of("$64.00", "$6.00", "$6.40", "$76.40"), totals());
	}

	@Test
	public void deletingALineWhenTheCatalogDroppedAnEarlierOne() throws Exception {
		// The catalog file is rewritten below, so this test starts from the directory stubDataCopy
		// returns rather than from stubs/data.
		Path data = AppDriver.stubDataCopy();
		start(data);
		openProduct("Coffee", "Dark roast beans");
		addToCart();
		back(1);
		tapRow("House blend beans");
		addToCart();
		Path store = data.resolve("store.json");
		// Renames the dark roast's id once that product is in the cart, so the cart holds a line
		// for a product the catalog no longer has.
		Files.writeString(store, Files.readString(store).replace("\"beans-dark\"", "\"beans-retired\""));
		openCart();
		// The dropped line is not shown, the house blend comes first, and deleting that row
		// empties the cart.
		assertEquals(List.of("House blend beans", "Quantity: 1", "$12.5"), screen().subList(0, 3));

		list().getChildAt(0).findViewById(R.id.delete_layout).performClick();
		waitForRow("Your cart is empty");
	}

	@Test
	public void aCancelledVariantChoiceKeepsThePickedVariant() throws Exception {
		start();
		openProduct("Merch", "Cafe T-shirt");
		pickVariant(0, "S");
		variantRow(0).performClick();
		pickItem("M");
		// Cancelling the size dialog after choosing M keeps S, as the title and the $20 price
		// show.
		ShadowDialog.getLatestDialog().cancel();
		pickVariant(1, "Red");
		assertTrue(screen().toString(), screen().containsAll(List.of("Cafe T-shirt S red", "$20")));
	}

	private void start() throws Exception {
		// Resolved against the working directory, so the run must start from the directory that
		// holds stubs.
		start(Paths.get("stubs", "data").toAbsolutePath());
	}

	/** Starts the app against a backend serving the data directory's catalogs. */
	private void start(Path data) throws Exception {
		// The 0 is the navigation type and "store" the only page served.
		mBackend = new BackendStub(data, BackendStub.DEFAULT_PORT, 0, "store");
		mBackend.start();
		mApp = AppDriver.launch();
		AppDriver.waitForApp(mApp);
		// The catalog list counts as loaded once its "Merch" row shows.
		waitForRow("Merch");
	}

	private void openProduct(String catalog, String product) {
		tapRow(catalog);
		waitForRow(product);
		tapRow(product);
		// The product page is ready once its buy button shows.
		AppDriver.waitFor(product, () -> AppDriver.isShown(mApp, R.id.store_item_details_buy_button_layout));
	}

	private void back(int screens) {
		for (int i = 0; i < screens; i++) {
			mApp.getSupportFragmentManager().popBackStackImmediate();
		}
		// The pops run at once, but any work they post to the main looper runs only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View variantRow(int option) {
		ViewGroup variants = mApp.findViewById(R.id.variants_layout);
		// The children of variants_layout follow the option order; each holds the row that opens
		// that option's dialog.
		return variants.getChildAt(option).findViewById(R.id.variant_selection_layout);
	}

	/** Picks the option's value in its dialog and presses done. */
	private void pickVariant(int option, String value) {
		variantRow(option).performClick();
		pickItem(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the quantity in the quantity row's picker. */
	private static void setQuantity(View quantityRow, int quantity) {
		// Takes the row as a parameter, because both the product page and the cart line's dialog
		// hold a quantity row.
		quantityRow.findViewById(R.id.variant_selection_layout).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(quantity);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the open product to the cart, confirming in its dialog. */
	private void addToCart() {
		mApp.findViewById(R.id.add_to_cart_layout).performClick();
		// The add button opens a confirm dialog, and its buy button does the adding.
		ShadowDialog.getLatestDialog().findViewById(R.id.store_item_details_buy_button_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openCart() {
		action(R.drawable.cart);
		// Once the cart is open it shows either the totals or the empty message.
		AppDriver.waitFor("the cart", () -> screen().contains("Total") || screen().contains("Your cart is empty"));
	}

	/** Subtotal, shipping, tax and total. */
	private List<String> totals() {
		return List.of(text(R.id.cart_items_total), text(R.id.cart_items_shipping), text(R.id.cart_items_tax), text(R.id.cart_total));
	}

	private String text(int id) {
		return ((android.widget.TextView) mApp.findViewById(id)).getText().toString();
	}

	/** Checks the cart out and follows the billing page it opens back to the app; gives the address it sent the app to. */
	private String checkout() throws Exception {
		mApp.findViewById(R.id.buy_button_layout).performClick();
		// The expected start of the billing address: the cart's checkout path, with a token
		// parameter after it.
		return AppDriver.followInBrowser(mApp, mBackend.getBaseUrl() + "/store/checkout/cart?token=");
	}

	/** The texts the page shows, in layout order. */
	private List<String> screen() {
		return AppDriver.texts(mApp.findViewById(R.id.app_content));
	}

	private void waitForRow(String text) {
		AppDriver.waitFor(text, () -> screen().contains(text));
	}

	/** The list the page shows now. */
	private ListView list() {
		return find(mApp.findViewById(R.id.app_content), ListView.class);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// A shown view of the type is returned before its children are searched, depth-first.
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the list's row that shows the text. */
	private void tapRow(String text) {
		// Only rows laid out right now are searched; the class's tall screen qualifier lets more
		// rows be laid out at once.
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AppDriver.texts(row).contains(text)) {
				// Child indexes begin at the first visible row, so the adapter position is offset
				// by that row's position.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No row " + text + " in " + screen());
	}

	/** Picks the item in the list dialog now open. */
	private static void pickItem(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their string form.
			if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(items.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No item " + text);
	}

	/** Presses the header's action with the icon. */
	private void action(int icon) {
		ViewGroup actions = mApp.findViewById(R.id.actions_container);
		for (int i = 0; i < actions.getChildCount(); i++) {
			// Actions are told apart by the drawable resource their icon was built from; each
			// child is cast to ImageView.
			if (shadowOf(((ImageView) actions.getChildAt(i)).getDrawable()).getCreatedFromResId() == icon) {
				actions.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No such action");
	}

	private void search(String term) {
		action(R.drawable.search);
		EditText box = mApp.findViewById(R.id.search_text);
		box.setText(term);
		// Enter is sent as a single key-down event.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
