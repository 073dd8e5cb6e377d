package com.zalnovio.app.Analytics;

import org.json.JSONObject;

/**
 * Takes the app's analytics records and hands each to the analytics providers.
 */
public interface IAnalytics {
	/**
	 * Every provider gets the same record instance.
	 */
	public void addGlobalAnalyticsRecord(AnalyticsBuilderObject record);

	/**
	 * The app definition's settings, passed on to every provider.
	 */
	public void setData(JSONObject settings);
}
