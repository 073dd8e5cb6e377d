package com.zalnovio.app.core.services.override;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * The executor for the Twitter services the app definition overrides (versions 1 and 2): the
 * override's params have been merged into the request's params by ServicesImpl, and the request
 * then goes out as the default executor sends it.
 */
public class TwitterServiceExecutor extends DefaultServiceExecutor {

	/**
	 * Adds nothing to the default executor: every argument is passed on unchanged, so the request
	 * goes out exactly as DefaultServiceExecutor builds it.
	 */
	public TwitterServiceExecutor(Context context, String serviceName, JSONObject params, Map<String, Object> queryParams,
			String overrideUrl, Map<String, String> headers, Integer timeout) {
		super(context, serviceName, params, queryParams, overrideUrl, headers, timeout);
	}
}
