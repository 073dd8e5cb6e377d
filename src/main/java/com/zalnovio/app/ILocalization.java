/*
 * Declares the translation table: it is loaded and overridden from JSON, resolves "{$Key}"
 * strings, formats numbers, and is saved to and read from the device.
 */
package com.zalnovio.app;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's translation table: "{$Key}" strings resolve through it, with per-page overrides and
 * "{name}" substitutions.
 */
public interface ILocalization {
	/**
	 * Throws JSONException, so callers must handle table data that can't be read.
	 */
	public void setLocalizationData(JSONObject localizationData) throws JSONException;
	public void overrideTranslation(JSONObject stringLocalizationDictionary);
	public String getTranslatedString(String key, JSONObject params, Map<String, String> substitutions);
	public String formatNumber(float number);
	public String formatNumber(int number);
	public String formatNumber(float number, String format);
	public String formatAsUnits(int number);
	public void saveTranslation(Context context);
	/**
	 * ConduitFragAct calls this in onCreate, before the backend's table loads.
	 */
	public void readTranslation(Context context);
}
