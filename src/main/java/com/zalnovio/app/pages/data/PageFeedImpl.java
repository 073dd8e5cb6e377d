package com.zalnovio.app.pages.data;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import androidx.collection.ArrayMap;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged feed backed by a service call. Items are held in memory, and the memory copy is reused for
 * two minutes after a request.
 */
public abstract class PageFeedImpl<H,I> extends PageContentImpl implements IPageData.IPageFeedData<H, I> {

	protected static final String KEY_PAGING = "paging";
	protected static final String KEY_NEXT = "next";
	protected static final String KEY_NEXT_URL = "nextUrl";
	
	private static final String PARAM_TAKE = "take";
	private static final String PARAM_SKIP = "skip";

	protected static final int INITIAL_TAKE = 25;
	protected int getTakeSize() { return INITIAL_TAKE; };
	
	/**
	 * 2 * 60 * 1000 = 120000 ms, which is two minutes.
	 */
	private static final int MEMORY_CACHE_TIME = 2 * 60 * 1000;
	
	protected int getMemoryCacheTime() {
		return MEMORY_CACHE_TIME;
	};
	
	private final String TAG = getClass().getSimpleName();
	private long mLastCacheTime = 0;
	
	public enum CacheMethod {
		NoCache, Append, Replace, Replace_Not_Cached
	};

	protected H mHeaderData;
	private ComparableList<I> mItems;
	protected I mCurrentItem;
	
	
    public abstract static class IResponseHandler<T, I> {

        protected IResponseHandler() {
        }
        
        protected abstract Pair<T, List<I>> parseResult(JSONObject response, T headerData);

        /**
         * This method will get the json data and will check if it is a valid response, by paging details.
         * If it is valid response should return true, and then we will check if there is next url that we can
         * call to get more results.
         * @return  true - if it is valid, and we can get nextUrl from paging.
         *          false - if it is not valid, and no next url is read from paging
         */
        protected boolean isResponsePagingValid(T header, List<I> items) {	// team can override this method for their needs
        	return true;
        }
    };
	
	protected abstract void getParams(JSONObject params) throws JSONException;

	public void getPostParams(/* OUT */Map<String, Object> params) {	// team can override this method for their needs
	};
	
	public void getHeaders(/* OUT */Map<String, String> params){	// team can override this
		
	}
	

	public abstract IResponseHandler<H, I> getResponseHandler();
	
	
	protected abstract String getServiceMapKey();
	

	public PageFeedImpl(JSONObject pageItem) {
		super(pageItem);
		mLastCacheTime = 0;
		mItems = new ComparableList<I>();
		mHeaderData = null;
		mCurrentItem = null;
	}

	@Override
	public H getHeader() {
		return mHeaderData;
	}

	@Override
	public int getFeedItemsCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public I getFeedItem(int index) {
		// Index checks return null instead of throwing for out-of-range positions.
		return (index >= 0) && (mItems != null) && (mItems.size() > index) ?
				mItems.get(index) : null;
	}

	@Override
	public I getCurrentFeedItem() {
		
		// If we have no items - remove current item
		if ((mItems == null) || (mItems.size() == 0)) {
			mCurrentItem = null;
		}
		// If there are items
		// And current item is null Or not in items list
		// Take top item as current item
		else if ((mCurrentItem == null) || (!mItems.contains(mCurrentItem))) {
			mCurrentItem = mItems.get(0);
		}
		
		return mCurrentItem;
	}

	@Override
	public int getCurrentItemIndex() {
		I currItem = getCurrentFeedItem();
		return (currItem != null) ? mItems.indexOf(currItem) : -1;
	}

	
	@Override
	public void setCurrentItemIndex(int index) {
		// An out-of-range index leaves the current item unchanged.
		if (mItems != null) {
			if ((index >= 0) && mItems.size() > index) {
				mCurrentItem = mItems.get(index);
			}
		}
		else {
			mCurrentItem = null;
		}
	}
	

	@Override
	public void getFeedInitialItems(final IPageFeedCallback<H, I> callback) {
		Utils.Log.v(TAG, "getFeedInitialItems: start");
		long time = System.currentTimeMillis();
		
		/*
		 * We'll use the memory cache
		 * Only If memory size is > 0
		 * and mem cache still valid
		 */
		if ((mItems != null) && (mItems.size() > 0) && (mLastCacheTime > time - getMemoryCacheTime())) {
			Utils.Log.v(TAG, "getFeedInitialItems: Using memory cache items");
			callback.getFeedItemsResult(mHeaderData, mItems, (getNextUrl() != null), true);
			return;
		}
		/*
		 * Otherwise - go to service layer
		 */
		else {
			Utils.Log.v(TAG, "getFeedInitialItems: Running service request (may return network cache results)");
			getFeedItemsInner(callback, 0, getTakeSize(), false, false, CacheMethod.Replace_Not_Cached);
			// The timestamp is set when the request is issued, not when it completes.
			mLastCacheTime = time;
		}
		
		Utils.Log.v(TAG, "getFeedInitialItems: finish");
	}

