/*
 * Turns a nested JSON style description into a map from element keys to color appliers for each
 * state. parse walks the JSON recursively: objects without a "type" field are layers, whose keys
 * are joined with "_" under the root "clr". Each object with a known type is handed to the
 * matching ColorParser once for each state found under its "data". All parsers share a static
 * type-to-parser map and the helpers parseColor and parsePixelSize. Bad colors become 0 and bad
 * sizes become -1, while some missing required fields throw JSONException out of parse.
 */
package com.zalnovio.app.layout;

import android.graphics.Color;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier.BorderColorApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutApplier.GradientBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.IconColorApplier;
import com.zalnovio.app.layout.LayoutApplier.SolidBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.TextColorApplier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutParser {

	/**
	 * Joins nested JSON keys into element keys, for example "clr_button_title".
	 */
	private static final String KEY_DELIMITER = "_";

	private static final String TAG = LayoutParser.class.getName();
	private static final String TYPE = "type";
	private static final String DATA = "data";

	private static final String TYPE_SVG = "svg";
	private static final String TYPE_TEXT = "text";
	private static final String TYPE_ICON = "icon";
	private static final String TYPE_SERVER_ICON = "server_icon";
	private static final String TYPE_BACKGROUND = "background";
	private static final String TYPE_BORDER = "border";
	
	private static final String KEY_COLOR = "color";
	private static final String KEY_SHADOW = "shadow";
	private static final String KEY_BLUR = "blur";
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";
	

	/**
	 * Static and built lazily; svg, icon and server_icon all use IconColorParser, and any type
	 * missing from this map is skipped.
	 */
	private static HashMap<String, ColorParser> mParsersMap;

	private LayoutParser() {
		createParsersMap();
	}

	/**
	 * Builds the map only on the first call; later calls do nothing.
	 */
	private static void createParsersMap() {
		if (mParsersMap == null) {
			mParsersMap = new HashMap<String, ColorParser>();
			mParsersMap.put(TYPE_BACKGROUND, new BackgroundColorParser());
			mParsersMap.put(TYPE_BORDER, new BorderColorParser());
			mParsersMap.put(TYPE_TEXT, new TextColorParser());
			mParsersMap.put(TYPE_ICON, new IconColorParser());
			mParsersMap.put(TYPE_SVG, new IconColorParser());
			mParsersMap.put(TYPE_SERVER_ICON, new IconColorParser());
		}
	}

	/**
	 * Result maps element key to state name to applier;
	 * {"button":{"title":{"type":"text","data":{"default":{"color":"FF0000"}}}}} yields key
	 * "clr_button_title" with a single "default" entry.
	 */
	public static HashMap<String, HashMap<String, ColorApplier>> parse(JSONObject json) throws JSONException {
		// Needed because parse is static and never runs the private constructor.
		createParsersMap();
		HashMap<String, HashMap<String, ColorApplier>> colorMap = new HashMap<String, HashMap<String, ColorApplier>>();
		parseRecursive(colorMap, json, "clr");
		return colorMap;
	}

	private static void parseRecursive(HashMap<String, HashMap<String, ColorApplier>> colorMap, JSONObject json,
			String fullElementKey) throws JSONException {
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String nextElemKey = it.next();
			// Every value in the tree must be a JSON object; any other value makes getJSONObject
			// throw and aborts the whole parse.
			JSONObject nextElem = json.getJSONObject(nextElemKey);
			String key = fullElementKey + KEY_DELIMITER + nextElemKey;
			// An object without "type" is a grouping level: its key is appended and its children
			// are parsed the same way.
			if (!nextElem.has(TYPE)) {// layer
				parseRecursive(colorMap, nextElem, key);
			} else {
				String type = nextElem.optString(TYPE);
				HashMap<String, ColorApplier> stateMap = null;
				// Unknown types, and elements without a "data" object, produce no entry in the
				// result.
				ColorParser p = mParsersMap.get(type);
				if (p != null) {
					JSONObject stateList = nextElem.optJSONObject(DATA);
					if (stateList != null) {
						stateMap = new HashMap<String, ColorApplier>();
						parseState("default", p, stateList, stateMap);
						parseState("clicked", p, stateList, stateMap);
						parseState("selected", p, stateList, stateMap);
						parseState("disabled", p, stateList, stateMap);
						parseState("mandatory", p, stateList, stateMap);
						parseState("watermark", p, stateList, stateMap);
						// "checked" has no key of its own: it reuses the "selected" data, parsed a
						// second time with the checked state attribute.
						JSONObject checkedData = stateList.optJSONObject("selected");
						if (checkedData != null) {
							stateMap.put("checked", p.parse(checkedData, convertToStateInt("checked")));
						}
					}
				}
				if (stateMap != null) {
					colorMap.put(key, stateMap);
				}
			}
		}
	}

	private interface ColorParser {
		public ColorApplier parse(JSONObject json, int state) throws JSONException;
	}

	private static void parseState(String state, ColorParser p, JSONObject stateList,
			HashMap<String, ColorApplier> stateMap) throws JSONException {
		// Absent states are skipped; whatever the parser returns, null included, is stored under
		// the state name.
		JSONObject stateData = stateList.optJSONObject(state);
		if (stateData != null) {
			stateMap.put(state, p.parse(stateData, convertToStateInt(state)));
		}
	}

	/**
	 * "disabled" and any unknown name both give state_empty, while "mandatory" and "watermark" use
	 * the app's own attributes.
	 */
	private static int convertToStateInt(String state) {
		if (state.equals("default")) {
			return android.R.attr.state_enabled;
		} else if (state.equals("clicked")) {
			return android.R.attr.state_pressed;
		} else if (state.equals("selected")) {
			return android.R.attr.state_selected;
		} else if (state.equals("checked")) {
			return android.R.attr.state_checked;
		} else if (state.equals("disabled")) {
			return android.R.attr.state_empty;
		}else if (state.equals("mandatory")) {
			return R.attr.state_mandatory;
		}else if (state.equals("watermark")) {
			return R.attr.state_watermark;
		}
		return android.R.attr.state_empty;
	}

	/**
	 * Blank input gives 0; a missing '#' is added, so "FF0000" is parsed as "#FF0000"; a string
	 * that Color.parseColor rejects is logged and also gives 0.
	 */
	private static int parseColor(String clr) {
		int parsedColor = 0;
		if (!Utils.Strings.isBlankString(clr)) {
			if (!clr.startsWith("#")) {
				clr = "#" + clr;
			}

			try {
				parsedColor = Color.parseColor(clr);
			} catch (Exception e) {
				Utils.Log.e(TAG, "", e);
			}
		}
		return parsedColor;
	}

	private static class IconColorParser implements ColorParser {

		@Override
		public ColorApplier parse(JSONObject json, int state) throws JSONException {
			// An empty or absent "color" gives null instead of an applier.
			ColorApplier colorApplier = null;
			String clr = json.optString(KEY_COLOR);
			if (!"".equals(clr)) {
				colorApplier = new IconColorApplier(parseColor(clr), state);
			}
			return colorApplier;
		}

	}

	private static class TextColorParser implements ColorParser {
		@Override
		public ColorApplier parse(JSONObject json, int state) throws JSONException {
			ColorApplier colorApplier = null;
			if (json != null) {
				int color = parseColor(json.optString(KEY_COLOR));
				// Each shadow value stays -1, meaning unset, when there is no "shadow" object;
				// with one, missing or bad sizes come back from parsePixelSize as 0 or -1.
				float blur = -1;
				int shadowColor = -1;
				float shadowX = -1;
				float shadowY = -1;

				JSONObject shadowJson = json.optJSONObject(KEY_SHADOW);
				if (shadowJson != null) {
					shadowColor = parseColor(shadowJson.optString(KEY_COLOR));
					shadowX = parsePixelSize(shadowJson.optString(KEY_X));
					shadowY = parsePixelSize(shadowJson.optString(KEY_Y));
					blur = parsePixelSize(shadowJson.optString(KEY_BLUR));
				}

				colorApplier = new TextColorApplier(color, blur, shadowColor, shadowX, shadowY, state);
			}

			return colorApplier;
		}
	}

	static class BorderColorParser implements ColorParser {

		private static final String KEY_WIDTH = "width";
		private final String[] KEY_BORDRES = { "top", "bottom", "right", "left"};

		@Override
		public ColorApplier parse(JSONObject json, int state) throws JSONException {
			// Sides are read in the order top, bottom, right, left; an absent or null side keeps
			// color 0 and width -1.
			int[] colors = { 0, 0, 0, 0};
			float[] widths = { -1, -1, -1, -1 };
			if (json == null) {
				return null;
			}
			JSONObject borderJson;
			// search in the four possible keys
			for(int i=0; i<4; i++){
				if (!json.isNull(KEY_BORDRES[i])) {
					borderJson = json.getJSONObject(KEY_BORDRES[i]);
					// A present side must have both "color" and "width", or getString throws
					// JSONException.
					colors[i] = parseColor(borderJson.getString(KEY_COLOR));
					widths[i] = parsePixelSize(borderJson.getString(KEY_WIDTH));
					if(widths[i] == 1.0f){ // a width of exactly 1 is widened to 2
						widths[i] = widths[i] +1.0f;
					}
				}
			}
			
			return new BorderColorApplier(colors, widths, state);
		}

	}

	private static class BackgroundColorParser implements ColorParser {

		private static final String BG_TYPE_GRADIENT = "gradient";
		private static final String BG_TYPE_SOLID = "solid";
		private static final String KEY_HORIZONTAL = "horizontal";
		private static final String KEY_DIAGONAL = "diagonal";
		private static final String KEY_DIAGONAL2 = "diagonal2";
		private static final String KEY_RADIAL = "radial";
		private static final String KEY_ORIENTATION = "orientation";
		private static final String KEY_LOCATION = "location";

		@Override
		public ColorApplier parse(JSONObject json, int state) throws JSONException {
			// The "type" field chooses solid or gradient; any other value gives null.
			String type = json.optString(TYPE);
			ColorApplier colorApplier = null;
			if (BG_TYPE_SOLID.equals(type)) {
				colorApplier = parseSolidMetaData(json, state);
			} else if (BG_TYPE_GRADIENT.equals(type)) {
				colorApplier = parseGradientMetaData(json, state);
			}

			return colorApplier;
		}

		private ColorApplier parseSolidMetaData(JSONObject json, int state) throws JSONException {
			ColorApplier colorApplier = null;
			// An empty "color" gives null; with a "shadow" object the applier also carries shadow
			// color, blur and offsets, and otherwise only the fill color.
			String clr = json.optString(KEY_COLOR);
			if (!"".equals(clr)) {
				JSONObject shadowJson = json.optJSONObject(KEY_SHADOW);
				if (shadowJson != null) {
					int shadowColor = parseColor(shadowJson.optString(KEY_COLOR));
					float shadowX = parsePixelSize(shadowJson.optString(KEY_X));
					float shadowY = parsePixelSize(shadowJson.optString(KEY_Y));
					float blur = parsePixelSize(shadowJson.optString(KEY_BLUR));
					colorApplier = new SolidBgColorApplier(parseColor(clr), state, shadowColor, blur, shadowX, shadowY);
				}

				if (colorApplier == null) {
					colorApplier = new SolidBgColorApplier(parseColor(clr), state);
				}
			}
			return colorApplier;
		}

		private ColorApplier parseGradientMetaData(JSONObject json, int state) throws JSONException {
			GradientBgColorApplier colorApplier = null;
			// "orientation" and the "color" array are required, and each entry needs "color" and
			// "location", or JSONException is thrown; colorsArray[i] pairs with colorStopArray[i]
			// in array order.
			String orientation = json.getString(KEY_ORIENTATION);
			JSONArray colors = json.getJSONArray(KEY_COLOR);
			int lenght = colors.length();
			int[] colorsArray = new int[lenght];
			float[] colorStopArray = new float[lenght];
			for (int i = 0; i < lenght; i++) {
				JSONObject color = colors.getJSONObject(i);
				colorsArray[i] = parseColor(color.getString(KEY_COLOR));
				colorStopArray[i] = (float) color.getDouble(KEY_LOCATION);
			}
			// Orientation names map to codes: horizontal 1, diagonal 2, diagonal2 3, radial 4; any
			// other name keeps 0.
			int orientationIntValue = 0;
			if (KEY_HORIZONTAL.equals(orientation)) {
				orientationIntValue = 1;
			} else if (KEY_DIAGONAL.equals(orientation)) {
				orientationIntValue = 2;
			} else if (KEY_DIAGONAL2.equals(orientation)) {
				orientationIntValue = 3;
			} else if (KEY_RADIAL.equals(orientation)) {
				orientationIntValue = 4;
			}
			colorApplier = new GradientBgColorApplier(colorsArray, colorStopArray, orientationIntValue, state);
			return colorApplier;
		}
	}

	/**
	 * Blank gives 0 and "12px" gives 12 unchanged. "8dp" and bare numbers such as "1.5" are
	 * converted from dp to px by Utils.UI.convertDpToPx. Anything unparsable gives -1, including
	 * "1.5px", because the px and dp forms require integers.
	 */
	public static float parsePixelSize(String size) {
		float res = 0;
		int len;
		try {
			if (Utils.Strings.isBlankString(size)) {
				res = 0;
			} else if (size.endsWith("px")) {
				len = size.length();
				res = Integer.valueOf(size.substring(0, len - 2));
			} else if (size.endsWith("dp")) {
				len = size.length();
				res = Utils.UI.convertDpToPx(Integer.valueOf(size.substring(0, len - 2)));
			} else {

				res = Utils.UI.convertDpToPx(Float.valueOf(size));
			}
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}
}
