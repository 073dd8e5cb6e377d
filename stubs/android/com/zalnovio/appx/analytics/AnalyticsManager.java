package com.zalnovio.appx.analytics;

import android.content.Context;

import com.zalnovio.app.Utils;

/**
 * Stand-in for the app maker's event-analytics service, which can't be had: instead of sending
 * them anywhere it logs each tracked event and screen. The Injector builds it through the private
 * Context constructor.
 */
public class AnalyticsManager implements IAnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    private AnalyticsManager(Context context) {
    }

    @Override
    public void track(String event, Properties properties) {
        Utils.Log.d(TAG, "track " + event + " " + properties);
    }

    @Override
    public void screen(String name) {
        Utils.Log.d(TAG, "screen " + name);
    }
}
