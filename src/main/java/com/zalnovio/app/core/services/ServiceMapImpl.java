package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the service map from its URL. The map's JSON holds a "services" object whose keys are the
 * service keys, each with the "url" template and the "method" (GET unless given). Each URL
 * template is kept in the preferences under its key too, for work that runs without the app's
 * screen (a push's data download).
 */
public class ServiceMapImpl implements IServiceMap {
	private static final String TAG = "ServiceMapImpl";
	private static final String KEY_SERVICES = "services";
	private static final String KEY_URL = "url";
	private static final String KEY_METHOD = "method";

	private final Context mContext;
	private final Map<String, IServiceMapEntry> mEntries = new HashMap<String, IServiceMapEntry>();

	/**
	 * Private: Injector builds this class by reflection, through its Context constructor.
	 */
	private ServiceMapImpl(Context context) {
		mContext = context;
	}

	@Override
	public void getServiceMap(String serviceMapUrl, final CallBack<JSONObject> callback) {
		new AjaxCallback(mContext).ajax(serviceMapUrl, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject serviceMap) {
				// A map without a "services" object fails and keeps the entries loaded before.
				JSONObject services = serviceMap.optJSONObject(KEY_SERVICES);
				if (services == null) {
					callback.fail("The service map has no services");
					return;
				}
				setEntries(services);
				// The callback gets the whole map, not just its services.
				callback.success(serviceMap);
			}

			@Override
			public void fail(String error) {
				Utils.Log.e(TAG, "Failed to load the service map: " + error);
				callback.fail(error);
			}
		}, null, AjaxCallback.NO_TIMEOUT);
	}

	/**
	 * Synchronized with getServiceEntry, so a reader never sees the map cleared and half refilled.
	 */
	private synchronized void setEntries(JSONObject services) {
		// Keys missing from the new map disappear here, though their stored preference values are
		// left as they were.
		mEntries.clear();
		for (Iterator<String> keys = services.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONObject entry = services.optJSONObject(key);
			// Values that are not objects are skipped.
			if (entry != null) {
				// A missing url gives an empty template.
				String url = ParseUtils.getStringValueNotNull(entry, KEY_URL);
				mEntries.put(key, new ServiceMapEntry(url, ParseUtils.getStringValueNotNull(entry, KEY_METHOD, "GET")));
				// Stored under the bare service key, beside the app's other settings. The commit
				// below writes all of them at once.
				PreferencesWrapper.saveString(key, url, false);
			}
		}
		PreferencesWrapper.commit();
	}

	@Override
	public synchronized IServiceMapEntry getServiceEntry(String serviceKey) {
		return mEntries.get(serviceKey);
	}

	private static class ServiceMapEntry implements IServiceMapEntry {
		private final String mUrl;
		private final String mMethod;

		private ServiceMapEntry(String url, String method) {
			mUrl = url;
			mMethod = method;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public String getMethod() {
			return mMethod;
		}
	}
}
