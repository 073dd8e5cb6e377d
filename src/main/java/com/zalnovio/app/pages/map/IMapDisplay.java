package com.zalnovio.app.pages.map;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Shows points on a map: either starts an activity and returns its Intent, or returns a Fragment
 * for the caller to show; null when nothing is shown.
 */
public interface IMapDisplay {

	/**
	 * The result is an Intent, a Fragment or null; callers tell the cases apart by its type.
	 */
	public Object showMap(FragmentActivity activity, String title, List<MapMarker> markers);

	/**
	 * One point to show: its coordinates, title and address, all fixed at construction.
	 */
	public static class MapMarker {
		private final double mLatitude;
		private final double mLongitude;
		private final String mTitle;
		private final String mAddress;

		public MapMarker(double latitude, double longitude, String title, String address) {
			mLatitude = latitude;
			mLongitude = longitude;
			mTitle = title;
			mAddress = address;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAddress() {
			return mAddress;
		}
	}
}
