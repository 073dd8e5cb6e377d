package com.zalnovio.devicestub;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the device camera that the QR scanner reads its frames from. There is no camera
 * here: it hands the scanner the picture file last put in front of it (setPicture), or none.
 */
public final class QRCamera {

	private static File sPicture;

	private QRCamera() {
	}

	/**
	 * Puts a picture in front of the camera; null takes it away.
	 */
	public static void setPicture(File picture) {
		sPicture = picture;
	}

	/**
	 * The frame the camera sees now, as a picture file, or null when it sees nothing.
	 */
	public static File takePicture(Context context) {
		return sPicture;
	}
}
