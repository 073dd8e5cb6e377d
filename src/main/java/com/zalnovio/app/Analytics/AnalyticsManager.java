package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.core.Injector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands every record to each provider (the usage provider the Injector gives); a record marked to
 * dispatch immediately makes the providers send at once.
 */
public class AnalyticsManager implements IAnalytics {

	private final List<IAnalyticsProvider> mProviders = new ArrayList<IAnalyticsProvider>();

	private AnalyticsManager(Context context) {
		// The list holds just the injected usage provider; every record and setting goes to it.
		mProviders.add(Injector.getInstance().inject(IAnalyticsProvider.class));
	}

	@Override
	public void addGlobalAnalyticsRecord(AnalyticsBuilderObject record) {
		for (IAnalyticsProvider provider : mProviders) {
			provider.processRecord(record);
			// Checked after processRecord, so the dispatch includes this record. It runs even when
			// processRecord returned false.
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
