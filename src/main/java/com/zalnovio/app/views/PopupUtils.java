package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Drop-down lists shown from the header: the overflow actions (ActionsContainer) and the feed
 * selection (HeaderFragment).
 */
public class PopupUtils {

	/**
	 * Builds a popup holding a ListView (id android.R.id.list) with one row per item, showing the
	 * item's toString(). The rows' text is aligned to the right when isRtl is set. A click on a
	 * row goes to the given listener, whose parent is that ListView, and then closes the popup.
	 * The popup is as wide as its widest row.
	 */
	@SuppressWarnings("unchecked")
	public static PopupWindow getPopupWindow(Context context, List<?> items, final boolean isRtl,
			final AdapterView.OnItemClickListener listener) {
		// The popup is final because the row click listener closes it.
		final PopupWindow popup = new PopupWindow(context);

		// The list is used as given, not copied: the overflow actions are a view of the header's
		// sorted action list.
		ListAdapter adapter = new ArrayAdapter<Object>(context,
				android.R.layout.simple_list_item_1, android.R.id.text1, (List<Object>) items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The gravity is set on every call, because rows can be reused.
				row.setGravity(Gravity.CENTER_VERTICAL | (isRtl ? Gravity.RIGHT : Gravity.LEFT));
				return row;
			}
		};

		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener runs while the popup is still showing, and the popup is dismissed
				// after it.
				listener.onItemClick(parent, view, position, id);
				popup.dismiss();
			}
		});

		popup.setContentView(list);
		// The window's width includes the padding of the theme's popup background.
		int width = measureContentWidth(adapter, list);
		// A popup without a background adds no padding.
		Drawable background = popup.getBackground();
		if (background != null) {
			Rect padding = new Rect();
			background.getPadding(padding);
			// For example, a 200 px widest row with 8 px background padding on each side gives a
			// 216 px window.
			width += padding.left + padding.right;
		}
		popup.setWidth(width);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so that the back key and a touch outside the list close it.
		popup.setFocusable(true);
		return popup;
	}

	/**
	 * Shows the popup below the anchor, or closes it when it is already showing. The popup's top
	 * is lined up with the bottom of parent (the bar holding the anchor), so the list opens under
	 * the whole bar and not just under the anchor.
	 */
	public static void handlePopupWindowDisplaying(PopupWindow popup, View anchor, View parent) {
		// A second call on the same popup closes it, so the anchor toggles it.
		if (popup.isShowing()) {
			popup.dismiss();
			return;
		}
		int[] anchorLocation = new int[2];
		int[] parentLocation = new int[2];
		anchor.getLocationInWindow(anchorLocation);
		parent.getLocationInWindow(parentLocation);
		// This is the distance from the anchor's bottom to the bar's bottom. With the bar ending
		// at 150 and the anchor at 130, the popup opens 20 px lower.
		int yOffset = (parentLocation[1] + parent.getHeight())
				- (anchorLocation[1] + anchor.getHeight());
		popup.showAsDropDown(anchor, 0, yOffset);
	}

	/**
	 * The width of the widest row, plus the list's padding.
	 */
	private static int measureContentWidth(ListAdapter adapter, ListView list) {
		// UNSPECIFIED lets each row report its natural width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int maxWidth = 0;
		// The row is passed back as convertView, so one view is reused for measuring every item.
		View row = null;
		// With no items, the width is only the list's padding.
		for (int i = 0; i < adapter.getCount(); i++) {
			row = adapter.getView(i, row, list);
			row.measure(widthSpec, heightSpec);
			maxWidth = Math.max(maxWidth, row.getMeasuredWidth());
		}
		return maxWidth + list.getPaddingLeft() + list.getPaddingRight();
	}
}