	@Override
	public void refreshFeedItems(final IPageFeedCallback<H, I> callback) {
		long time = System.currentTimeMillis();
		// Refresh the list of items
		// So essentially delete old items
		mItems.clear();
		
		getFeedItemsInner(callback, 0, getTakeSize(), true, false, CacheMethod.Replace);
		mLastCacheTime = time;
	}

	@Override
	public void getFeedNextItems(IPageFeedCallback<H, I> callback) {
		// The skip count is the visible size, which counts only items that pass the filter.
		getFeedItemsInner(callback, mItems.size(), getTakeSize(), true, true, CacheMethod.Append);
	}
	
	protected final String getNextUrl() {
		return mPagingNextUrl;
	}

	private static String parsePagingUrl(JSONObject response) {
		String nextUrl = null;
		if (response != null) {
			JSONObject paging = response.optJSONObject(KEY_PAGING);
			if (paging != null) {
				nextUrl = ParseUtils.getStringValueNotNull(paging, KEY_NEXT, null);
				if (nextUrl == null) {
					nextUrl = ParseUtils.getStringValueNotNull(paging, KEY_NEXT_URL, null);
				}
			}
		}
		
		return nextUrl;
	}
	

	
	protected final void getFeedItemsInner(final IPageFeedCallback<H, I> callback,
			int skip, int take, boolean forceNetworkCall, boolean isNextItems, final CacheMethod saveResult) {
		
		Utils.Log.i(TAG, "getFeedItemsInner: Start");
		
		JSONObject serviceParams = new JSONObject();
		Map<String, Object> postParams = new ArrayMap<String, Object>();
		Map<String, String> headerParamsMap = new ArrayMap<String, String>();
		try {
			// handle pagination
			serviceParams.put(PARAM_TAKE, take);
			serviceParams.put(PARAM_SKIP, skip);
			// call team to add custom params
			getParams(serviceParams);
			getPostParams(postParams);
			getHeaders(headerParamsMap);
		}
		catch (JSONException ex) {
			// ignore
		}
		try {
			Injector.getInstance().inject(IServices.class).executeService(getServiceMapKey(),
					serviceParams, new CallBack<JSONObject>() {

						@Override
						public void success(JSONObject result) {
							if (result != null) {
								startAsyncTaskInParallel(new ServicesResultHandler(callback, saveResult), result);  
							}
							// we're executing with hit and run - so result can be null! no need to pass callback failure  
							else {
								// A silent hit-and-run call may deliver null; this is reported as
								// success with no data.
								callback.getFeedItemsResult(null, null, getNextUrl() != null, true);
							}
						}

						@Override
						public void fail(String error) {
							Utils.Log
									.i(TAG,
											"getFeedItemsInner: network request finished in error - "
													+ System.currentTimeMillis());
							
							// On the initial request return the items already held
							if (saveResult == CacheMethod.Replace_Not_Cached) {
								// A failed initial load still returns any items held in memory;
								// with none held it reports no items (null), i.e. a failure.
								// Other failures report no next page.
								callback.getFeedItemsResult(getHeader(), mItems.size() > 0 ? mItems : null, getNextUrl() != null, false);
							}
							else {
								callback.getFeedItemsResult(getHeader(), null, false, false);
							}
						}
					}, postParams.size() == 0 ? null : postParams, 
						forceNetworkCall ? IServices.ExecType.FORCE_NETWORK : IServices.ExecType.HIT_AND_RUN_SILENT, isNextItems ? getNextUrl() : null
						, headerParamsMap.size() == 0 ? null : headerParamsMap);

		} catch (Exception e) {
			callback.getFeedItemsResult(null, null, false, false);
		}
		
		Utils.Log
				.i(TAG, "getFeedItemsInner: Finish");
	}

