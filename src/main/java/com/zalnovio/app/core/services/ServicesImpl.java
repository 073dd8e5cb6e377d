/*
 * Runs a named service call with a cache in front of it: executeService picks a ServiceExecutor
 * (an override configured through setOverrideServices, or DefaultServiceExecutor), merges any
 * override message fields into the request, and builds the executor by reflection. It then looks
 * up the executor's cache key in the injected ICacheManager, may answer at once from a valid
 * cached response, and may run the network request, whose result is written back to the cache on a
 * background AsyncTask. Results reach the caller wrapped as {"data": ..., "dataSource": n}, with 0
 * for a valid cache item, 1 for an expired one and 2 for the network.
 */
package com.zalnovio.app.core.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.zalnovio.app.Utils.Log;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.ICacheManager.CacheItem;
import com.zalnovio.app.core.services.override.DefaultServiceExecutor;
import com.zalnovio.app.core.services.override.OverrideServicesManager;
import com.zalnovio.app.core.services.override.ServiceExecutor;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an implementation for {@link IServices}.<br>
 * 
 */
public class ServicesImpl implements IServices {
	/* Constants */
	private static final String TAG = "ServicesImpl";
	
	/* Attributes */
	private Context mContext;
	/**
	 * Null until setOverrideServices is called; while null every service runs through
	 * DefaultServiceExecutor.
	 */
	private OverrideServicesManager mOverrideServicesManager;
	private ICacheManager mCacheManager;
	/**
	 * Only suppresses cache reads; successful responses are still saved unless the call is
	 * HIT_NO_CACHE.
	 */
	private boolean mForceNoCache;

	/* Constructor */
	private ServicesImpl(Context context) {
		this.mContext = context;
		
		// Inject cache manager
		mCacheManager = Injector.getInstance().inject(ICacheManager.class);
	}
	
