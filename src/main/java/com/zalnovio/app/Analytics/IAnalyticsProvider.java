package com.zalnovio.app.Analytics;

import org.json.JSONObject;

/**
 * One destination of analytics records.
 */
public interface IAnalyticsProvider {
	/**
	 * @return true when the provider took the record
	 */
	public boolean processRecord(AnalyticsBuilderObject record);

	/**
	 * Sends whatever the provider still holds.
	 */
	public void dispatch();

	/**
	 * Receives the settings object from IAnalytics.setData; every provider gets the same instance.
	 */
	public void setData(JSONObject data);
}
