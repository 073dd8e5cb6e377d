/*
 * Keeps a JSON dictionary of translated strings, loads it from a cached file or a bundled raw
 * resource, merges later data into it, and writes it back to the cache on a background task. Keys
 * wrapped as {$key} are looked up first in per-call params and then in the dictionary, and {name}
 * placeholders in the result are filled from a substitution map. The dictionary's _decimalSymbol
 * and _digitGroupingSymbol entries supply the separators for the number formatters, so
 * setLocalizationData must run before formatting, either directly or through readTranslation.
 */
package com.zalnovio.app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager implements ILocalization {
	private final static String TAG = "LocalizationManager";
	
	private final static String KEY_ITEMS = "items";
	private final static String DECIMAL_SYMBOL = "_decimalSymbol";
	private final static String DIGIT_GROUP_SYMBOL = "_digitGroupingSymbol";
	
	private final static String CACHED_FILE_DICTIONARY = "_translation.txt";
	
	/**
	 * Shared by lookup, merging and saving; null until the first setLocalizationData call that
	 * carries data.
	 */
	private JSONObject mStringsDictionary;
	
	private DecimalFormatSymbols mDecimalFormatSymbols;
	
	private LocalizationManager() {
	}
	
	@Override
	public void setLocalizationData(JSONObject localizationData) throws JSONException {
		// The items object of the first data becomes the dictionary itself. Later data is merged
		// into it key by key, so the later entries win. A missing items key throws JSONException.
		if (localizationData != null) {
			if (mStringsDictionary == null) {
				mStringsDictionary =  localizationData.getJSONObject(KEY_ITEMS);
			} else {
				overrideTranslation(localizationData.getJSONObject(KEY_ITEMS));
			}
		}
		
		if (mStringsDictionary != null) {
			// Rebuilt on every call, even with null input, so the separators follow the latest
			// dictionary. Only the first character of each entry is used, and a missing entry
			// throws JSONException.
			mDecimalFormatSymbols = new DecimalFormatSymbols();
			mDecimalFormatSymbols.setDecimalSeparator(mStringsDictionary.getString(DECIMAL_SYMBOL).charAt(0));
			mDecimalFormatSymbols.setGroupingSeparator(mStringsDictionary.getString(DIGIT_GROUP_SYMBOL).charAt(0));
		}
	}
	@Override
	public void overrideTranslation(JSONObject stringLocalizationDictionary) {
		if (stringLocalizationDictionary != null) {
			
			Iterator<String> keys = stringLocalizationDictionary.keys();
			String key = null;
			if (keys != null) {
				while(keys.hasNext()) {
					try {
						key = keys.next();
						mStringsDictionary.putOpt(key, stringLocalizationDictionary.opt(key));
						
					} catch (JSONException e) {
						// skip values that cannot be stored, continue.
					}
				}
			}
		}
	}
	
	@Override
	public String getTranslatedString(String key, JSONObject params, Map<String, String> substitutions) {
		String translated_string = "";
		try {
			boolean valid = false;
			if (key != null) {
				// Only keys of the form {$name} are valid, so "{$title}" becomes "title". Any
				// other key is logged as a warning and looked up unchanged.
				if (key.startsWith("{$") && key.endsWith("}")) {
					key = key.substring(2, key.length() - 1);
					valid = true;
				}
				else {
					Utils.Log.w(TAG, " - Invalid key. please wrap with the needed format: " + key);
				}
			}
			
			String valueFromParams = null;
		
			// A value in params takes precedence over the dictionary, even when the dictionary has
			// the same key.
			if (params != null && params.has(key)) {
				valueFromParams = params.optString(key);				
			}
			if (valueFromParams == null) {
				if (mStringsDictionary.has(key)) {
					translated_string = mStringsDictionary.optString(key);					
				}
				else {
					// a wrapped key without translation yields an empty string, a plain key is returned as is
					if (valid)
						translated_string = "";
					else
						translated_string = key;
				}
			}
			else {
				translated_string = valueFromParams;
			}
			
			if (translated_string != null) {
				
				// Each {name} placeholder is replaced through replaceAll, so regex characters in a
				// map key and $ or \ in a value are interpreted, not copied. Example: "Hi {user}"
				// with user=Ann gives "Hi Ann".
				if (substitutions != null) {
					Set<String> substitutions_keys = substitutions.keySet();
					for (String iterator_key : substitutions_keys) {					
						translated_string = translated_string.replaceAll("\\{" + iterator_key + "\\}", substitutions.get(iterator_key));					
					}
				}
			}
		} catch(Exception e) {
			// Any failure, including a lookup before the dictionary is loaded, yields an empty
			// string rather than an exception.
			translated_string = "";
			Utils.Log.e(TAG, "exception in getTranslatedString", e);
		}
		
		return translated_string;
	}
	
	@Override
	public String formatNumber(float number) {
		// Groups digits by three and keeps up to three fraction digits, using the dictionary's
		// separators: 1234.5 with "." and "," gives "1,234.5".
		DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
		String result = decimalFormat.format(number);
		
		return result;
	}
	
	@Override
	public String formatNumber(int number) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
		String result = decimalFormat.format(number);
		
		return result;
	}
	
	@Override
	public String formatNumber(float number, String format) {
		 DecimalFormat decimalFormat = new DecimalFormat(format, mDecimalFormatSymbols);
		 String result = decimalFormat.format(number);
		 
		 return result;
	}
	
	@Override
	public String formatAsUnits(int number) {
		DecimalFormat decimalFormat = new DecimalFormat("###.#");
		decimalFormat.setRoundingMode(RoundingMode.DOWN);
		double value = number;
		int unitsCount = 0;		
		while (value >= 1000) {
			value /= 1000;
			unitsCount++;
		}
		
		return (decimalFormat.format(value) + getUnit(unitsCount));
	}
	
	/**
	 * Maps the division count to a suffix; a count of zero or any unlisted count gives no suffix.
	 */
	private String getUnit(int count) {
		String unit = "";
		switch (count) {
			case 1:
				unit = "k";
				break;
			case 2:
				unit = "m";
				break;
			case 3:
				unit = "b";
				break;
			case 4:
				unit = "t";
				break;
			default:
				break;
		}
		
		return unit;
	}
	
	@Override
	public void saveTranslation(Context context) {
		new SaveTranslation(context).execute(mStringsDictionary);
	}
	
	@Override
	public void readTranslation(Context context) {
		File cacheFile = new File(context.getCacheDir(), CACHED_FILE_DICTIONARY);
		BufferedReader reader = null;
		
		try {
			if (cacheFile.exists()) {
				FileReader fileReader = new FileReader(cacheFile);
				reader = new BufferedReader(fileReader);
			} else {			
				InputStream inputStream = context.getResources().openRawResource(R.raw.translation_en);
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(inputStreamReader);
			}
			
			StringBuilder builder = new StringBuilder();
			String s = reader.readLine();
			
			while(s != null) {
				builder.append(s);
				s = reader.readLine();
			}
			reader.close();
			
			JSONObject translationInJson = new JSONObject(builder.toString());
			setLocalizationData(translationInJson);
		} catch (FileNotFoundException e) {
			Utils.Log.e(TAG, "readTranslation: ", e);
		} catch (IOException e) {
			Utils.Log.e(TAG, "readTranslation: ", e);
		} catch (JSONException e) {
			Utils.Log.e(TAG, "readTranslation: ", e);
		}
	}
	
	/**
	 * Writes the dictionary object it is given, wrapped under the items key, to the cache file
	 * that readTranslation checks first, so a saved copy reads back through setLocalizationData.
	 */
	private class SaveTranslation  extends AsyncTask<JSONObject, Void, Void> {
		
		Context mContext = null;
		
		public SaveTranslation(Context context) {
			mContext = context;			
		}
		@Override
		protected Void doInBackground(JSONObject... params) {
			
			
			JSONObject stringDictionary = params[0];
			Void noResult = null;
			if (mContext != null && stringDictionary != null) {
				File cacheFile = new File(mContext.getCacheDir(), CACHED_FILE_DICTIONARY);
				try {
					if (cacheFile.exists() || cacheFile.createNewFile() ) {
						JSONObject translation = new JSONObject();
						translation.put(KEY_ITEMS, stringDictionary);
						String translationStr = translation.toString();
						
						// FileWriter replaces any earlier content of the file.
						FileWriter writer = new FileWriter(cacheFile);
						BufferedWriter bufferedWriter = new BufferedWriter(writer);
						bufferedWriter.write(translationStr);
						bufferedWriter.flush();
						bufferedWriter.close();
						
					} else {
						Utils.Log.i(TAG, "File not created");
						return noResult;
					}
				
				} catch (IOException e) {
					Utils.Log.e(TAG, "saveTranslation: ", e);
				} catch (JSONException e) {
					Utils.Log.e(TAG, "saveTranslation: ", e);
				}
			}
			mContext = null;
			return noResult;
		}
		
	
	}
}
