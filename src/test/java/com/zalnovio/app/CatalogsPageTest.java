/*
 * Runs the catalogs page under Robolectric against a backend stub. By default it uses a
 * phone-sized screen, and a tablet configuration where a test asks for one. Each test first calls
 * open with the stub's page name, then waits for known texts under the page content. It clicks
 * rows found by their text, types into the search box, or reads the item detail views. A row is
 * found by walking the view tree for a shown child of an AdapterView whose texts include the
 * wanted one, so the same helper works for the phone list and the tablet grid.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zalnovio.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The catalogs page: a collection's categories and items on a phone (list, on a screen tall enough
 * for the header and a few rows) and a tablet (grid), an item's details, search, and its empty
 * views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CatalogsPageTest {
	/**
	 * Landscape qualifiers with a smallest width of 800dp and a 1280 by 800dp screen, used by the
	 * tests that check the grid and the item shown beside it.
	 */
	private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
	private BackendStub mBackend;
	private ConduitFragAct mActivity;

	/**
	 * Starts the stub before the app, and keeps both in fields so tearDown can stop the stub.
	 */
	private void open(String page) throws Exception {
		mBackend = BackendStub.start(0, page);
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		// A test that fails before open has started a stub leaves the field null.
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	@Test
	public void browsesACategoryAndOpensAnItem() throws Exception {
		open("catalogs");
		waitForText("Gift card");
		assertTrue(pageTexts().containsAll(List.of("Zalnovio Shop", "Things for your home", "Furniture", "Lighting", "$25")));

		// Entering a category replaces the top-level items, so the gift card row must be gone once
		// the category's items show.
		clickRow("Furniture");
		waitForText("Walnut table");
		assertTrue(pageTexts().containsAll(List.of("Oak chair", "Chairs and tables")));
		assertFalse(pageTexts().contains("Gift card"));

		clickRow("Oak chair");
		AppDriver.waitFor("the item", () -> AppDriver.isShown(mActivity, R.id.catalog_item_details_name));
		// The price is checked as separate text views, the symbol and two number parts, so each
		// part is matched on its own.
		assertTrue(pageTexts().containsAll(List.of("Oak chair", "Price", "$", "120", "50", "Buy now")));
		assertTrue(AppDriver.isShown(mActivity, R.id.catalog_item_details_email));
	}

	@Test
	public void searchListsTheMatchingItems() throws Exception {
		open("catalogs");
		waitForText("Gift card");
		// Search results list only the matching items: category rows and items that don't match
		// disappear.
		search("lamp");
		waitForText("Desk lamp");
		assertTrue(pageTexts().contains("Floor lamp"));
		assertFalse(pageTexts().contains("Gift card"));
		assertFalse(pageTexts().contains("Lighting"));
	}

	@Test
	public void searchWithNoMatchSaysSo() throws Exception {
		open("catalogs");
		waitForText("Gift card");
		search("sofa");
		waitForText("No results found");
		assertFalse(pageTexts().contains("Desk lamp"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletGridOpensAnItemBesideTheOtherItems() throws Exception {
		open("catalogs");
		waitForText("Gift card");
		clickRow("Lighting");
		waitForText("Floor lamp");

		// On a tablet the item opens beside the grid, so the Floor lamp cell and the detail texts
		// show together.
		clickRow("Desk lamp");
		AppDriver.waitFor("the item", () -> AppDriver.isShown(mActivity, R.id.catalog_item_details_name));
		assertEquals("Desk lamp", ((android.widget.TextView) mActivity.findViewById(R.id.catalog_item_details_name)).getText().toString());
		assertTrue(pageTexts().containsAll(List.of("Floor lamp", "45", "99")));

		// Clicking another cell replaces the details in place; contentEquals is used because
		// getText returns a CharSequence.
		clickRow("Floor lamp");
		AppDriver.waitFor("the other item", () -> "Floor lamp".contentEquals(
				((android.widget.TextView) mActivity.findViewById(R.id.catalog_item_details_name)).getText()));
		assertFalse(AppDriver.isShown(mActivity, R.id.catalog_item_details_price_buy_now_layout));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void emptyCollectionSaysItHasNoItems() throws Exception {
		// A stub page whose collection has no items, so the page shows its empty view, with both a
		// title and a message.
		open("catalogs-outlet");
		waitForText("No items yet");
		assertTrue(pageTexts().contains("Outlet has no items yet."));
	}

	private ViewGroup content() {
		return mActivity.findViewById(R.id.app_content);
	}

	private List<String> pageTexts() {
		return AppDriver.texts(content());
	}

	private void waitForText(String text) {
		AppDriver.waitFor(text, () -> pageTexts().contains(text));
	}

	/**
	 * Sets the query text directly and clicks the search button layout; no keyboard action is
	 * sent.
	 */
	private void search(String text) {
		((EditText) content().findViewById(R.id.catalog_search_text)).setText(text);
		content().findViewById(R.id.catalog_search_btn_layout).performClick();
	}

	/**
	 * Clicks the shown row or cell that holds the text, in the list or grid it is in.
	 */
	private void clickRow(String text) {
		View row = findRow(content(), text);
		assertTrue("no row " + text, row != null);
		// findRow ensures the row's direct parent is the AdapterView, so the position and item id
		// come from that list, and performItemClick runs its item click listener as a tap would.
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static View findRow(View view, String text) {
		// A view counts as a row when its parent is an AdapterView and its texts include the
		// wanted one; texts returns nothing for a hidden view, so a hidden row never matches.
		if (view.getParent() instanceof AdapterView && AppDriver.texts(view).contains(text)) {
			return view;
		}
		// Only shown groups are searched, and the first match in child order wins.
		if (view instanceof ViewGroup && view.isShown()) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findRow(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
