package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the two-way grid: a ViewGroup that shows the items of an Adapter, reports item clicks to
 * its OnItemClickListener, and gives way to an empty view while the adapter has no items. It is
 * not an android.widget.AdapterView, so its click listener has a type of its own.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Marks no position, as for a scroll not waiting for layout.
	 */
	public static final int INVALID_POSITION = -1;

	/**
	 * Told when an item of a TwoWayAdapterView is clicked.
	 */
	public interface OnItemClickListener {

		/**
		 * @param parent the view the item is in
		 * @param view the item's view
		 * @param position the item's position in the adapter
		 * @param id the adapter's id for the item
		 */
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;
	private View mEmptyView;

	public TwoWayAdapterView(Context context) {
		super(context);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	/**
	 * Brings the item at the given position into view.
	 */
	public abstract void setSelection(int position);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Passes an item click to the listener.
	 * 
	 * @return true when there is a listener to take it
	 */
	protected boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(this, view, position, id);
			// True tells the caller the click was handled.
			return true;
		}
		return false;
	}

	/**
	 * Sets the view shown in place of this one while the adapter is missing or empty. Each
	 * change of the adapter's data shows one of the two and hides the other.
	 */
	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		updateEmptyStatus();
	}

	/**
	 * Called by subclasses whenever the adapter or its data change.
	 */
	protected void updateEmptyStatus() {
		// Without an empty view the grid's own visibility is left alone, even when empty.
		if (mEmptyView == null) {
			return;
		}
		T adapter = getAdapter();
		// A missing adapter counts as empty.
		boolean empty = (adapter == null) || adapter.isEmpty();
		mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		// GONE rather than INVISIBLE, so the grid takes no space and the empty view has its place.
		setVisibility(empty ? View.GONE : View.VISIBLE);
	}
}