	/* Override IServices */
	@Override
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey) throws Exception {
		// The shorter overloads fill in defaults of no headers, AjaxCallback.NO_TIMEOUT and
		// ignoreEmptyResponse false, and all end in the nine-argument version.
		executeService(serviceName, messageObject, callback, actionParams, type, cacheKey, null, AjaxCallback.NO_TIMEOUT);
	}
	
	@Override
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, int timeout) throws Exception {
		executeService(serviceName, messageObject, callback, actionParams, type, cacheKey, null, timeout);
	}
	
	@Override
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, Map<String, String> headers) throws Exception {
		executeService(serviceName, messageObject, callback, actionParams, type, cacheKey, headers, AjaxCallback.NO_TIMEOUT);
	}
	
	@Override
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, Map<String, String> headers, int timeout) throws Exception {
		executeService(serviceName, messageObject, callback, actionParams, type, cacheKey, headers, timeout, false);
	}
	
	@Override
	public void executeService(String serviceName, JSONObject messageObject, final CallBack<JSONObject> resultCb, Map<String, Object> actionParams, final ExecType executeType, final String cacheKey, Map<String, String> headers, int timeout, final boolean ignoreEmptyResponse) throws Exception {
		Log.i(TAG, "executeService: Start for " + serviceName);
		if (mContext == null) {
			throw new Exception("Context is null. setContext method should be called once before executeService can be called.");
		}
		
		Log.i(TAG, "executeService: Find executor - start");
		Pair<Class<? extends ServiceExecutor>, JSONObject> serviceOverride = null;
		if (mOverrideServicesManager != null) {
			serviceOverride = mOverrideServicesManager.getServiceOverride(serviceName);
		}
		
		// Falls back to DefaultServiceExecutor with no message override; whichever class is chosen
		// must declare a public constructor taking (Context, String, JSONObject, Map, String, Map,
		// Integer), since getConstructor looks it up by exactly those types and the int timeout is
		// boxed to Integer.
		if (serviceOverride == null) {
			serviceOverride = new Pair<Class<? extends ServiceExecutor>, JSONObject>(DefaultServiceExecutor.class, null);
		} 
		
		// override messageSection
		if (serviceOverride.second != null) {
			if (messageObject != null) {
				for (Iterator<String> iterator = serviceOverride.second.keys(); iterator.hasNext();) {
					String key = (String)iterator.next();
					messageObject.put(key, serviceOverride.second.get(key));
				}
			} else {
				messageObject = serviceOverride.second;
			}
		}
		
		// serviceOverride will never be null now
		ServiceExecutor executor = serviceOverride.first.getConstructor(Context.class, String.class, JSONObject.class, Map.class, String.class, Map.class, Integer.class).
				newInstance(mContext, serviceName, messageObject, actionParams, cacheKey, headers, timeout);
		Log.i(TAG, "executeService: Find executor - finish");
		
		Log.i(TAG, "executeService: Fetch cache - start");
		final String serviceCacheKey = executor.getCacheKey();
		CacheItem item = null;
		if (!mForceNoCache) {
			item = mCacheManager.getItem(serviceCacheKey);
		}
		
		if (Log.isLoggable()) {
			Log.v(TAG, "Running service: " + serviceCacheKey);
			Log.v(TAG, "Using service executor: " + serviceOverride.first.getName());
			Log.v(TAG, "Execution Type: " + executeType);
			if (item == null) {
				Log.v(TAG, "Having cache item: false");
			} else {
				Log.v(TAG, "Having cache item: true");
				Log.v(TAG, "Cache item expiration: " + item.getExpirationTimeMillis() + " (current time: " + System.currentTimeMillis() + ")");
			}
		}
		
		// Check for cache item
		final CacheItem finalCacheItem = item;
		
		final boolean finalCacheItemValid;
		boolean performRequest = false;
		// An item counts as valid only if it has not expired and its stored response is non-empty;
		// an expired item is still kept in finalCacheItem for the HIT_ON_NETWORK_FAIL fallback.
		if (item != null && item.getExpirationTimeMillis() >= System.currentTimeMillis() && item.getResponse() != null && !item.getResponse().isEmpty()) {
			finalCacheItemValid = true;
		} else {
			finalCacheItemValid = false;;
		}
		
		// Check if response should be returned from the cache right away
		if (finalCacheItemValid && (
									executeType == ExecType.HIT_AND_RUN			||
									executeType == ExecType.HIT_AND_RUN_SILENT	||
									executeType == ExecType.NORMAL
								   )) {
			// Only NORMAL with a valid cache skips the network, so HIT_AND_RUN can call
			// resultCb.success twice, first with cached data and then with the network result,
			// while other types such as HIT_ON_NETWORK_FAIL and HIT_NO_CACHE never answer from the
			// cache here. A cached string that is not a JSON object makes the constructor throw
			// JSONException out of executeService.
			Log.v(TAG, "Returning response from cache");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("data", new JSONObject(item.getResponse()));
			// data source: cache
			jsonObject.put("dataSource", 0);
			resultCb.success(jsonObject);
			
			// mark this for network request, hit & run should always hit the network
			if (executeType != ExecType.NORMAL) {
				performRequest = true;
			}
			
		} else {
			// No cache to return, mark for network request
			performRequest = true;
		}
		Log.i(TAG, "executeService: Fetch cache - finish");
		
		// Check if there is a need to perform a network request
		if (performRequest) {
			Log.i(TAG, "executeService: Perform network - start");
			Log.v(TAG, "Running network request");
			Log.v(TAG, "Request Timeout: " + timeout);
			executor.executeService(new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject resultJson) {
					Log.v(TAG, "Successfully finished network request: " + serviceCacheKey);
					// Don't save response to cache only for no cache requests, all other behaviors (normal/run and return/run silent/fail silent) requires cache
					if (!ExecType.HIT_NO_CACHE.equals(executeType)) {
						// The raw resultJson, with its maxAge and result fields, is handed to
						// SaveCacheTask, while the caller only ever sees the result field.
						runParallelTask(new SaveCacheTask(serviceCacheKey), resultJson);
					}
					
					// Determine if we're in run silent mode and were already giving the cache, if yes no need to call the callback
					if (executeType != ExecType.HIT_AND_RUN_SILENT || !finalCacheItemValid) {
						try {
							if (resultJson != null) {
								Log.v(TAG, "Calling callback with network response");
								JSONObject json = new JSONObject();
								// A response without a "result" field throws JSONException and is
								// reported as a parse failure below.
								json.put("data", resultJson.get("result"));
								// data source: network
								json.put("dataSource", 2);
								resultCb.success(json);
							} else {
								resultCb.fail("failed to parse response.");
							}
						} catch (JSONException e) {
							resultCb.fail("failed to parse response.");
						}
					}
					Log.v(TAG, "finished network response handling: " + serviceCacheKey);
				}

				@Override
				public void fail(String status) {
					Log.v(TAG, "Network request failed: " + status);
					// Determine if we're in run silent mode and were already giving the cache, if yes no need to call the callback
					if (executeType != ExecType.HIT_AND_RUN_SILENT || !finalCacheItemValid) {
						// Try to return cache item if ExecType was specified
						if (executeType == ExecType.HIT_ON_NETWORK_FAIL && finalCacheItem != null) {
							// finalCacheItem is always null when mForceNoCache is set, so this
							// fallback never applies then; otherwise even an expired item is
							// returned here.
							try {
								// data source: 0 for a valid cache item, 1 for an expired one
								int dataSource = finalCacheItemValid ? 0 : 1;
								JSONObject json = new JSONObject();
								json.put("data", new JSONObject(finalCacheItem.getResponse()));
								json.put("dataSource", dataSource);
								resultCb.success(json);
							} catch (JSONException e) {
								resultCb.fail(status);
							}
						} else {
							// if no cache item is available, return the original error message
							resultCb.fail(status);
						}
					}
					Log.v(TAG, "finished Network response handling: " + status);
				}
			}, ignoreEmptyResponse);
			Log.i(TAG, "executeService: Perform network - finish");
		}
		Log.i(TAG, "executeService: Finish for " + serviceName);
	}
	
	@Override
	public void setOverrideServices(JSONArray overrideServicesArr) {
		mOverrideServicesManager = new OverrideServicesManager(overrideServicesArr);
	}
	
	@Override
	public void setForceNoCache(boolean forceNoCache) {
		this.mForceNoCache = forceNoCache;
	}
	
	@SuppressLint("NewApi")
	private void runParallelTask(SaveCacheTask task, JSONObject jsonObject) {
		// On API 11 and later, plain execute runs tasks one at a time, so the thread pool executor
		// is named explicitly to let cache saves run in parallel; older versions use execute.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute(jsonObject);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject);
		}
	}
	
	/* Private classes */
	
	/**
	 * This is an AsyncTask implementation for save cache item in parallel.<br>
	 * 
	 */
	private class SaveCacheTask extends AsyncTask<JSONObject, Void, Void> {
		private final String mCacheKey;
		
		public SaveCacheTask(final String cacheKey) {
			this.mCacheKey = cacheKey;
		}
		
		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				JSONObject resultJson = params == null || params.length <= 0 ? null : params[0];
				if (resultJson != null) {
					// A response without maxAge or result throws JSONException, which is
					// swallowed, so nothing is cached. Expiry is now plus maxAge seconds: maxAge
					// 60 gives now + 60000 ms, and the 1000L keeps the multiplication in long so
					// that large maxAge values do not overflow int.
					int timeTillExpire = resultJson.getInt("maxAge");
					
					CacheItem cacheItem = new CacheItem(mCacheKey, resultJson.get("result").toString(), 
							System.currentTimeMillis() + (timeTillExpire * 1000L));
					
					mCacheManager.setItem(cacheItem);
					
					Log.v(TAG, "Saving cache item. expiration: " + cacheItem.getExpirationTimeMillis());
				}
			} catch (JSONException e) {}
			return null;
		}
	}
}
