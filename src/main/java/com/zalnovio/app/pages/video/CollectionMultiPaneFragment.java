/*
 * Abstract fragment that shows one list row per feed of the controller's page data, each row
 * holding a header and a horizontal grid of that feed's items. onCreateView requests the initial
 * items of every feed. Each feed that returns items is inserted into the adapter at its content
 * index's place in the sorted mPositions, so rows follow page order whatever order the callbacks
 * arrive in. mViewGeneration is bumped when the view is destroyed, so callbacks from an older view
 * are ignored. Orientation sets grid rows per list row (1 in landscape, 2 in portrait). Subclasses
 * supply the per-row adapter and header binding.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public abstract class CollectionMultiPaneFragment<F extends IPageData.IPageFeedData,T> 
	extends ConduitFragment 
	implements AdapterController.AdapterDataSource<F, T> {
	
	/**
	 * Tag key under which each row view stores its CollectionMultiPaneViewHolder.
	 */
	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;
	IFragmentListController<? extends IPageData<F>, F> mController;
	/**
	 * Sorted content indexes of the feeds inserted so far; entry k is the content index of adapter
	 * row k.
	 */
	protected LinkedList<Integer> mPositions;
	private CollectionFeedsAdapter mCollectionAdapter;
	/**
	 * Read once at construction; picks the RTL header layout for new rows.
	 */
	private boolean mIsRtl;
	/**
	 * Counts destroyed views; each feed callback compares it with the value captured when its
	 * request was made.
	 */
	private int mViewGeneration;

	public CollectionMultiPaneFragment(IFragmentListController<? extends IPageData<F>, F> controller) {
		super();
		mController = controller;
		mPositions = new LinkedList<Integer>();
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View root = inflater.inflate(R.layout.collection_list_layout, container, false);

		mCollectionAdapter = new CollectionFeedsAdapter(getActivity(), android.R.layout.simple_list_item_1);
		((ListView) root.findViewById(android.R.id.list)).setAdapter(mCollectionAdapter);
		// Captured so that callbacks arriving after onDestroyView see a mismatch and add nothing.
		final int generation = mViewGeneration;

		for (int i = 0; i < mController.getIPageData().getNumberOfContents(); i++) {
			final IPageData.IPageFeedData feed = mController.getIPageData().getContent(i);
			final int index = i;
			feed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Object,T>() {
				
				@Override
				public void getFeedItemsResult(Object fetchId,
						List<T> items, boolean successful,
						boolean fromCache) {
					// Feeds with null or empty results get no row. Example: with mPositions [0,3],
					// feed 2 stops at k=1, so mPositions becomes [0,2,3] and the feed goes in as
					// adapter row 1.
					if (generation == mViewGeneration && items != null && items.size() > 0) {
						int k = 0;
						while (k < mPositions.size() && index > mPositions.get(k)) {
							++k;
						}
						mPositions.add(k, index);
						mCollectionAdapter.insert((F) feed, k);
					}
				}
			});
		}

		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Applies the row count for the current orientation. This must run after onCreateView has
		// created mCollectionAdapter.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Emptying mPositions keeps it in step with the next view's empty adapter. The increment
		// invalidates requests still pending.
		mPositions.clear();
		mViewGeneration++;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape and portrait leave the row count as it was. getView
		// reads the value each time it binds a row.
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			mCollectionAdapter.mRowNumbers = 1;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			mCollectionAdapter.mRowNumbers = 2;
			break;
		}
	}

	@Override
	public View getLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController.createDefaultLoadingView(inflater, parent);
	}

	@Override
	public int getRowType(T item, int position) {
		return 0;
	}

	@Override
	public View getListLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return AdapterController.createDefaultLoadingView(inflater, parent);
	}

	@Override
	public View getRetryView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public AdapterController.AdapterDataSource.OnDataCompletionHandler<F> getDataHandler() {
		return null;
	}

	@Override
	public void onItemClicked(int row, AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public boolean isRowEnabled(int row) {
		return true;
	}

	@Override
	public void onDataFinishedLoading() {
		
	}

	@Override
	public boolean bindHeaderView(View headerView, F pageData, int headerType) {
		return false;
	}

	@Override
	public int getHeaderType(F pageData) {
		return -1;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		return null;
	}
	
	@Override
	public boolean shouldHaveEmptyViews() {
		return true;
	}
	
	@Override
	public boolean shouldSendItemViewUsage() {
		return true;
	}

	@Override
	public void openFirstIfNotSelected(int row, AdapterView parent) {
		
	}
	
	protected class CollectionMultiPaneViewHolder {
		AdapterController<F, T> feedsAdapter;
		TwoWayGridView feedGridView;
		ViewStub collectionHeaderStub;
		View collectionHeader;
	}
	
	/**
	 * A non-blank value shows the view and sets its text if it is a TextView. A blank value hides
	 * the view and returns null, so callers can tell it is unused. A null view is returned as
	 * null.
	 */
	protected View setValueIfNotEmpty(View view, String value){
		if (view != null) {
			if (!Utils.Strings.isBlankString(value)){
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView) {
					((TextView) view).setText(value);
				}
			}else{
				view.setVisibility(View.GONE);
				view = null;
			}
		}
		return view;
	}
	
	/**
	 * Null when there is no controller or no active feed; otherwise the active feed's custom
	 * translation.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		if (mController == null || mController.getActiveFeed() == null) {
			return null;
		}
		return mController.getActiveFeed().getCustomTranslation();
	}
	
	/**
	 * getView passes the row position as headerType.
	 */
	public abstract void setFeedHeader(View view, F feed, int headerType);
	/**
	 * Must set holder.feedsAdapter, because getView calls displayFeed on it for every non-null
	 * item.
	 */
	public abstract void setFeedAdapter(CollectionMultiPaneViewHolder holder, LayoutInflater inflater, ViewFlipper empty, TwoWayGridView feedGrid);
	
	/**
	 * mRowNumbers is written by onConfigurationChanged and applied to each grid on every bind.
	 */
	private class CollectionFeedsAdapter extends ArrayAdapter<F> {

		private int mRowNumbers;

		public CollectionFeedsAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CollectionMultiPaneViewHolder holder = new CollectionMultiPaneViewHolder();
			F pageData = getItem(position);

			// New rows are inflated, get their adapter from the subclass, inflate the header stub
			// once (RTL or not), apply colors and store the holder. Recycled rows reuse the stored
			// holder.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.collection_feeds_list_item, null);

				holder.collectionHeaderStub  = (ViewStub) convertView.findViewById(R.id.collection_header_stub);
				holder.feedGridView = (TwoWayGridView) convertView.findViewById(R.id.grid_view_feed_collection);
				ViewFlipper flipper = (ViewFlipper) convertView.findViewById(R.id.empty_flipper);
				setFeedAdapter(holder, LayoutInflater.from(convertView.getContext()), flipper, holder.feedGridView);

				int headerViewId = R.layout.video_collection_header;
				if (mIsRtl) {
					headerViewId = R.layout.video_collection_header_rtl;
				}

				holder.collectionHeaderStub.setLayoutResource(headerViewId);
				holder.collectionHeader = holder.collectionHeaderStub.inflate();

				LayoutApplier.getInstance().applyColors(convertView);
				convertView.setTag(VIEW_HOLDER_TAG, holder);
			} else {
				holder = (CollectionMultiPaneViewHolder) convertView.getTag(VIEW_HOLDER_TAG);
			}

			// Grid height scales with row count: in portrait, 2 rows give 214 dp × 2 converted to
			// pixels.
			holder.feedGridView.setNumRows(mRowNumbers);
			holder.feedGridView.getLayoutParams().height = Utils.UI.convertDpToPx(214.0F) * mRowNumbers;
			if (pageData != null) {
				holder.feedsAdapter.displayFeed(pageData, position);
				setFeedHeader(holder.collectionHeader, pageData, position);
			}

			return convertView;
		}
	}
}
