/*
 * init must run before any read or save, since every method goes through sPreferences. Saves share
 * one editor that commit writes synchronously and then drops; reads go to the preferences
 * themselves, so a value saved with commit false is not read back until a later commit.
 */
package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings in private shared preferences. Each save either commits at once
 * or waits, with the other pending changes, for the next commit.
 */
public class PreferencesWrapper {
	private static final String PREFS_NAME = "AppPreferences";

	private static SharedPreferences sPreferences;
	private static SharedPreferences.Editor sEditor;

	public static synchronized void init(Context context) {
		sPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Pending changes of the old editor are discarded, not committed.
		sEditor = null;
	}

	/**
	 * Unsynchronized itself; its callers are the synchronized save methods, so the editor is
	 * created only once.
	 */
	private static SharedPreferences.Editor editor() {
		if (sEditor == null) {
			sEditor = sPreferences.edit();
		}
		return sEditor;
	}

	public static synchronized void commit() {
		if (sEditor != null) {
			sEditor.commit();
			// The next save starts a fresh editor.
			sEditor = null;
		}
	}

	/**
	 * Runs inside a synchronized save, and commit takes the same lock again, which the monitor
	 * allows.
	 */
	private static void commitIf(boolean commit) {
		if (commit) {
			commit();
		}
	}

	/**
	 * Null when the key is absent.
	 */
	public static String getStringValue(String key) {
		return getStringValue(key, null);
	}

	public static synchronized String getStringValue(String key, String defaultValue) {
		return sPreferences.getString(key, defaultValue);
	}

	public static synchronized void saveString(String key, String value, boolean commit) {
		editor().putString(key, value);
		commitIf(commit);
	}

	public static boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}

	public static synchronized boolean getBooleanValue(String key, boolean defaultValue) {
		return sPreferences.getBoolean(key, defaultValue);
	}

	public static synchronized void saveBoolean(String key, boolean value, boolean commit) {
		editor().putBoolean(key, value);
		commitIf(commit);
	}

	public static synchronized int getIntValue(String key, int defaultValue) {
		return sPreferences.getInt(key, defaultValue);
	}

	public static synchronized void saveInt(String key, int value, boolean commit) {
		editor().putInt(key, value);
		commitIf(commit);
	}

	public static synchronized long getLongValue(String key, long defaultValue) {
		return sPreferences.getLong(key, defaultValue);
	}

	public static synchronized void saveLong(String key, long value, boolean commit) {
		editor().putLong(key, value);
		commitIf(commit);
	}

	public static synchronized void removeValue(String key, boolean commit) {
		editor().remove(key);
		commitIf(commit);
	}
}
