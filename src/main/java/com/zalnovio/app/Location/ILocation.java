package com.zalnovio.app.Location;

import android.location.Location;

/**
 * The device's position and the address it resolves to.
 */
public interface ILocation {

	/**
	 * This wrapper's distance method takes latitude first; ILocation's own distance method takes
	 * longitude first.
	 */
	public interface IAddressWrapper {
		public String getAddress();
		public String getCity();
		public String getState();
		public String getZipCode();
		public String getCountryCode();
		/**
		 * The position this address was resolved from; distances are measured from it.
		 */
		public Location getLastLocation();
		/**
		 * Meters from the address's position to the point, null when no position is known.
		 */
		public Float getDistanceFromMyLocation(double latitude, double longitude);
	}

	/**
	 * The last known position, null when none is known.
	 */
	public Location getCurrentLocation();

	/**
	 * The address last resolved by refreshCurrentAddress, null until one is.
	 */
	public IAddressWrapper getCurrentAddress();

	/**
	 * Resolves the current position to an address in the background.
	 */
	public void refreshCurrentAddress();

	/**
	 * Meters from the current position to the point, null when no position is known.
	 */
	public Float getDistanceFromMyLocation(double longitude, double latitude);
}
