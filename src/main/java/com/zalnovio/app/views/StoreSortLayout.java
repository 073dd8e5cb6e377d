/*
 * Shows a sort title and the current choice and, on a tap, opens a list dialog built from three
 * parallel arrays, where the index picked selects the field, the order and the shown title
 * together. populate looks up sort_title and sort_value by id, so it must run after those children
 * exist. It also installs the click handler, so taps do nothing until it has been called. Titles
 * are translated once per populate call, so a new translation object needs another call.
 */
package com.zalnovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.store.StoreUtils;

import org.json.JSONObject;

/**
 * The store list's sort control: shows the chosen order and, when tapped, offers the orders the
 * catalog service sorts by (sortField, sortOrder 0 ascending or 1 descending).
 */
public class StoreSortLayout extends LinearLayout {

	public interface SortValueChangedListener {
		public void OnSortValueChanged(String sortField, int sortOrder, String displayText);
	}

	private static final String LMS_STORE_SORT_BY = "{$StoreSortBy}";
	/**
	 * SORT_FIELDS, SORT_ORDERS and SORT_TITLES are read at the same index, so they must keep the
	 * same length and order; index 2, for example, is field "price" with order 1 and the third
	 * title.
	 */
	private static final String[] SORT_FIELDS = {"name", "price", "price"};
	private static final int[] SORT_ORDERS = {0, 0, 1};
	private static final String[] SORT_TITLES = {"{$StoreSortNameAToZ}", "{$StoreSortPriceLowToHigh}", "{$StoreSortPriceHighToLow}"};

	public StoreSortLayout(Context context) {
		super(context);
	}

	public StoreSortLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param selectedText the order chosen before, or blank for none
	 */
	public void populate(String selectedText, final FragmentActivity activity, final JSONObject translation, final SortValueChangedListener listener) {
		final TextView title = (TextView) findViewById(R.id.sort_title);
		final TextView value = (TextView) findViewById(R.id.sort_value);
		StoreUtils.setTranslatedString(title, LMS_STORE_SORT_BY, translation);
		value.setText(selectedText);
		// A blank selection hides the value view so only the title shows; picking an item shows it
		// again.
		value.setVisibility(Utils.Strings.isBlankString(selectedText) ? View.GONE : View.VISIBLE);
		// The titles are translated here, once, so the dialog rows and the displayText passed to
		// the listener are the same strings.
		final String[] titles = new String[SORT_TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = StoreUtils.getTranslatedText(SORT_TITLES[i], translation, null);
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity).setTitle(title.getText()).setItems(titles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						value.setText(titles[which]);
						value.setVisibility(View.VISIBLE);
						// The displayText given here is the translated title, which a caller can
						// pass back as selectedText to a later populate to show the same choice.
						listener.OnSortValueChanged(SORT_FIELDS[which], SORT_ORDERS[which], titles[which]);
					}
				}).show();
			}
		});
	}
}
