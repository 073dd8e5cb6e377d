package com.zalnovio.app.Analytics;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the usage entries that are waiting to be sent, in the app's preferences so they outlive
 * the process, and the batch that is being sent, so a failed send can put it back.
 */
public class UsageAnalyticsCacheManager {
	private static final String TAG = "UsageAnalyticsCacheManager";
	private static final String KEY_USAGES = "usage_items";

	private static UsageAnalyticsCacheManager sInstance;

	/**
	 * In memory only: if the process dies mid-send, this batch is lost rather than restored.
	 */
	private String mTempUsages;

	public static synchronized UsageAnalyticsCacheManager getInstance() {
		if (sInstance == null) {
			sInstance = new UsageAnalyticsCacheManager();
		}
		return sInstance;
	}

	/**
	 * Reads, appends and writes the whole stored array each time. Being synchronized keeps two
	 * concurrent adds from losing one.
	 */
	public synchronized void addUsageToDB(JSONObject usage) {
		JSONArray usages = getAllUsages();
		usages.put(usage);
		saveUsages(usages);
	}

	public synchronized JSONArray getAllUsages() {
		return parse(PreferencesWrapper.getStringValue(KEY_USAGES, null));
	}

	public synchronized void removeAllUsages() {
		PreferencesWrapper.removeValue(KEY_USAGES, true);
	}

	public synchronized void setTempUsagesString(String usages) {
		mTempUsages = usages;
	}

	/**
	 * Puts the batch that was being sent back in front of the entries cached since.
	 */
	public synchronized void addTempUsagesStringToMainUsagesArray() {
		// A null temp batch parses to an empty array, so the stored entries are simply saved again
		// unchanged.
		JSONArray usages = parse(mTempUsages);
		JSONArray current = getAllUsages();
		for (int i = 0; i < current.length(); i++) {
			usages.put(current.opt(i));
		}
		saveUsages(usages);
		// Cleared so the same batch cannot be put back twice.
		mTempUsages = null;
	}

	private void saveUsages(JSONArray usages) {
		PreferencesWrapper.saveString(KEY_USAGES, usages.toString(), true);
	}

	/**
	 * Null or unreadable stored text gives an empty array, and the next save overwrites the
	 * unreadable text.
	 */
	private static JSONArray parse(String usages) {
		if (usages != null) {
			try {
				return new JSONArray(usages);
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Dropping unreadable usages", e);
			}
		}
		return new JSONArray();
	}
}