	private void startAsyncTaskInParallel(
			PageFeedImpl<H,I>.ServicesResultHandler requester, JSONObject result) {
		// Below API 11, execute() is used. From API 11 on, executeOnExecutor with the thread pool
		// lets results be parsed in parallel instead of serially.
		if (Build.VERSION.SDK_INT < 11) {			

			requester.execute(result);
		} else {			
			requester
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}
	
	
	
	private class ServicesResultHandler extends
			AsyncTask<JSONObject, Void, ServicesResultHandler.NetworkResult> {

		public class NetworkResult {
				
			public H header;
			public List<I> itemsList;
			public String nextUrl;			
			/**
			 * -1 means the data source is unknown.
			 */
			public int source = -1;

			private NetworkResult() {
			}
		}
		
		private final IPageFeedCallback<H, I> mCallback;
		private final CacheMethod mSaveProtocol;

		public ServicesResultHandler(IPageFeedCallback<H, I> callback,
				CacheMethod saveResult) {
			mCallback = callback;
			mSaveProtocol = saveResult;

		}

		@Override
		protected NetworkResult doInBackground(final JSONObject... params) {


			Utils.Log
					.i(TAG,
							"ServicesResultHandler-doInBackground: network request finished success");
            
			NetworkResult refRes = null;
			JSONObject response = (params != null) && (params.length > 0) ? params[0] : null;
			
			IResponseHandler<H, I> handler = getResponseHandler();
			if ((response != null) && (handler != null)) {
				// By default the data source is unknown
				int dataSource = -1;
				
				// Incase we have only TWO properties
				// check for "data" and "dataSource"
				if ((response.length() == 2) && (response.has("data")) && (response.has("dataSource"))) {
					dataSource = response.optInt("dataSource", -1);
					response = response.optJSONObject("data");
				}
				
				Pair<H, List<I>> result;
				Utils.Log
					.i(TAG,
							"ServicesResultHandler-doInBackground: network request. parsing start");
				
				// If handler fails
				// We should catch nullpointerError
				// And handle successfully
				try {
					// Only NullPointerException is caught; any other runtime exception from the
					// parser propagates out of the background task.
					result = handler.parseResult(response, mHeaderData);
				}
				catch (NullPointerException err) {
					Utils.Log.w(TAG, "Error while parsing: ", err);
					result = null;
				}
				

				Utils.Log
						.i(TAG,
								"ServicesResultHandler-doInBackground: network request. parsing ends");
								


				if (result != null) {

					NetworkResult nRes = new NetworkResult();

					nRes.header = result.first;
					nRes.itemsList = result.second;
					// Ask handler should we get next url
					boolean isValidResponse = handler.isResponsePagingValid(nRes.header, nRes.itemsList);
					if (isValidResponse) {
						nRes.nextUrl = parsePagingUrl(response);
					} else {
						nRes.nextUrl = null;
					}
					
					nRes.source = dataSource;
					
					refRes = nRes;
				}
			}

			Utils.Log
					.i(TAG,
							"ServicesResultHandler-doInBackground: network request finished success");
			return refRes;
		}

		@Override
		protected void onPostExecute(final NetworkResult result) {
			Utils.Log
					.i(TAG, "ServicesResultHandler-onPostExecute: start");
			
			super.onPostExecute(result);

			switch (mSaveProtocol) {
			
			case Replace_Not_Cached:
				
				// Keep the items already on the list
				// when the result has data source 0 and the list is not empty
				if ((result != null) && (result.source == 0) && (!mItems.isEmpty())) {
					break;
				}

				// fall through to replace the items
			case Replace:
				// Delete old items only if new data isn't null
				if ((result != null) && (result.itemsList != null)) {
					mItems.clear();
				}

			case Append:
				// will serve the itemsResults from network or not- depending on hasNext page
				if (result != null) {
					// Overwritten even when null, which ends paging.
					mPagingNextUrl = result.nextUrl;
					if (result.header != null) {
						mHeaderData = result.header;
					}
					if (result.itemsList != null) {
						// copy new items in
						mItems.addAll(result.itemsList);
					}
				}
				break;
			default:				
				break;
			}
			
			Utils.Log.i(TAG,
					"ServicesResultHandler-onPostExecute: before calling callback - "+System.currentTimeMillis());
			
			boolean hasNextPage;
			if (getNextUrl() != null){
				hasNextPage = true;
				
			} else {
				
				hasNextPage = false;
			}
			
			//Handle NPE getting null result
			if(result == null){
				
				mCallback.getFeedItemsResult(null, null, hasNextPage, true);
			}
			else{
			
				// The callback receives only the newly parsed items, not the merged list.
				mCallback.getFeedItemsResult(result.header, result.itemsList, hasNextPage, true);
			}
			
			
			Utils.Log.i(TAG,
					"ServicesResultHandler-onPostExecute: after calling callback - "+System.currentTimeMillis());
			
			
			Utils.Log.i(TAG,
					"ServicesResultHandler-onPostExecute: finish");
		}
	}

	@Override
	public boolean isMissingData() {
		return (mItems == null) || (mItems.size() == 0);
	}

	@Override
	public int getItemIndex(I object) {
		if (mItems == null){
			// Returns 0, not -1, when there is no list.
			return 0;
		}
		return mItems.indexOf(object);
	}
	
	

	@Override
	public void deleteFeedItem(int index) {
		
		if (mItems != null && index >= 0 && mItems.size() > index){
			// Removes by active-list index, which maps to the first equal item in the source.
			mItems.remove(index);
		}
		
		
	}

	@Override
	public int getFilterType() {
		ComparableList.Filter<I> filter = mItems.getFilter();
		if (filter != null && filter instanceof FilterFeed){
			
			FilterFeed<I> mFilter = (FilterFeed<I>)filter;
			return mFilter.getType();
		}
		return 0;
	}

	@Override
	public void setFeedFilter(FilterFeed<I> filter) {
		mItems.setFilter(filter);
	}

	@Override
	public int getSortType() {
		ComparableList.CompareMethod<I> compare = mItems.getCompare();
		if (compare != null && compare instanceof ComparatorFeed){
			ComparatorFeed<I> mCompare = (ComparatorFeed<I>)compare;
			return mCompare.getType();
		}
		return 0;
	}

	@Override
	public void setFeedSort(ComparatorFeed<I> comparator) {
		mItems.setCompareMethod(comparator);
	}

	@Override
	public void refreshFeedSorting() {
		mItems.refresh();		
	}

	

}
