package com.zalnovio.app.data;

/**
 * A point on the map.
 */
public interface IGeoLocation {
	/**
	 * Latitude and longitude are read together as one point.
	 */
	public double getLatitude();
	public double getLongitude();
}
