package com.zalnovio.app.core.services;

import org.json.JSONObject;

/**
 * The backend's service map: for each service key, the URL template it is reached at and the
 * HTTP method it takes.
 */
public interface IServiceMap {

	public interface IServiceMapEntry {
		/**
		 * A template with {name} placeholders, which UrlGenerator fills.
		 */
		public String getUrl();
		/**
		 * An HTTP method name; ServiceMapImpl gives GET when the map has none.
		 */
		public String getMethod();
	}

	/**
	 * Loads the map from the URL; the callback gets the map's JSON, or the reason it failed.
	 */
	public void getServiceMap(String serviceMapUrl, CallBack<JSONObject> callback);

	/**
	 * Null for a key the map does not hold.
	 */
	public IServiceMapEntry getServiceEntry(String serviceKey);
}
