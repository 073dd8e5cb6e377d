package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

/**
 * Base for feed pages shown as a grid of cells (a TwoWayGridView); a picked cell opens the item's
 * details through the controller.
 */
public abstract class BaseCollectionFragment<F extends IPageData.IPageFeedData, I> extends BaseAdapterFragment<F, I> {

	/**
	 * The height of a cell and of the image in it, and the drawable behind an image until it loads.
	 */
	protected int mHeight;
	protected int mParamsHeight;
	protected Drawable mVideoImagePlaceholder;

	public BaseCollectionFragment(IFragmentListController<? extends IPageData<F>, F> controller) {
		super(controller);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, after attach: requireContext throws when the fragment has no context.
		mHeight = getResources().getDimensionPixelSize(R.dimen.collection_item_height);
		mParamsHeight = getResources().getDimensionPixelSize(R.dimen.collection_item_image_height);
		mVideoImagePlaceholder = ContextCompat.getDrawable(requireContext(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	protected int getStubId() {
		// The grid each feed page inflates into its stub.
		return R.layout.feed_display_grid;
	}

	@Override
	public void setConfiguration(Configuration configuration) {
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id) {
		// A negative position is clamped to 0, so the first item opens.
		mController.onItemClicked(getActivity(), Math.max(position, 0), true);
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id) {
		mController.onItemClicked(getActivity(), Math.max(position, 0), true);
	}
}
