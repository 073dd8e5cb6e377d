/*
 * Shows a paged feed of rows in either an AdapterView or a TwoWayGridView through one inner
 * BaseAdapter. The data source supplies layouts, row types, binding and click handling. A
 * ViewFlipper set as the empty view switches between loading, retry and no-items children, and
 * list views can also get a header ViewFlipper holding one child per header type. displayFeed must
 * run first, because refreshing, paging and header binding all read the feed it stores. Each feed
 * callback either switches the empty view or passes the adapter to the data handler, and a loading
 * footer row drives next-page requests while it is visible.
 */
package com.zalnovio.app.pages.generic;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;
import android.widget.WrapperListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Row items of type T come from the feed F; the controller listens for clicks on both view kinds
 * and for pull-to-refresh.
 */
public class AdapterController<F extends IPageData.IPageFeedData, T> implements AdapterView.OnItemClickListener, 
TwoWayAdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	
	private static final String TAG = "AdapterController";
	
	/**
	 * Marks empty-view positions that were never assigned and feeds with no header type.
	 */
	public static final int VALUE_NOT_SET = -1;
	
	protected AdapterController<F, T>.ListGlobalAdapter mRowItemsAdapter;
	private TwoWayGridView mGridAdapter;
	private F mFeedData;
	private int mFeedIndex;
	private AdapterView mAdapterView; //the list showing the feed rows and the header.
	private ViewFlipper mEmptyContainer;
	private AdapterDataSource<F, T> mDataSource;
	private AdapterDataSource.OnDataCompletionHandler<F> mDataHandler;
	
	/**
	 * Loading is always child 0 once the empty views are built; retry and no-items stay at
	 * VALUE_NOT_SET when the data source returns null for them.
	 */
	private int mEmptyLoadingViewPosition = VALUE_NOT_SET;
	private int mEmptyRetryViewPosition = VALUE_NOT_SET;
	private int mEmptyNoItemsViewPosition = VALUE_NOT_SET;
	
	/**
	 * False when bindHeaderView reported failure in displayFeed; the initial-items callback then
	 * binds the header once more after rows arrive.
	 */
	private boolean mHeaderWasSet;
	
	private ViewFlipper mHeaderContainer;
	private SwipeRefreshLayout mRefreshPane;
	private boolean mCurrentlyRefreshing = false;

	private boolean mPagingHasMore;
	/**
	 * True while a next-page request is pending; it also decides whether the adapter shows its
	 * loading footer row.
	 */
	private boolean mPagingLoadingNext;
	
	private LoadingActionListener mLoadingListener;
	private long mLoadingStartTime;
	
	/**
	 * Cached row-type count used by validateRowType to clamp types into 0..size-1.
	 */
	private int mRowItemsTypesMapSize = 0;
	private boolean isGrid = false;
	
	/**
	 * Slot i of mHeaderPositions holds the header type shown by flipper child i; only the first
	 * mHeaderOccupiedPositions slots are filled.
	 */
	private int mHeaderOccupiedPositions = 0;
	private SparseArray<Pair<Integer, Integer>> mHeaderTypesMap = null;
	private int[] mHeaderPositions = null;
	
	private Handler mEmptyViewsHandler;
	private boolean mIsRTL;
	
	/**
	 * Of the three action codes, this class itself reports only ACTION_SHOW_MORE, from
	 * requestNext.
	 */
	public interface LoadingActionListener {
		public static final int ACTION_TAB_CHANGE_LOAD = 0;
		public static final int ACTION_SHOW_MORE = 1;
		public static final int ACTION_REFRESH = 2;
		public void loadingFinished(int actionType, long timeElapsed);
	}
	
	public interface AdapterDataSource<F extends IPageData.IPageFeedData, T> {
		public boolean isRefreshable();
		public int getRowType(T rowItem, int itemPosition);
		public View getLoadingView(LayoutInflater inflater, ViewGroup parent);
		public View getNoItemsView(LayoutInflater inflater, ViewGroup parent);
		public View getRetryView(LayoutInflater inflater, ViewGroup parent);
		public View getListLoadingView(LayoutInflater inflater, ViewGroup parent);
		public void processNewRowType(View newRowView, int rowType);
		public void bindRow(View convertView, int rowType, T row, int itemPosition, ViewGroup parent);
		public boolean bindHeaderView(View convertView, F feedData, int headerType);
		/**
		 * Each entry maps a row type to a pair of layout ids: first for left-to-right, second for
		 * right-to-left.
		 */
		public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap();
		public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap();
		public boolean isRowEnabled(int position);
		public OnDataCompletionHandler<F> getDataHandler();
		public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id);
		public boolean shouldHaveEmptyViews();
		public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id);
		public void openFirstIfNotSelected(int feedIndex, AdapterView adapterView);
		public int getHeaderType(F feedData);
		/**
		 * called when refreshed data finished loading and header and row views were bound
		 */
		public void onDataFinishedLoading();
		public boolean shouldSendItemViewUsage();
		
		
		public static interface OnDataCompletionHandler<F extends IPageData.IPageFeedData> {
			public void handleData(BaseAdapter adapter, F feedData);
		}
	}
	
	public static class DefaultDataHandler<F extends IPageData.IPageFeedData> implements AdapterDataSource.OnDataCompletionHandler<F> {
		
		@Override
		public void handleData(BaseAdapter adapter, F feedData) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fallback used when the data source returns no loading view; it is inflated without attaching
	 * to the parent, so the caller adds it.
	 */
	public static View createDefaultLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.page_empty_view, parent, false);
	}
	
	public AdapterController(LayoutInflater inflater, ViewGroup mainView, //mainView is an AdapterView or a TwoWayGridView
			ViewFlipper emptyContainer, AdapterDataSource<F, T> dataSource, boolean isRTL) {
		this(inflater, mainView, emptyContainer, null, dataSource, isRTL);
	}
	
	@SuppressWarnings("unchecked") //mAdapterView is used as a raw type.
	public AdapterController(LayoutInflater inflater, ViewGroup mainView, //mainView is an AdapterView or a TwoWayGridView
			ViewFlipper emptyContainer, SwipeRefreshLayout refreshPane, AdapterDataSource<F, T> dataSource, boolean isRTL) {
		mIsRTL = isRTL;
		mDataSource = dataSource;
		
		// With no handler from the data source, the default one also opens the first item after
		// notifying the adapter.
		mDataHandler = mDataSource.getDataHandler();
		if(mDataHandler == null) {
			mDataHandler = new DefaultDataHandler<F>() {
				@Override
				public void handleData(BaseAdapter adapter, F feedData) {
					super.handleData(adapter, feedData);
					openFirstIfNotSelected();
				}
			};
		}
		
		if (mainView instanceof AdapterView<?>) {
			mAdapterView = (AdapterView)mainView;
		}
		else if(mainView instanceof TwoWayGridView){
			mGridAdapter = (TwoWayGridView)mainView;
			isGrid = true;
		}
		mEmptyContainer = emptyContainer;
		if (mEmptyContainer != null) {
			if(dataSource.shouldHaveEmptyViews()) {
				buildEmptyViews(inflater);
			}
			else {
				try { //without empty views the empty container is removed from its parent
					ViewGroup parent = (ViewGroup) mEmptyContainer.getParent();
					if(parent != null)
						parent.removeView(mEmptyContainer);
					mEmptyContainer = null;
				}
				catch(ClassCastException e) {
					//the parent is not a ViewGroup, nothing to remove
				}
			}
		}
		if(refreshPane != null) {
			mRefreshPane = refreshPane;
			if(dataSource.isRefreshable()) {
				refreshPane.setOnRefreshListener(this);
				// Setting colors from the theme.
				int lodingColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeB_hdlTxt", "default");
				int bgColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeB_bg", "default");
				refreshPane.setColorSchemeColors(lodingColor);
				refreshPane.setProgressBackgroundColorSchemeColor(bgColor);
			}
			else {
				// A non-refreshable source leaves the pane present but disables the pull gesture.
				refreshPane.setEnabled(false);
			}
		}
		
		// The adapter does not exist yet here, so this only clears the paging flag without
		// notifying anything.
		setPagingState(false);
		
		mHeaderTypesMap = mDataSource.getHeaderViewTypesMap();
		if(mAdapterView != null) {//a grid has no adapter view to hold the header views.
			Method m = null;
			try { //addHeaderView is looked up by reflection since not every AdapterView has it.
				m = mAdapterView.getClass().getMethod("addHeaderView", android.view.View.class, Object.class, boolean.class);
			} catch (NoSuchMethodException e) {
				Utils.Log.e(TAG, "Unable To Find Method: addHeaderView", e);
			} catch (Exception e) {
				Utils.Log.e(TAG, "mAdapterView is NULL", e);
			}
			
			// Without a header map or an addHeaderView method, mHeaderTypesMap is cleared so
			// displayFeed skips all header work.
			if(mHeaderTypesMap != null && m != null) {
				// One slot per declared header type, so every type gets at most one flipper child.
				mHeaderPositions = new int[mHeaderTypesMap.size()];
				mHeaderOccupiedPositions = 0;
				
				mHeaderContainer = new ViewFlipper(inflater.getContext());
				mHeaderContainer.setMeasureAllChildren(false);
				mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				try {
					// Added with null data and not selectable, so the header itself takes no
					// clicks.
					m.invoke(mAdapterView, mHeaderContainer, null, false);
				} catch (IllegalAccessException e) {
					Utils.Log.e(TAG, "Unable To Access Method: addHeaderView", e);
				} catch (InvocationTargetException e) {
					Utils.Log.e(TAG, "Unable To Invoke Method: addHeaderView", e);
				}
			}
			else {
				mHeaderTypesMap = null;
			}
		}
		
		mRowItemsTypesMap = mDataSource.getRowViewTypesMap();
		mRowItemsTypesMapSize = mDataSource.getRowViewTypesMap().size();
		// Both view kinds get the same adapter class; only the target view differs.
		if(isGrid) {
			mRowItemsAdapter = new ListGlobalAdapter();
			mGridAdapter.setAdapter(mRowItemsAdapter);
			mGridAdapter.setOnItemClickListener(this);
		}
		else {
			mRowItemsAdapter = new ListGlobalAdapter();
			mAdapterView.setAdapter(mRowItemsAdapter);
			mAdapterView.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onRefresh() {
		refreshData();
	}
	
	public void setLoadingListener(LoadingActionListener loadingListener) {
		mLoadingListener = loadingListener;
	}
	
	public LoadingActionListener getLoadingListener() {
		return mLoadingListener;
	}
	
	/**
	 * Builds the empty-view children in a fixed order: loading at 0, then retry and no-items at
	 * the next free indices if provided. For example, if retry is null and no-items is present,
	 * no-items goes to index 1 and retry stays at VALUE_NOT_SET.
	 */
	private void buildEmptyViews(LayoutInflater inflater) {
		if (mEmptyContainer != null) {
			if(isGrid) {
				mGridAdapter.setEmptyView(mEmptyContainer);
			}
			else {
				mAdapterView.setEmptyView(mEmptyContainer);
			}
			
			View loadingEmptyView = mDataSource.getLoadingView(inflater, mEmptyContainer);
			int nextEmptyIndex = 1;
			if(loadingEmptyView == null)
				loadingEmptyView = createDefaultLoadingView(inflater, mEmptyContainer);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mEmptyContainer.addView(loadingEmptyView , 0, lp); //loading is always first
			mEmptyLoadingViewPosition = 0;
			
			View retryEmptyView = mDataSource.getRetryView(inflater, mEmptyContainer);
			if(retryEmptyView != null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mEmptyContainer.addView(retryEmptyView, nextEmptyIndex, lp);
				mEmptyRetryViewPosition = nextEmptyIndex;
				
				nextEmptyIndex++;
			}
			
			View noItemsEmptyView = mDataSource.getNoItemsView(inflater,mEmptyContainer);
			if(noItemsEmptyView != null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mEmptyContainer.addView(noItemsEmptyView , nextEmptyIndex, lp);
				mEmptyNoItemsViewPosition = nextEmptyIndex;
				
				nextEmptyIndex++;
			}
			
			// The Handler is bound to the looper of the thread that builds the controller, so feed
			// callbacks running on other threads still flip the empty view on that thread.
			mEmptyViewsHandler = new Handler(new Handler.Callback(){
				@Override
				public boolean handleMessage(Message msg) {
					if(mEmptyContainer != null) {
						int emptyIndex = mEmptyLoadingViewPosition; //loading on default.
						// Any value other than a built retry or no-items position falls back to
						// loading. A request for a missing retry view (VALUE_NOT_SET) therefore
						// shows loading.
						if(msg.what != VALUE_NOT_SET) {
							if(msg.what == mEmptyNoItemsViewPosition || msg.what == mEmptyRetryViewPosition) {
								emptyIndex = msg.what;
							}
						}
						mEmptyContainer.setDisplayedChild(emptyIndex);
					}
					return false;
				}
			}); //we use handler to make sure we are not doing this from outside the UI thread.
			
			// Starts on the loading view until the first feed result arrives.
			switchEmptyView(mEmptyLoadingViewPosition);
		}
	}

	/**
	 * Keeps the controller flag and the adapter's footer row in step; the adapter only refreshes
	 * when the value actually changes.
	 */
	private void setPagingState(boolean paging) {
		mPagingLoadingNext = paging;
		if(mRowItemsAdapter != null) {
			mRowItemsAdapter.setIsLoading(paging);
		}
	}

	/**
	 * Does nothing when no empty views were built, for example when the source wants none or there
	 * is no container.
	 */
	private void switchEmptyView(int which) {
		if(mEmptyViewsHandler != null) {
			mEmptyViewsHandler.sendEmptyMessage(which);
		}
	}

	/**
	 * Converts the raw position into a feed index by removing header rows. A ListView reports its
	 * header count directly; for other wrapped adapters the count is the wrapper's count minus the
	 * wrapped adapter's count. Example: a ListView with the header flipper has one header, so a
	 * click at 3 maps to feed item 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		int headerCount = 0;
		if(parent instanceof ListView) {
			headerCount = ((ListView)parent).getHeaderViewsCount();
			position -= headerCount;
		}
		else if(parent.getAdapter() instanceof WrapperListAdapter){
			headerCount = parent.getAdapter().getCount() - (((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter()).getCount();
			position -= headerCount;
		}
		mDataSource.onItemClicked(mFeedIndex, parent, view, position, id);
		if(mDataSource.shouldSendItemViewUsage() && mFeedData != null) {
			Utils.Usages.sendFeedItemViewUsage(mFeedData.getFeedItem(position));
		}
	}

	/**
	 * Grid variant of the same mapping; without a wrapping adapter the position is used unchanged.
	 */
	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
		if(parent.getAdapter() instanceof WrapperListAdapter){
			int headerCount = parent.getAdapter().getCount() - (((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter()).getCount();
			position -= headerCount;
		}
		mDataSource.onItemClicked(mFeedIndex, parent, view, position, id);
		if(mDataSource.shouldSendItemViewUsage() && mFeedData != null) {
			Utils.Usages.sendFeedItemViewUsage(mFeedData.getFeedItem(position));
		}
	}

	private SparseArray<Pair<Integer, Integer>> mRowItemsTypesMap;

	/**
	 * set or update with new data to be displayed in the adapter controller
	 * @param feedData to be displayed
	 */
	public void displayFeed(final F feedData, int feedIndex) {
		if(feedData != null) {
			mFeedData = feedData; 
			mFeedIndex = feedIndex;
			
			mRowItemsAdapter.notifyDataSetChanged();
			switchEmptyView(mEmptyLoadingViewPosition); // we show the loading screen right away
			
			// Kept final so the callback can bind this same header type later if the first bind
			// failed.
			final int headerType = mDataSource.getHeaderType(mFeedData);
			if(mHeaderTypesMap != null) { 
				if(headerType != VALUE_NOT_SET) {
					// Linear search of the occupied slots. With slots [5, 2] and headerType 2 it
					// stops at index 1 and reuses that child; with headerType 7 it reaches 2, and
					// a new slot and view are appended.
					int usedHeaderIndex = 0; 
					while(usedHeaderIndex < mHeaderOccupiedPositions 
							&& mHeaderPositions[usedHeaderIndex] != headerType) {
						usedHeaderIndex++;
					}
					if(usedHeaderIndex == mHeaderOccupiedPositions) { //no match was found lets add a new place in the positions array and also the flipper.
						mHeaderPositions[mHeaderOccupiedPositions] = headerType;
						mHeaderOccupiedPositions++;
						
						int newHeaderLayoutId = (Integer)(mIsRTL ? mHeaderTypesMap.get(headerType).second : mHeaderTypesMap.get(headerType).first);
						View headerView = LayoutInflater.from(mAdapterView.getContext()).inflate(newHeaderLayoutId, mHeaderContainer, false);
						mHeaderContainer.addView(headerView , 
								usedHeaderIndex, //the flipper index matches the index in the positions array, one view per header type.
								new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						LayoutApplier.getInstance().applyColors(headerView);
					}
					mHeaderContainer.setDisplayedChild(usedHeaderIndex);
					View headerView = mHeaderContainer.getCurrentView();
					// The data source's return value is remembered; false defers the bind until
					// the feed items arrive.
					mHeaderWasSet = mDataSource.bindHeaderView(headerView, mFeedData, headerType);
					
					mHeaderContainer.setVisibility(View.VISIBLE);
				}
				else { //no header for this feed, hide the container.
					// Marked as set so the callback does not try to bind a hidden header.
					mHeaderWasSet = true;
					mHeaderContainer.setVisibility(View.GONE);
				}
			}
			
			// A new feed starts with no known next page, so no footer is shown until the callback
			// reports hasMore.
			mPagingHasMore = false;
			setPagingState(false);
			
	        mFeedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
				@Override
				public void getFeedItemsResult(Object tag, List<T> resultItems, boolean hasMore, boolean abortNextRequests) {
					mPagingHasMore = hasMore;
					// The callback only chooses which empty view to show; once the adapter has
					// rows, the AdapterView shows the list instead of the empty container.
					if(resultItems == null) { //no result, show retry
						switchEmptyView(mEmptyRetryViewPosition);
					}
					else if(resultItems.size() == 0){
						switchEmptyView(mEmptyNoItemsViewPosition);
					}
					else {
						if(mHeaderTypesMap != null && !mHeaderWasSet) {
							mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, headerType);
							mHeaderWasSet = true;
						}
						mDataHandler.handleData(mRowItemsAdapter, mFeedData);
					}
				}
			});
		}
	}

	/**
	 * Refreshes the feed items and shows the loading empty view meanwhile.
	 */
	public final void refreshData() {
		refreshData(true);
	}
	
	/**
	 * The flag allows one refresh at a time and is cleared only inside the callback, so further
	 * refreshes are ignored until that callback runs.
	 */
	public final void refreshData(boolean loadingEmptyView) {
		if(mFeedData != null) {
			if(mCurrentlyRefreshing) {
				return; //only one refresh request at a time.
			}
			mCurrentlyRefreshing = true;
			
			setPagingState(false);
			switchEmptyView(mEmptyLoadingViewPosition);
			mLoadingStartTime = System.currentTimeMillis();
	        mFeedData.refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
				@Override
				public void getFeedItemsResult(Object tag, List<T> resultItems, boolean hasMore, boolean abortNextRequests) {
					mPagingHasMore = hasMore;
					mCurrentlyRefreshing = false;
					if(mRefreshPane != null) {
						mRefreshPane.setRefreshing(false);
					}
					
					if(resultItems == null) { //no result, show retry
						switchEmptyView(mEmptyRetryViewPosition);
					}
					else if(resultItems.size() == 0){
						switchEmptyView(mEmptyNoItemsViewPosition);
					}
					else {
						int rowType = VALUE_NOT_SET;
						// The header is rebound only when one is visible; its type is read from
						// the slot matching the displayed flipper child.
						if(mHeaderContainer != null && mHeaderOccupiedPositions > 0
								&& mHeaderContainer.getVisibility() == View.VISIBLE) {
							rowType = mHeaderPositions[mHeaderContainer.getDisplayedChild()];
						}
						if(rowType != VALUE_NOT_SET) {
							mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, rowType);
						}
						
						mDataHandler.handleData(mRowItemsAdapter, mFeedData);
						mDataSource.onDataFinishedLoading();
					}
				}
			});
	        // Runs right after the request is issued, before its callback, so the list reflects
	        // the cleared paging footer at once.
	        getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Starts a next-page request only when more items exist and none is pending; setting the
	 * paging state shows the footer row.
	 */
	private void requestNext() {
		if(mPagingHasMore && !mPagingLoadingNext) {
			mLoadingStartTime = System.currentTimeMillis();
			setPagingState(true);
			mFeedData.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
				@Override
				public void getFeedItemsResult(Object tag, List<T> resultItems, boolean hasMore, boolean abortNextRequests) {
					// Results are dropped if displayFeed or refreshData reset the paging state
					// while the request was pending.
					if(mPagingLoadingNext) {
						setPagingState(false);
						mPagingHasMore = hasMore;
						mDataHandler.handleData(mRowItemsAdapter, mFeedData);
						if(mLoadingListener != null) {
							mLoadingListener.loadingFinished(LoadingActionListener.ACTION_SHOW_MORE, System.currentTimeMillis() - mLoadingStartTime);
						}
					}
				}
			});
		}
	}

	public BaseAdapter getAdapter() {
		return mRowItemsAdapter;
	}
	
	/**
	 * Presents the feed items plus, while paging, one extra footer row at the end; row views come
	 * from the data source's layouts and binding.
	 */
	private class ListGlobalAdapter extends BaseAdapter {
		/**
		 * Paging starts when a row within the last few positions is drawn: with 20 items,
		 * positions 18 and 19 satisfy position > 17 and call requestNext.
		 */
		public final static int PAGING_AHEAD = 3;
		private boolean mIsLoading = false;
		
		public ListGlobalAdapter() {
		}
		
		public void setIsLoading(boolean isLoading) {
			boolean refresh = mIsLoading != isLoading;
			mIsLoading = isLoading;
			if(refresh) {
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Row types plus one extra type reserved for the loading footer.
			int extraCount = 1; //one extra for the loading footer
			return mRowItemsTypesMap.size() + extraCount;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The footer is the last position only while loading, and its type is the map size,
			// one past every clamped row type.
			if(mIsLoading && position == getCount() - 1) {
				return mRowItemsTypesMap.size(); //the loading footer uses the type after the last row type
			}
			int type = mDataSource.getRowType(getItem(position), position);
			type = validateRowType(type);
			return type;
		}
		
		/**
		 * Clamps any type into 0..size-1: with three row types, -1 becomes 0, 5 becomes 2 and 1
		 * stays 1.
		 */
		private int validateRowType(int type) {
			try {
				if(type <= 0) 
					return 0;
				if(type >= mRowItemsTypesMapSize) //clamp the type into the range of known row types
					return mRowItemsTypesMapSize - 1;
			}
			catch(Exception e) {
				return 0;
			}
			return type;
		}
	
		@Override
		public int getCount() {
			if(mFeedData == null){
				return 0;
			}
			else {
				int feedItemsNum = mFeedData.getFeedItemsCount();
				// The footer is added only when there is at least one real item, so an empty feed
				// still shows the empty view.
				if(mIsLoading && feedItemsNum > 0)
					return feedItemsNum + 1; //add the loading item
				return feedItemsNum;
			}
		}
	
		@Override
		public T getItem(int position) {
			if(mFeedData != null)
				return (T) mFeedData.getFeedItem(position);
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			// The position doubles as the id; click handlers receive it unchanged.
			return position;
		}
	
		@Override
		public boolean isEnabled (int position) {
			return mDataSource.isRowEnabled(position);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The footer view comes from the data source and is inflated without a parent; it is
			// hidden whenever no next page is actually loading.
			if(mIsLoading && position == getCount() - 1) {
				if(convertView == null) {
					convertView = mDataSource.getListLoadingView(LayoutInflater.from(parent.getContext()), null);
				}
				convertView.setVisibility(mPagingLoadingNext ? View.VISIBLE : View.GONE);
				return convertView;
			}
			T rowItem = getItem(position);
			
			int rowType = mDataSource.getRowType(rowItem, position);
			rowType = validateRowType(rowType);

			if(convertView == null) {
				// Inflation, processNewRowType and color application happen once per new view.
				// Recycled views depend on the list passing back a view of the same type, and
				// bindRow runs on every call.
				int layoutResourceId = (Integer)(mIsRTL ? mRowItemsTypesMap.get(rowType).second : mRowItemsTypesMap.get(rowType).first);
				convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, null);
				mDataSource.processNewRowType(convertView, rowType);
				LayoutApplier.getInstance().applyColors(convertView);
			}
			mDataSource.bindRow(convertView, rowType, rowItem, position, parent);
			
			if(position > getCount() - PAGING_AHEAD) {
				requestNext();
			}
			return convertView;
		}
	}

	/**
	 * Only acts for an AdapterView that already has rows, so grids and empty feeds are left alone.
	 */
	public void openFirstIfNotSelected() {
		if(mAdapterView != null && mRowItemsAdapter != null && mRowItemsAdapter.getCount() > 0) {
			mDataSource.openFirstIfNotSelected(mFeedIndex, mAdapterView);
		}
	}

	/**
	 * Rebinds the currently displayed header child using the header type computed now; it does not
	 * switch which child is shown.
	 */
	public void refreshHeader() {
		if(mHeaderTypesMap != null) {
			mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, mDataSource.getHeaderType(mFeedData));
		}
	}
}
