package com.zalnovio.app.data.initialization;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A developer's overrides of the app definition and of logging, kept in the app's preferences:
 * "dev_logs_enabled" and "dev_rtl" ("true"/"false"), "dev_locale" (a culture such as "en-US") and
 * "dev_navigation_layout" (the layout's navigation object, e.g. {"type":3}). A setting that is
 * absent is not overridden.
 */
public class DeveloperModeSettings {
	private static final String TAG = "DeveloperModeSettings";
	private static final String KEY_LOGS_ENABLED = "dev_logs_enabled";
	private static final String KEY_RTL = "dev_rtl";
	private static final String KEY_LOCALE = "dev_locale";
	private static final String KEY_NAVIGATION_LAYOUT = "dev_navigation_layout";

	private static DeveloperModeSettings sInstance;

	/**
	 * Holds no state of its own. Every getter reads the preferences afresh, so a changed setting
	 * takes effect without a new instance.
	 */
	public static synchronized DeveloperModeSettings getInstance() {
		if (sInstance == null) {
			sInstance = new DeveloperModeSettings();
		}
		return sInstance;
	}

	/**
	 * Null means the setting is absent, and every isXxxParameterOverridden check relies on that.
	 */
	private static String get(String key) {
		return PreferencesWrapper.getStringValue(key, null);
	}

	public boolean isLogsEnabledParameterOverridden() {
		return get(KEY_LOGS_ENABLED) != null;
	}

	/**
	 * Anything but "true" (case ignored) reads as false, including an absent value. Check
	 * isLogsEnabledParameterOverridden first.
	 */
	public boolean isLogsEnabled() {
		return Boolean.parseBoolean(get(KEY_LOGS_ENABLED));
	}

	public boolean isRTLParameterOverridden() {
		return get(KEY_RTL) != null;
	}

	public boolean isRTL() {
		return Boolean.parseBoolean(get(KEY_RTL));
	}

	public boolean isLocaleParameterOverridden() {
		return get(KEY_LOCALE) != null;
	}

	public String getLocale() {
		return get(KEY_LOCALE);
	}

	/**
	 * An unreadable navigation layout counts as not overridden.
	 */
	public boolean isNavigationLayoutParameterOverridden() {
		return getNavigationLayout() != null;
	}

	/**
	 * Parsed again on every call. An unreadable value is logged and returned as null.
	 */
	public JSONObject getNavigationLayout() {
		String layout = get(KEY_NAVIGATION_LAYOUT);
		if (layout != null) {
			try {
				return new JSONObject(layout);
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Unreadable navigation layout: " + layout, e);
			}
		}
		return null;
	}
}
