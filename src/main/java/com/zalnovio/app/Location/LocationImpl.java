/*
 * Finds the device's position from last known fixes without requesting fresh ones, and resolves it
 * to a street address in the background. refreshCurrentAddress reads the newest fix, asks the
 * Geocoder on a new thread and stores the first result in mCurrentAddress, which getCurrentAddress
 * returns; it stays null until one lookup succeeds. Distances are measured from the newest fix on
 * each call. The constructor is private, so instances come through Injector's reflective
 * construction with the Context.
 */
package com.zalnovio.app.Location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.zalnovio.app.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * ILocation over Android's LocationManager (the newest last known fix of any provider) and
 * Geocoder.
 */
public class LocationImpl implements ILocation {
	private static final String TAG = "LocationImpl";

	private final Context mContext;
	/**
	 * Written by the lookup thread and read by callers on other threads, hence volatile; each
	 * successful lookup replaces the whole wrapper.
	 */
	private volatile IAddressWrapper mCurrentAddress;

	private LocationImpl(Context context) {
		mContext = context;
	}

	@Override
	public Location getCurrentLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		if (manager != null) {
			for (String provider : manager.getProviders(true)) {
				try {
					Location location = manager.getLastKnownLocation(provider);
					// Keeps the fix with the largest timestamp; on a tie the provider listed first
					// wins.
					if (location != null && (newest == null || location.getTime() > newest.getTime())) {
						newest = location;
					}
				} catch (SecurityException e) {
					Utils.Log.i(TAG, "No location permission for " + provider);
				}
			}
		}
		return newest;
	}

	@Override
	public IAddressWrapper getCurrentAddress() {
		return mCurrentAddress;
	}

	@Override
	public void refreshCurrentAddress() {
		final Location location = getCurrentLocation();
		// With no fix or no geocoder there is nothing to look up, and the previous address, if
		// any, is kept.
		if (location == null || !Geocoder.isPresent()) {
			return;
		}
		// Geocoder.getFromLocation blocks on the network, so it runs off the calling thread; the
		// address shows up in getCurrentAddress only once it finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						mCurrentAddress = new AddressWrapper(addresses.get(0), location);
					}
				} catch (IOException e) {
					Utils.Log.e(TAG, "Failed to resolve the address", e);
				}
			}
		}).start();
	}

	@Override
	public Float getDistanceFromMyLocation(double longitude, double latitude) {
		return distance(getCurrentLocation(), latitude, longitude);
	}

	private static Float distance(Location from, double latitude, double longitude) {
		if (from == null) {
			return null;
		}
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, results);
		return results[0];
	}

	private static class AddressWrapper implements IAddressWrapper {
		private final Address mAddress;
		private final Location mLocation;

		private AddressWrapper(Address address, Location location) {
			mAddress = address;
			mLocation = location;
		}

		@Override
		public String getAddress() {
			return mAddress.getMaxAddressLineIndex() >= 0 ? mAddress.getAddressLine(0) : null;
		}

		@Override
		public String getCity() {
			return mAddress.getLocality();
		}

		@Override
		public String getState() {
			return mAddress.getAdminArea();
		}

		@Override
		public String getZipCode() {
			return mAddress.getPostalCode();
		}

		@Override
		public String getCountryCode() {
			return mAddress.getCountryCode();
		}

		@Override
		public Location getLastLocation() {
			return mLocation;
		}

		@Override
		public Float getDistanceFromMyLocation(double latitude, double longitude) {
			return distance(mLocation, latitude, longitude);
		}
	}
}
