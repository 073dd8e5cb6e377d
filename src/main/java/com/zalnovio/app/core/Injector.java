package com.zalnovio.app.core;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one instance per interface. An instance registered with registerInjection wins;
 * otherwise the implementing class named below is built on first use, through its Context
 * constructor where it has one, else through its no-argument constructor. Interfaces with no
 * implementation and no registration give null.
 */
public class Injector {
	private static final String TAG = "Injector";

	/**
	 * Keys are interface names and values implementation names, found by reflection at runtime. A
	 * renamed class must be renamed here too, or inject gives null.
	 */
	private static final Map<String, String> IMPLEMENTATIONS = new HashMap<String, String>();

	static {
		IMPLEMENTATIONS.put("com.zalnovio.app.ILocalization", "com.zalnovio.app.LocalizationManager");
		IMPLEMENTATIONS.put("com.zalnovio.app.data.IAppData", "com.zalnovio.app.data.AppDataImpl");
		IMPLEMENTATIONS.put("com.zalnovio.app.data.INavigationProvider", "com.zalnovio.app.data.NavigationProviderImpl");
		IMPLEMENTATIONS.put("com.zalnovio.app.core.services.IServices", "com.zalnovio.app.core.services.ServicesImpl");
		IMPLEMENTATIONS.put("com.zalnovio.app.core.services.IServiceMap", "com.zalnovio.app.core.services.ServiceMapImpl");
		IMPLEMENTATIONS.put("com.zalnovio.app.core.network.cache.ICacheManager", "com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager");
		IMPLEMENTATIONS.put("com.zalnovio.app.Analytics.IAnalytics", "com.zalnovio.app.Analytics.AnalyticsManager");
		IMPLEMENTATIONS.put("com.zalnovio.app.Analytics.IAnalyticsProvider", "com.zalnovio.app.Analytics.UsageAnalyticsManager");
		IMPLEMENTATIONS.put("com.zalnovio.app.Location.ILocation", "com.zalnovio.app.Location.LocationImpl");
		IMPLEMENTATIONS.put("com.zalnovio.appx.analytics.IAnalyticsManager", "com.zalnovio.appx.analytics.AnalyticsManager");
	}

	private static Injector sInstance;

	private final Map<Class<?>, Object> mInstances = new HashMap<Class<?>, Object>();
	private Context mContext;

	public static synchronized Injector getInstance() {
		if (sInstance == null) {
			sInstance = new Injector();
		}
		return sInstance;
	}

	/**
	 * Sets the context the instances are built with. Instances built for an earlier context are
	 * dropped, so a new application starts from fresh ones.
	 */
	public synchronized void init(Context context) {
		Context appContext = context.getApplicationContext();
		// Compared by application context, so calls from the same app keep the instances. A new
		// context also drops registered ones.
		if (mContext != appContext) {
			mContext = appContext;
			mInstances.clear();
		}
	}

	public synchronized <T> void registerInjection(Class<T> type, T instance) {
		// Replaces any instance built or registered before for this type.
		mInstances.put(type, instance);
	}

	public synchronized <T> T inject(Class<T> type) {
		Object instance = mInstances.get(type);
		// A failed build is not cached, so each later call tries again.
		if (instance == null) {
			instance = create(type);
			if (instance != null) {
				mInstances.put(type, instance);
			}
		}
		// The cast throws if the class in the table does not implement the type.
		return type.cast(instance);
	}

	private Object create(Class<?> type) {
		String className = IMPLEMENTATIONS.get(type.getName());
		if (className == null) {
			return null;
		}
		try {
			Class<?> implementation = Class.forName(className);
			try {
				// The Context constructor wins. It gets mContext, which is null until init has
				// run.
				Constructor<?> constructor = implementation.getDeclaredConstructor(Context.class);
				// Needed because implementations such as LocationImpl and ServiceMapImpl keep
				// their constructors private.
				constructor.setAccessible(true);
				return constructor.newInstance(mContext);
			} catch (NoSuchMethodException e) {
				Constructor<?> constructor = implementation.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			}
		} catch (Exception e) {
			Utils.Log.e(TAG, "Failed to create " + className, e);
			return null;
		}
	}
}
