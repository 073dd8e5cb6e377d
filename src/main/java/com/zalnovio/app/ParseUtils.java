package com.zalnovio.app;

import org.json.JSONObject;

/**
 * Reads values out of JSON without throwing: a missing object, a missing key or a JSON null all
 * give the fallback, and any other value is given as its string form.
 */
public class ParseUtils {

	public static String getStringValueNotNull(JSONObject json, String key) {
		return getStringValueNotNull(json, key, "");
	}

	public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		// isNull is true for a missing key and for JSON null alike, so optString below only sees a
		// present value, such as 5, which it gives as "5".
		if (json == null || key == null || json.isNull(key)) {
			return defaultValue;
		}
		return json.optString(key, defaultValue);
	}
}
