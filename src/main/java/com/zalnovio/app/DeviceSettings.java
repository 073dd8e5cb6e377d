package com.zalnovio.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * What kind of device the app runs on, as the backend and the layouts ask for it.
 */
public class DeviceSettings {
	/** The device type the backend knows Android by; the usage header sends the same code. */
	public static final int DEVICE_TYPE_ANDROID = 2;

	/**
	 * Reported by getDeviceVariant; a Kindle is reported as KINDLE even when its screen is
	 * tablet-sized.
	 */
	public static final int VARIANT_PHONE = 0;
	public static final int VARIANT_TABLET = 1;
	public static final int VARIANT_KINDLE = 2;

	private static final int TABLET_MIN_WIDTH_DP = 600;

	public static int getDeviceType() {
		return DEVICE_TYPE_ANDROID;
	}

	public static int getDeviceVariant() {
		// Checked before the tablet test, so a large Amazon device still reports KINDLE.
		if (isKindle()) {
			return VARIANT_KINDLE;
		}
		return isTablet() ? VARIANT_TABLET : VARIANT_PHONE;
	}

	public static boolean isKindle() {
		// Matches the manufacturer regardless of case.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * A screen whose smallest side is 600dp or more counts as a tablet.
	 */
	public static boolean isTablet() {
		// The smallest side does not change with rotation. A 411dp-wide phone counts as a phone;
		// an 800dp-wide screen counts as a tablet either way up.
		Configuration configuration = Resources.getSystem().getConfiguration();
		return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}
}
