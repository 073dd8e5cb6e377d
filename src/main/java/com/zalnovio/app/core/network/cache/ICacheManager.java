/*
 * Declares the cache's read and write by key, and the item it stores: a mutable holder of a URL,
 * response text and expiration time.
 */
package com.zalnovio.app.core.network.cache;

/**
 * Stores service responses by key, each with its expiry time.
 */
public interface ICacheManager {

	public CacheItem getItem(String key);

	public void setItem(CacheItem item);

	public static class CacheItem {
		private String mUrl;
		private String mResponse;
		private long mExpirationTimeMillis;

		/**
		 * Leaves the URL and response null and the expiration 0 until the setters fill them.
		 */
		public CacheItem() {
		}

		public CacheItem(String url, String response, long expirationTimeMillis) {
			mUrl = url;
			mResponse = response;
			mExpirationTimeMillis = expirationTimeMillis;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public String getResponse() {
			return mResponse;
		}

		public void setResponse(String response) {
			mResponse = response;
		}

		public long getExpirationTimeMillis() {
			return mExpirationTimeMillis;
		}

		public void setExpirationTimeMillis(long expirationTimeMillis) {
			mExpirationTimeMillis = expirationTimeMillis;
		}
	}
}
