package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands every record to each provider; a record marked to dispatch immediately makes the
 * providers send at once.
 */
public class AnalyticsManager implements IAnalytics {
	private static final String TAG = "AnalyticsManager";

	private final List<IAnalyticsProvider> mProviders = new ArrayList<IAnalyticsProvider>();

	private AnalyticsManager(Context context) {
		try {
			Constructor<UsageAnalyticsManager> constructor = UsageAnalyticsManager.class.getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);
			mProviders.add(constructor.newInstance(context));
		} catch (Exception e) {
			Utils.Log.e(TAG, "Failed to create the usage provider", e);
		}
	}

	@Override
	public void addGlobalAnalyticsRecord(AnalyticsBuilderObject record) {
		for (IAnalyticsProvider provider : mProviders) {
			provider.processRecord(record);
			if (record.shouldDispatchImmediate()) {
				provider.dispatch();
			}
		}
	}

	@Override
	public void setData(JSONObject settings) {
		for (IAnalyticsProvider provider : mProviders) {
			provider.setData(settings);
		}
	}
}
