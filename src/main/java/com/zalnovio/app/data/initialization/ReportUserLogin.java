package com.zalnovio.app.data.initialization;

import android.content.Context;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

/**
 * Reports, once the app has loaded, that a user signed in through a social provider (Facebook,
 * whose user id the sign-in stores) is using the app: a social login record (action 4) with
 * status 1 and the provider.
 */
public class ReportUserLogin {
	private static final int CATEGORY_SOCIAL = 1;
	private static final int ACTION_SOCIAL_LOGIN = 4;
	private static final int STATUS_LOGGED_IN = 1;
	private static final int PROVIDER_FACEBOOK = 1;

	private static ReportUserLogin sInstance;

	/**
	 * The context is not used. One instance serves every caller.
	 */
	public static synchronized ReportUserLogin getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ReportUserLogin();
		}
		return sInstance;
	}

	/**
	 * Sends nothing unless a Facebook user id is stored. Each call that finds one sends another
	 * record.
	 */
	public void notifyLogin() {
		if (PreferencesWrapper.getStringValue("facebook_user_id", null) != null) {
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
					.category(CATEGORY_SOCIAL)
					.action(ACTION_SOCIAL_LOGIN)
					.status(STATUS_LOGGED_IN)
					.socialProviderType(PROVIDER_FACEBOOK)
					.build());
		}
	}
}
