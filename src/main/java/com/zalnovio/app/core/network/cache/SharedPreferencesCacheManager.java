/*
 * Caches HTTP responses in a private SharedPreferences file, one entry per URL. Each value is a
 * JSON string holding the expiry time in milliseconds and the response body. `setItem` serialises
 * an item and commits it. `getItem` parses it back into a `CacheItem` without comparing the expiry
 * to the current time, so callers decide freshness.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesCacheManager implements ICacheManager {
	
	private static final String SHARED_PREF_NAME = "CacheSharedPrefs";
	private static final String KEY_EXP_TIME = "ExpTime";
	private static final String KEY_RESPONSE = "Response";
	SharedPreferences mSharedPreferences;
	
	private static final String TAG = "SharedPreferencesCacheManager";

	private SharedPreferencesCacheManager(Context context)
	{
		// The single preferences file all reads and writes go through, opened once here.
		mSharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

	@Override
	public CacheItem getItem(String url) {
		Utils.Log.i(TAG, "getItem - starts");
		// An absent URL yields "", which org.json rejects. Parsing then fails and null is
		// returned, so a missing entry reads as a cache miss.
		String itemJSON = mSharedPreferences.getString(url, "");
		JSONObject dataJSONObject;
		try {
			dataJSONObject = new JSONObject(itemJSON);
			// `optLong` gives 0 when the field is absent or not numeric.
			long expTimeMillis = dataJSONObject.optLong(KEY_EXP_TIME);
			String response = ParseUtils.getStringValueNotNull(dataJSONObject, KEY_RESPONSE);
			CacheItem cacheItem = new CacheItem();
			cacheItem.setUrl(url);
			cacheItem.setExpirationTimeMillis(expTimeMillis);
			cacheItem.setResponse(response);
			Utils.Log.i(TAG, "getItem - finished");
			return cacheItem;
		} catch (JSONException e) {
		}
		Utils.Log.i(TAG, "getItem - finished");
		return null;
	}

	@Override
	public void setItem(CacheItem item) {
		Utils.Log.i(TAG, "setItem - starts");
		JSONObject dataJSONObject;
		try {
			dataJSONObject = new JSONObject();
			dataJSONObject.put(KEY_EXP_TIME, item.getExpirationTimeMillis());
			dataJSONObject.put(KEY_RESPONSE, item.getResponse());
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// The URL itself is the preference key, so storing the same URL again replaces the
			// earlier entry.
			editor.putString(item.getUrl(), dataJSONObject.toString());
			// `commit` writes synchronously and blocks the calling thread until the value is
			// stored.
			editor.commit();
		} catch (JSONException e) {
		}
		
		Utils.Log.i(TAG, "setItem - finished");
	}

}
