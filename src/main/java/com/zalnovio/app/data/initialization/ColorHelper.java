/*
 * Converts colour strings of the form RRGGBB or AARRGGBB, with an optional leading '#', into HSL,
 * adjusts them, and returns them as "#AARRGGBB". Every public entry point follows the same path:
 * hexToRgba parses 0–255 channels, rgbToHsl normalises them to 0–1, the h/s/l/a values are
 * changed, then hslToRgb and rgbaToHex rebuild the string. hsla scales by fixed multipliers,
 * t_hsla picks one of two multiplier sets by lightness, and process_hsla applies the first
 * matching JSON rule.
 */
package com.zalnovio.app.data.initialization;

import com.zalnovio.app.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorHelper{
	private static final String HEX_STRING = "0123456789ABCDEF";
	
	private final static int HEX_LIMIT = 255;
	
	/**
	 * Multiplied h, s and l are capped at 1 but not floored. The original 0–255 alpha is kept
	 * unless a_mul is positive; for example "#80FF0000" with a_mul 0.5 gives alpha 64, written as
	 * "40".
	 */
	public static String hsla(String hex, double h_mul, double s_mul, double l_mul, double a_mul) {
		Rgba rgba = hexToRgba(hex);
		Hsla hsla = rgbToHsl(rgba);
		hsla.h = Math.min(1, hsla.h * h_mul);
		hsla.s = Math.min(1, hsla.s * s_mul);
		hsla.l = Math.min(1, hsla.l * l_mul);
		Rgba newRgba = hslToRgb(hsla);
		newRgba.a = rgba.a;
		if(a_mul > 0){
			newRgba.a = Math.min(HEX_LIMIT, newRgba.a * a_mul); 
		}
		return rgbaToHex(newRgba);
	}
	
	/**
	 * Always returns four slots. Missing or unreadable entries stay 0.0, and an unreadable entry
	 * is only logged. The array holds four slots, so the input is expected to have at most four
	 * entries.
	 */
	public static double[] returnDoubleParams(JSONArray jsonArray){
		double arr[] = new double[4];
		for(int i = 0; i < jsonArray.length(); i++){
			try {
				arr[i] = jsonArray.getDouble(i);
			} catch (JSONException e) {
				try{
					arr[i] = jsonArray.getInt(i);
				}catch(JSONException e1){
					Utils.Log.e("ColorHelper class", "Error in returnDoubleParams function");
				}
			}
		}
		
		return arr;
	}

	public static String t_hsla(String hex, double l, JSONArray paramsLight, JSONArray paramsDark) {
		Rgba rgba = hexToRgba(hex);
		Hsla hsla = rgbToHsl(rgba);
		// Colours with lightness at or above the threshold use paramsDark; darker ones use
		// paramsLight.
		if (hsla.l >= l) {
			double arr[] = returnDoubleParams(paramsDark);
			return hsla(hex, arr[0], arr[1], arr[2], arr[3]);
		}

		double arr[] = returnDoubleParams(paramsLight);
		return hsla(hex, arr[0], arr[1], arr[2], arr[3]);
	}

	public static String process_hsla(String hex, JSONArray params) {
		Rgba rgba = hexToRgba(hex);
		Hsla hsla = rgbToHsl(rgba);
		// A rule applies when it has no "if" key or when the current lightness is below its "if"
		// value. Only the first rule that applies is used, because of the break. An "if" of
		// exactly -1 is read as absent and so never matches.
		for (int i = 0; i < params.length(); i++) {
			JSONObject obj = params.optJSONObject(i);
			boolean ifObj = obj.has("if");
			Double ifCondition = obj.optDouble("if", -1);
			if (ifCondition != -1 && hsla.l < ifCondition || !ifObj) {
				JSONObject h_obj = obj.optJSONObject("h");
				if (h_obj != null) {
					hsla.h = calc(hsla.h, h_obj);
				}
				JSONObject s_obj = obj.optJSONObject("s");
				if (s_obj != null) {
					hsla.s = calc(hsla.s, s_obj);
				}
				JSONObject l_obj = obj.optJSONObject("l");
				if (l_obj != null) {
					hsla.l = calc(hsla.l, l_obj);
				}
				JSONObject a_obj = obj.optJSONObject("a");
				if (a_obj != null) {
					hsla.a = calc(hsla.a, a_obj);
				}
				break;
			}
		}

		Rgba proc = hslToRgb(hsla);
		return rgbaToHex(proc);

	}

	/**
	 * Multiplies first, then adds, and clamps the result to [0,1]. For example, 0.4 with mul 2 and
	 * add -0.1 gives 0.7. With neither key present, the value is returned clamped.
	 */
	private static double calc(double _default, JSONObject obj) {
		Double add = obj.has("add") ? obj.optDouble("add") : null;
		Double mul = obj.has("mul") ? obj.optDouble("mul") : null;
		double result = _default;
		if (mul != null && add != null) {
			result *= mul;
			result += add;
		} else if (mul != null) {
			result *= mul;
		} else if (add != null) {
			result += add;
		}
		if (result > 1) {
			return 1;
		}
		if (result < 0) {
			return 0;
		}
		return result;
	}

	/**
	 * All fields are fractions from 0 to 1; h is a fraction of a full turn.
	 */
	private static class Hsla {
		public double h;
		public double s;
		public double l;
		public double a = -1;

		private Hsla(double h, double s, double l, double a) {
			this.h = h;
			this.s = s;
			this.l = l;
			this.a = a;
		}
	}
	
	/**
	 * Channels are 0–255 held as doubles; note that the constructor takes alpha first.
	 */
	private static class Rgba {
		public double a;
		public double r;
		public double g;
		public double b;
		private Rgba(double a, double r, double g, double b) {
			this.a = a;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}
	
	public static Rgba hexToRgba(String hex) {
		if(hex.charAt(0) == '#') {
			hex = hex.substring(1);	
		}
		Rgba rgba = new Rgba(255, 0, 0, 0);
		int offset = 0;

		// Any hex longer than six digits is read as having a leading alpha pair. For example,
		// "80112233" gives a=128 and r=0x11. Without an alpha pair, alpha defaults to 255.
		if (hex.length() > 6) {
			offset = 2;
			rgba.a = Integer.parseInt(hex.substring(0, offset), 16);
		}
		
		rgba.r = Integer.parseInt(hex.substring(offset, 2 + offset), 16);		
		rgba.g = Integer.parseInt(hex.substring(2 + offset, 4 + offset), 16);
		rgba.b = Integer.parseInt(hex.substring(4 + offset, 6 + offset), 16);
		
		return rgba;
	}
	
	public static String rgbaToHex(Rgba rgba) {
		String hex;
		// An alpha of 0 is written as FF, so fully transparent input comes out opaque.
		if(rgba.a == 0)
			hex = "#" + toHex(HEX_LIMIT);
		else
			hex = "#" + toHex(rgba.a);
		
		hex += toHex(rgba.r);
		hex += toHex(rgba.g);
		hex += toHex(rgba.b);
		return hex;
	}
	
	private static String toHex(double n) {
		if((Double.valueOf(n)).isNaN())
			return "00";
		
		// Values are clamped and truncated; for example, 200.7 becomes 200, giving n1=8 and n2=12,
		// which is "C8".
		n = Math.max(0, Math.min(n, HEX_LIMIT));
		int n1 = (int) n % 16;
		int n2 = ((int) n - n1) / 16;
		return String.valueOf(HEX_STRING.charAt(n2)) + 
				String.valueOf(HEX_STRING.charAt(n1));
	}
	
	public static Hsla rgbToHsl(Rgba rgba) {
		double hue = 0, saturation = 0, lightness = 0;
		double r = rgba.r / 255.0;
		double g = rgba.g / 255.0;
		double b = rgba.b / 255.0;
		double a = rgba.a / 255.0;
		
		double max = Math.max(Math.max(r, g), b);
		double min = Math.min(Math.min(r, g), b);
		lightness = (max + min) / 2.0;
	
		if (max == min) {
			saturation = hue = 0; // achromatic
		} else {
			double d = max - min;
			saturation = lightness > 0.5 ? d / (2.0 - max - min) : d / (max + min);
			if (max == r) { 
				double rg = (g - b) / d;
				// When red is largest and g<b, the sector value is negative; adding 6 wraps it
				// into 0–6 before it is divided by 6.
				if (g < b) 
					rg += 6.0;
				hue = rg; 
			}
			else if (max == g) {
				hue = (b - r) / d + 2.0; 
			}
			else if (max == b) {
				hue = (r - g) / d + 4.0; 
			}
			else {
				hue = lightness;
			}
			hue /= 6;
		}
		
		return new Hsla(hue, saturation, lightness, a);
	}
	
	public static Rgba hslToRgb(Hsla hsla) {
		double r, g, b;
		double h = hsla.h;
		double s = hsla.s;
		double l = hsla.l;
		
		if (s == 0) {
			r = g = b = l;
		} else {
			double q = l < 0.5 ? l * (1.0 + s) : l + s - l * s;
			double p = 2 * l - q;
			r = hue2rgb(p, q, h + 1f/3);
			g = hue2rgb(p, q, h);
			b = hue2rgb(p, q, h - 1f/3);
		}
		
		r *= 255.0;
		g *= 255.0;
		b *= 255.0;
		// Alpha is turned back from 0–1 to 0–255.
		return new Rgba(hsla.a * 255, r, g, b);
	}
	
	public static double hue2rgb(double p, double q, double t) {
		// t is shifted by one turn at most once, which is enough because callers offset h by only
		// ±1/3.
		if (t < 0) {
			t += 1.0; 
		}
		
		if (t > 1) {
			t -= 1.0;
		}
		
		if (t < 1f/6) {
			return p + (q - p) * 6 * t; 
		} else if (t < 1.0/2) {
			return q;
		} else if (t < 2f/3) {
			return p + (q - p) * (2f/3 - t) * 6;
		} else {
			return p;
		}
	}
}
