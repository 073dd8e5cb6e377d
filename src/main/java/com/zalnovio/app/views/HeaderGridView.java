/*
 * Each added header is put in a FullWidthFixedViewLayout, and setAdapter wraps the adapter in
 * HeaderViewGridAdapter when headers exist. That adapter reserves headers × columns positions
 * before the real items: a header row's first cell shows the header's container, its other cells
 * blank views, and later positions are shifted down by that count and passed to the wrapped
 * adapter. The container measures itself to the grid's content width, so the header spans the row
 * although the grid gives it one cell.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A grid with header views above its cells, each header as wide as the grid. The grid's adapter is
 * wrapped so every header takes a whole row: the header in the first cell and blank cells after it.
 */
public class HeaderGridView extends GridView {

	/**
	 * What one header needs: the view, the frame shown for it, the item returned at its position
	 * and whether that position is enabled.
	 */
	private static class FixedViewInfo {
		View view;
		ViewGroup viewContainer;
		Object data;
		boolean isSelectable;
	}

	/**
	 * Kept in the order added; entry n is the header of row n.
	 */
	private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Headers are added before the adapter is set.
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		FixedViewInfo info = new FixedViewInfo();
		// The grid shows this frame rather than v, which is how v gets the full-width measuring.
		FrameLayout fl = new FullWidthFixedViewLayout(getContext());
		fl.addView(v);
		info.view = v;
		info.viewContainer = fl;
		info.data = data;
		info.isSelectable = isSelectable;
		mHeaderViewInfos.add(info);
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, true);
	}

	public int getHeaderViewCount() {
		return mHeaderViewInfos.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Without headers, or with a null adapter, the grid gets the adapter unwrapped and has no
		// header positions.
		if (mHeaderViewInfos.size() > 0 && adapter != null) {
			super.setAdapter(new HeaderViewGridAdapter(adapter));
		} else {
			super.setAdapter(adapter);
		}
	}

	private int getColumns() {
		// getNumColumns can report AUTO_FIT (-1) before layout; clamping to 1 keeps the division
		// and modulo below from going negative or failing.
		return Math.max(getNumColumns(), 1);
	}

	private class FullWidthFixedViewLayout extends FrameLayout {
		FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The grid's width minus its padding; before the grid is measured this is 0 and the
			// spec passed in is used unchanged.
			int targetWidth = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (targetWidth > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private class HeaderViewGridAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		HeaderViewGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		/**
		 * E.g. 2 headers in a 3-column grid take positions 0 to 5, and wrapped item 0 sits at
		 * position 6.
		 */
		private int headerPositions() {
			return mHeaderViewInfos.size() * getColumns();
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return headerPositions() + mAdapter.getCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header rows contain disabled blank cells, so not every item is enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int headers = headerPositions();
			if (position < headers) {
				// Only the first cell of a header row can be enabled, and only for a selectable
				// header; with 3 columns, position 3 is header 1 and positions 4 and 5 are never
				// enabled.
				return position % getColumns() == 0 && mHeaderViewInfos.get(position / getColumns()).isSelectable;
			}
			return mAdapter.isEnabled(position - headers);
		}

		@Override
		public Object getItem(int position) {
			int headers = headerPositions();
			if (position < headers) {
				// A header row gives its header's data in the first cell and null in the blanks.
				return position % getColumns() == 0 ? mHeaderViewInfos.get(position / getColumns()).data : null;
			}
			return mAdapter.getItem(position - headers);
		}

		@Override
		public long getItemId(int position) {
			int headers = headerPositions();
			// All header and blank positions share the id -1.
			return position < headers ? -1 : mAdapter.getItemId(position - headers);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int headers = headerPositions();
			if (position < headers) {
				ViewGroup headerContainer = mHeaderViewInfos.get(position / getColumns()).viewContainer;
				if (position % getColumns() == 0) {
					return headerContainer;
				}
				// A blank cell as tall as the header fills the rest of the header's row.
				View blank = new View(parent.getContext());
				blank.setVisibility(View.INVISIBLE);
				// getHeight is 0 until the header container has been laid out once.
				blank.setMinimumHeight(headerContainer.getHeight());
				return blank;
			}
			return mAdapter.getView(position - headers, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			int headers = headerPositions();
			// ITEM_VIEW_TYPE_IGNORE keeps the grid from recycling header and blank views into item
			// positions; getView also ignores convertView for them.
			return position < headers ? ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - headers);
		}

		@Override
		public int getViewTypeCount() {
			// Only the wrapped adapter's types are counted, since header positions use the ignore
			// type.
			return mAdapter.getViewTypeCount();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the wrapped adapter, so its data changes reach the grid.
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
