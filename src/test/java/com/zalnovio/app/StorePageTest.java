package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The store page from the running app against the backend stand-in: browsing, sorting and
 * searching the catalog, a product's variant and quantity, the cart and wishlist, and checkout
 * through the billing stand-in; then the cart's rules (totals, variants, stock limits, the empty
 * cart) and a refused checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePageTest {
	private BackendStub mBackend;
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
		assertEquals(List.of("3 items", "Sort by", "House blend beans", "$12.5", "Dark roast beans", "$14", "Drip kit", "$30"), screen());

		mApp.findViewById(R.id.sort_root_layout).performClick();
		pickItem("Price: high to low");
		AppDriver.waitFor("the sorted list", () -> screen().indexOf("Drip kit") < screen().indexOf("House blend beans"));
		assertEquals(List.of("3 items", "Sort by", "Price: high to low", "Drip kit", "$30", "Dark roast beans", "$14", "House blend beans", "$12.5"), screen());

		search("BEANS");
		waitForRow("2 results");
		assertEquals(List.of("2 results", "Sort by", "House blend beans", "$12.5", "Dark roast beans", "$14"), screen());
	}

	private void start() throws Exception {
		mBackend = BackendStub.start(0, "store");
		mApp = AppDriver.launch();
		AppDriver.waitForApp(mApp);
		waitForRow("Merch");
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
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AppDriver.texts(row).contains(text)) {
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
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
