package com.zalnovio.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Run-time permission checks and requests. Requests go through the fragment, so the answer
 * comes back to its onRequestPermissionsResult.
 */
public class PermissionUtils {
	/**
	 * Answers are matched by this code, so it must differ from any other request code the fragment
	 * uses.
	 */
	private static final int REQUEST_CODE_LOCATION = 1001;

	/**
	 * Fine location is asked for together with coarse, since Android 12 lets the user grant only
	 * the coarse one.
	 */
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * True when fine location is granted, which GPS updates need.
	 */
	public static boolean isLocationPermissionGranted(Context context) {
		// Coarse-only access gives false.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static void requestLocationPermission(Fragment fragment) {
		// The answer arrives in the fragment's onRequestPermissionsResult, which is meant to pass
		// it to onRequestLocationPermissionsResult.
		fragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
	}

	/**
	 * Handles the answer to requestLocationPermission. Returns true when it answers that request
	 * and location is now granted. When it was refused the rationale string is shown, telling the
	 * user what the permission is for. Answers to other requests are ignored and give false.
	 */
	public static boolean onRequestLocationPermissionsResult(int requestCode, String[] permissions, Fragment fragment, int rationaleResId) {
		if (requestCode != REQUEST_CODE_LOCATION || permissions.length == 0) {
			// An empty list means the request was interrupted before the user answered.
			return false;
		}
		// The grant is read again from the system rather than from the results array. A
		// coarse-only grant therefore counts as refused.
		Context context = fragment.requireContext();
		if (isLocationPermissionGranted(context)) {
			return true;
		}
		// Shown on every refusal, including when the system no longer asks the user.
		Toast.makeText(context, rationaleResId, Toast.LENGTH_LONG).show();
		return false;
	}
}
