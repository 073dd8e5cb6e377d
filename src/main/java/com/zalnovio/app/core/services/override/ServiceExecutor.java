package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one service request. ServicesImpl picks the executor class (the default one, or one that
 * the app definition overrides the service with) and builds it through this constructor.
 */
public abstract class ServiceExecutor {
	protected final Context mContext;
	protected final String mServiceName;
	protected final JSONObject mParams;
	protected final Map<String, Object> mQueryParams;
	/**
	 * A full URL that replaces the service map's, such as the next page of a feed; blank when the
	 * service map's URL is used.
	 */
	protected final String mOverrideUrl;
	protected final Map<String, String> mHeaders;
	protected final int mTimeout;

	/**
	 * timeout must not be null: it is unboxed into an int.
	 */
	public ServiceExecutor(Context context, String serviceName, JSONObject params, Map<String, Object> queryParams,
			String overrideUrl, Map<String, String> headers, Integer timeout) {
		mContext = context;
		mServiceName = serviceName;
		mParams = params;
		mQueryParams = queryParams;
		mOverrideUrl = overrideUrl;
		mHeaders = headers;
		mTimeout = timeout;
	}

	public abstract void executeService(CallBack<JSONObject> resultCallback, boolean ignoreEmptyResponse);

	/**
	 * The URL the request goes to, which also keys its cache item.
	 */
	public String getCacheKey() {
		// The key is the URL alone, so requests to one URL with different query params share a
		// cache item.
		return getUrl();
	}

	protected IServiceMap.IServiceMapEntry getServiceEntry() {
		// Looked up on each call, so a reloaded service map takes effect at once.
		return Injector.getInstance().inject(IServiceMap.class).getServiceEntry(mServiceName);
	}

	/**
	 * Null when the service map has no entry for the service and no override URL is given.
	 */
	protected String getUrl() {
		// A blank override falls back to the service map.
		if (!Utils.Strings.isBlankString(mOverrideUrl)) {
			return mOverrideUrl;
		}
		IServiceMap.IServiceMapEntry entry = getServiceEntry();
		// mParams fill the template's placeholders; defaults cover the rest.
		return entry == null ? null : UrlGenerator.getInstance().generateUrl(entry.getUrl(), mParams);
	}
}
