package com.zalnovio.app.core.services;

import android.net.Uri;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the "{name}" placeholders of a URL template. A value given with the call wins over a
 * default parameter of the same name (appId, appVersion, UDID, globalAppId...); values are URL
 * encoded, and placeholders that neither holds are dropped.
 */
public class UrlGenerator {
	/**
	 * Names of letters, digits and underscores only; other braces are left as they are.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

	private static UrlGenerator sInstance;

	private final JSONObject mDefaultParams = new JSONObject();

	public static synchronized UrlGenerator getInstance() {
		if (sInstance == null) {
			sInstance = new UrlGenerator();
		}
		return sInstance;
	}

	/**
	 * Later values replace earlier ones of the same name.
	 */
	public synchronized void addDefaultParams(JSONObject params) {
		if (params != null) {
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String key = keys.next();
				try {
					// put rejects only values JSON cannot hold, such as NaN; those are skipped.
					mDefaultParams.put(key, params.opt(key));
				} catch (JSONException ignore) {
				}
			}
		}
	}

	/**
	 * With default appId 7 and no page given, "/apps/{appId}/feed?p={page}" gives
	 * "/apps/7/feed?p=".
	 */
	public synchronized String generateUrl(String template, JSONObject params) {
		if (template == null) {
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(template);
		// appendReplacement takes a StringBuffer on older Java versions.
		StringBuffer url = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			// has() is true for a JSON null too, so a null given with the call blanks the
			// placeholder instead of taking the default.
			Object value = params != null && params.has(name) ? params.opt(name) : mDefaultParams.opt(name);
			// Encoded as one URL part: "a b/c" becomes "a%20b%2Fc".
			String replacement = value == null || value == JSONObject.NULL ? "" : Uri.encode(value.toString());
			// Quoted so that any "$" or "\" is taken literally.
			matcher.appendReplacement(url, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(url);
		return url.toString();
	}
}
