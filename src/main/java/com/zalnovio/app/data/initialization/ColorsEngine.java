package com.zalnovio.app.data.initialization;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the colour theme's colours into the style template. The theme names its colours
 * ({"main": "#3366CC", ...}); in the template a colour is either a literal, "$name" for a theme
 * colour, or a derived colour: {"ref": "main"} alone, or with "hsla": [h, s, l, a] factors
 * (ColorHelper.hsla), "t_hsla": {"l": lightness, "light": [...], "dark": [...]}
 * (ColorHelper.t_hsla) or "process": [rules] (ColorHelper.process_hsla). A name the theme does
 * not hold fails the whole template.
 */
public class ColorsEngine {
	private static final String THEME_PREFIX = "$";
	private static final String KEY_REF = "ref";
	private static final String KEY_HSLA = "hsla";
	private static final String KEY_T_HSLA = "t_hsla";
	private static final String KEY_PROCESS = "process";

	/**
	 * Builds a new object and leaves the template as it is. Keys keep their names and only values
	 * are replaced. Any JSONException, such as a missing theme colour or a malformed spec, fails
	 * the whole result.
	 */
	public static JSONObject replaceTemplateWithColors(JSONObject template, JSONObject colorTheme) throws JSONException {
		JSONObject result = new JSONObject();
		for (Iterator<String> keys = template.keys(); keys.hasNext();) {
			String key = keys.next();
			result.put(key, replace(template.get(key), colorTheme));
		}
		return result;
	}

	private static Object replace(Object value, JSONObject colorTheme) throws JSONException {
		// Only strings that start with "$" are theme references: "$main" becomes the theme's
		// "main" value. Other strings, numbers and booleans fall through and are kept unchanged.
		if (value instanceof String && ((String) value).startsWith(THEME_PREFIX)) {
			return colorTheme.getString(((String) value).substring(THEME_PREFIX.length()));
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			// An object with "ref" is a single derived colour. Any other object is a nested
			// template and is replaced key by key.
			return object.has(KEY_REF) ? deriveColor(object, colorTheme) : replaceTemplateWithColors(object, colorTheme);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			JSONArray result = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				result.put(replace(array.get(i), colorTheme));
			}
			return result;
		}
		return value;
	}

	private static String deriveColor(JSONObject spec, JSONObject colorTheme) throws JSONException {
		// The ref is a bare theme name such as "main", not a "$" reference.
		String base = colorTheme.getString(spec.getString(KEY_REF));
		// Only the first of hsla, t_hsla and process that is present is applied, checked in that
		// order. Any later ones are ignored.
		if (spec.has(KEY_HSLA)) {
			// The array must yield at least four factors, or indexing fails.
			double[] factors = ColorHelper.returnDoubleParams(spec.getJSONArray(KEY_HSLA));
			return ColorHelper.hsla(base, factors[0], factors[1], factors[2], factors[3]);
		}
		if (spec.has(KEY_T_HSLA)) {
			JSONObject tHsla = spec.getJSONObject(KEY_T_HSLA);
			return ColorHelper.t_hsla(base, tHsla.getDouble("l"), tHsla.getJSONArray("light"), tHsla.getJSONArray("dark"));
		}
		if (spec.has(KEY_PROCESS)) {
			return ColorHelper.process_hsla(base, spec.getJSONArray(KEY_PROCESS));
		}
		return base;
	}
}
