package com.zalnovio.app;

import com.zalnovio.app.build.BuildConfig;

/**
 * Settings of the build the app runs in.
 */
public class EnvironmentSettings {
	private static EnvironmentSettings sInstance;

	/**
	 * Created on first call and then reused; it holds no state of its own.
	 */
	public static EnvironmentSettings getInstance() {
		if (sInstance == null) {
			sInstance = new EnvironmentSettings();
		}
		return sInstance;
	}

	/**
	 * Debug builds log; release builds stay quiet unless the developer settings turn logs on.
	 */
	public boolean isLoggable() {
		return BuildConfig.DEBUG;
	}
}
