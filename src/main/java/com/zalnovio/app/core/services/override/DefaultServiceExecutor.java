/*
 * Resolves the URL through the base class, failing at once when there is none, then sends the
 * request with the method that the map's entry gives.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the request to the service map's URL with the service map's method: GET plain, POST,
 * PUT and DELETE with the query params.
 */
public class DefaultServiceExecutor extends ServiceExecutor {

	public DefaultServiceExecutor(Context context, String serviceName, JSONObject params, Map<String, Object> queryParams,
			String overrideUrl, Map<String, String> headers, Integer timeout) {
		super(context, serviceName, params, queryParams, overrideUrl, headers, timeout);
	}

	@Override
	public void executeService(CallBack<JSONObject> resultCallback, boolean ignoreEmptyResponse) {
		String url = getUrl();
		if (url == null) {
			resultCallback.fail("No service map entry for " + mServiceName);
			return;
		}
		IServiceMap.IServiceMapEntry entry = getServiceEntry();
		// With an override URL but no map entry, the request goes as GET.
		String method = entry == null ? "GET" : entry.getMethod();
		AjaxCallback ajax = new AjaxCallback(mContext);
		if ("GET".equalsIgnoreCase(method)) {
			// This overload takes no query params and no ignoreEmptyResponse.
			ajax.ajax(url, resultCallback, mHeaders, mTimeout);
		} else {
			// The method must name an AjaxCallback.Method constant, case aside, or valueOf throws
			// IllegalArgumentException.
			ajax.ajax(url, mQueryParams, resultCallback, mHeaders, mTimeout,
					AjaxCallback.Method.valueOf(method.toUpperCase()), ignoreEmptyResponse);
		}
	}
}
