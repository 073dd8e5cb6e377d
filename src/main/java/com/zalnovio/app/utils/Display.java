package com.zalnovio.app.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.zalnovio.app.DeviceSettings;

/**
 * Screen helpers for activities.
 */
public class Display {

	/**
	 * Handsets are held in portrait; on tablets the system picks the orientation, so they turn
	 * with the device (within the user's rotation lock). Call it before setContentView so the first
	 * layout is made in the right orientation.
	 */
	public static void setActivityOrientation(Activity activity) {
		if (DeviceSettings.isTablet()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			// Handsets stay in portrait whatever the sensor says.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
