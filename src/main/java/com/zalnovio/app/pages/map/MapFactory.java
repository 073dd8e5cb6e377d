/*
 * Chooses how a list of map markers is shown. getMapDisplayInstance reads the map type and
 * web-view key features and forces the web-view map on SDK 26 and below. It then returns either an
 * external viewer that fires a geo: intent for the first marker, or a display that returns a
 * MapsWebViewFragment for the caller to show. ShowMapActivity packs all markers into parallel
 * arrays for an activity intent supplied by a subclass.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.data.IAppData;

import java.util.List;

public abstract class MapFactory 
{
	public static IMapDisplay getMapDisplayInstance(IAppData.Feature mapTypeFeature,IAppData.Feature webViewKeyFeature,Context context)
	{
		IMapDisplay ret=null;
		final int type = mapTypeFeature.getIntValue();
		final String apiKey = webViewKeyFeature.getStringValue();

		mapsV2ManifestCheck(context);
		int effectiveMapType = type;
		// On these SDK levels the feature value is overridden: a type 0 on API 24 becomes 3 and
		// yields ShowWebViewMap.
		if (Build.VERSION.SDK_INT <= 26)
		{
			// use the web view map
			effectiveMapType = 3;
		}
		switch (effectiveMapType)
		{
			// Types 0 and any unlisted value open the external map; types 1 and 3 use the web view
			// with the configured key.
			case 0:
			{
				ret = new ShowIMapExternal();
				break;
			} 
			case 1:
			case 3:
				
				ret = new ShowWebViewMap(apiKey);
				
				break;
				
			default:
				ret = new ShowIMapExternal();
		}
		
		return ret;
	}

	/**
	 * A blank value or the literal placeholder counts as not set, and a missing package also
	 * yields false.
	 */
	private static boolean mapsV2ManifestCheck(Context context)
	{
		boolean exists;
		try 
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String val = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
			if (Utils.Strings.isBlankString(val) || val.equals("GOOGLE_MAPS_V2_API"))
			{
				exists = false;
			}
			else
			{
				Utils.Log.v("jdoe: the maps 2 api key", "is set");
				exists = true;
			}

		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Utils.Log.e(MapFactory.class.getName(), "Exception: PackageManager.NameNotFoundException");
			exists = false;
		}
		return exists;
	}

	public static IMapDisplay getExternalMapDisplay()
	{
		return new ShowIMapExternal();
	}
	
	/**
	 * Returns the started intent, or null when the activity is null or the marker list is null or
	 * empty, in which case nothing starts; request code 77 matches the external viewer.
	 */
	private static abstract class ShowMapActivity implements IMapDisplay
	{
		@Override
		public Object showMap(FragmentActivity activity,String title, List<IMapDisplay.MapMarker> intentExtras)
		{
			Intent mapDisplayIntent = null;
			if(intentExtras != null && activity != null)
			{
				final int length = intentExtras.size();
				
				if(length > 0)
				{
					final double[] latitudesArray = new double[length]; 
					final double[] longitudesArray = new double[length]; 
					final String[] titlesArray = new String[length];
					final String[] addressesArray = new String[length];
					for(int i = 0; i < length; i++)
					{
						IMapDisplay.MapMarker curLocation = intentExtras.get(i);
						latitudesArray[i] = curLocation.getLatitude();
						longitudesArray[i] = curLocation.getLongitude();
						titlesArray[i] = curLocation.getTitle();
						addressesArray[i] = curLocation.getAddress();
					}
					// Subclasses choose the target activity; the extras below are added to
					// whatever intent they return.
					mapDisplayIntent = getMapIntent(activity);
					
					mapDisplayIntent.putExtra(MapDisplayUtils.POINT_KEY_LAT, latitudesArray);
					mapDisplayIntent.putExtra(MapDisplayUtils.POINT_KEY_LON, longitudesArray);
					mapDisplayIntent.putExtra(MapDisplayUtils.POINT_TITLE_KEY, titlesArray);
					mapDisplayIntent.putExtra(MapDisplayUtils.POINT_ADDRESS_KEY, addressesArray);
					
					if(title != null)
					{
						mapDisplayIntent.putExtra(MapDisplayUtils.PAGE_TITLE, title);
					}
					
					activity.startActivityForResult(mapDisplayIntent, 77);
				}
			}
			return mapDisplayIntent;
		}
		protected abstract Intent getMapIntent(FragmentActivity activity);
	}
	
	/**
	 * Uses only the first marker, whatever the list size. With latitude 32.1, longitude 34.8 and
	 * title Shop, the URI is geo:32.1,34.8?q=32.1%2C34.8(Shop), because Uri.encode escapes the
	 * comma but leaves parentheses; a blank title leaves out the query.
	 */
	private static class ShowIMapExternal implements IMapDisplay
	{

		@Override
		public Object showMap(FragmentActivity activity,String title,List<IMapDisplay.MapMarker> intentExtras) 
		{
			final Intent mapDisplayIntent;
			//external map
			if(intentExtras != null && intentExtras.size() > 0)
			{
				IMapDisplay.MapMarker curLocation = intentExtras.get(0);
				String stringUri = "geo:" + curLocation.getLatitude() + "," + curLocation.getLongitude();
				
				StringBuilder sb = new StringBuilder(stringUri);
				String centerTitle = curLocation.getTitle();
				
				if(centerTitle != null && !Utils.Strings.isBlankString(centerTitle))
				{
					//append title, format example: geo:0,0?q=-35.4,15.7(Home)
					String encodedUriParam = Uri.encode((curLocation.getLatitude() + "," + curLocation.getLongitude()) 
							+ "(" + centerTitle + ")");
					sb.append("?q=");
					sb.append(encodedUriParam);
				}
				
				Uri uri = Uri.parse(sb.toString());
				
				Intent exteranlapInteractionIntent = new Intent(Intent.ACTION_VIEW, uri);
				mapDisplayIntent = exteranlapInteractionIntent;

				// Started for a result with request code 77, and the same intent is returned to
				// the caller.
				activity.startActivityForResult(exteranlapInteractionIntent, 77);
			}
			else
			{
				mapDisplayIntent = null;
			}
			return mapDisplayIntent;
		}

	}
	
	private static class ShowWebViewMap implements IMapDisplay
	{
		
		private String mApiKey;
		public ShowWebViewMap(String pApiKey)
		{
			mApiKey = pApiKey;
		}

		@Override
		public Object showMap(FragmentActivity activity,String title,List<IMapDisplay.MapMarker> intentExtras) 
		{
			// Starts nothing: the caller must add the returned fragment itself, and activity and
			// title do not affect it.
			return new MapsWebViewFragment(intentExtras, mApiKey);
		}
	}
}
