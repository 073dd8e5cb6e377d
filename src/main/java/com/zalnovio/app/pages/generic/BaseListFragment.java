/*
 * Abstract base for list pages that picks its layout from the multi-pane and RTL flags and sends
 * item taps to the controller. In multi-pane mode it ignores a tap on the row already recorded as
 * selected. On configuration changes it re-weights the list and detail containers, and it puts
 * list views into single-choice mode so one row stays checked.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

public abstract class BaseListFragment<F extends IPageData.IPageFeedData, T> extends BaseAdapterFragment<F, T> {
	protected static final int LAYOUT_BUBBLE = 0;
	protected static final int LAYOUT_CLASSIC = 1;
	/* The weight of details container in multi pane display */
	private static final int DETAILS_LAND_WEIGHT = 2;

	/* The weight of list container in multi pane display */
	private static final int LIST_LAND_WEIGHT = 1;

	/* The weight of the list fragment in multi pane display */
	private static final float LIST_PORT_WEIGHT = (float) 0.45;

	/* The weight of the details fragment in multi pane display */
	private static final float DETAILS_PORT_WEIGHT = (float) 0.55;

	public BaseListFragment(final IFragmentListController<? extends IPageData<F>, F> controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		// Multi-pane mode uses a side-by-side layout mirrored for RTL; single-pane mode uses one
		// layout for both directions.
		int layout = 0;
		if (mIsMultiPane) {
			layout = mIsRTL ? R.layout.page_list_pane_view_rtl : R.layout.page_list_pane_view_ltr;
		} else {
			layout = R.layout.page_list_view;
		}
		return layout;
	}

	@Override
	protected int getStubId() {
		return R.layout.feed_display_list;
	}

	/**
	 * In single-pane mode a tap is always forwarded. In multi-pane mode it is dropped only when
	 * pos equals the stored selection for slot position and a view was given. For example, with
	 * mSelectedItemPosition[0] == 3, tapping pos 3 does nothing, while tapping pos 5 stores 5 and
	 * opens item 5.
	 */
	@Override
	public void onItemClicked(int position, AdapterView<?> parent, View v, int pos, long id) {
		if (!mIsMultiPane || mSelectedItemPosition == null || pos != mSelectedItemPosition[position] || v == null) {
			// A negative position is clamped to 0 before it is stored and forwarded.
			if (pos < 0) {
				pos = 0;
			}
			if (mSelectedItemPosition != null) {
				mSelectedItemPosition[position] = pos;
			}
			mController.onItemClicked(getActivity(), pos, true);
		}
	}

	/**
	 * Taps from a TwoWayAdapterView are ignored by this class.
	 */
	@Override
	public void onItemClicked(int position, TwoWayAdapterView<?> parent, View v, int positionInPane, long id) {
	}

	/**
	 * Does nothing outside multi-pane mode, or while the config or the root view is missing.
	 */
	@Override
	public void setConfiguration(Configuration config) {
		final View layout = getView();
		if (mIsMultiPane && config != null && layout != null) {
			float listWeight, detailsWeight;
			final View listFrag = layout.findViewById(R.id.page_list_container);
			final View detailsFrag = layout.findViewById(R.id.page_detail_container);
			// Portrait splits 0.45/0.55, which sums to 1. Landscape uses 1 and 2, which sum to 3,
			// so the list gets one third of the width and the details get two thirds.
			if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				listWeight = LIST_PORT_WEIGHT;
				detailsWeight = DETAILS_PORT_WEIGHT;
			} else {
				listWeight = LIST_LAND_WEIGHT;
				detailsWeight = DETAILS_LAND_WEIGHT;
			}
			if (listFrag != null && detailsFrag != null && listFrag.getParent() != null
					&& listFrag.getParent() instanceof LinearLayout) {
				final LinearLayout layoutParent = (LinearLayout) listFrag.getParent();
				// Weights only mean something when both containers are children of the same
				// LinearLayout.
				if (layoutParent == detailsFrag.getParent()) {
					final float weightSum = listWeight + detailsWeight;
					// The casts throw if either container's params are not
					// LinearLayout.LayoutParams; the exception is logged and the ratio is left as
					// it was.
					try {
						layoutParent.setWeightSum(weightSum);
						((LinearLayout.LayoutParams) listFrag.getLayoutParams()).weight = listWeight;
						((LinearLayout.LayoutParams) detailsFrag.getLayoutParams()).weight = detailsWeight;
					} catch (ClassCastException e) {
						Utils.Log.w(getClass().getSimpleName(), "Unable to change fragments ratio", e);
					}
				}
			}
		}
	}

	@Override
	protected void configureAdapterView(ViewGroup view, Configuration config) {
		super.configureAdapterView(view, config);
		if (view != null) {
			// Single-choice mode lets the list keep one item checked next to the detail pane; only
			// AbsListView subclasses support it.
			if (mIsMultiPane && view instanceof AbsListView) {
				((AbsListView) view).setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			}
		}
	}
}
