/*
 * Drives app startup: it loads a service map, waits for an app id, then fetches the AMS app
 * configuration and, in parallel, its style template and translations, and finally builds
 * localization, color appliers, navigation and app data in a background task. Each stage is gated
 * by integer flags (running, finished, failed): loadAMS proceeds only once both the service map
 * and the app id are finished, and createApp only once both template and translation are finished.
 * Results reach registered observers through notifyObservers, which records the last action so
 * later registrants can replay it. startRetryProcess restarts whichever stage is marked failed.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared singleton; initialAppEngine must run before registerObserver, because mObservers is only
 * created there.
 */
public class AppEngine {

	/**
	 * notifyObserver maps ACTION_FINISHED_UPLOAD_DATA to updateFinishUploadData and
	 * ACTION_ERROR_LOADING to appLoadingFailed.
	 */
	public interface AppEngineObserver {

		public void updateFinishUploadData();

		public void appLoadingFailed();

	}

	private static final String TAG = "AppEngine";
	/**
	 * Service keys passed to IServices.executeService; the translation product string is sent as
	 * the "product" parameter.
	 */
	private static final String AMS_GET_KEY = "AMS_APP_GET";
	private static final String AMS_TRANSLATION_KEY = "AMS_TRANSLATION_GET";
	private static final String AMS_APP_STYLE_KEY = "AMS_APP_STYLE_GET";
	private static final String AMS_TRANSLATION_PRODUCT = "mobile.client,mobile.localeFormat";

	/**
	 * Status values shared by the four stage flags; FINISHED (1) and FAILED (2) equal
	 * ACTION_FINISHED_UPLOAD_DATA and ACTION_ERROR_LOADING, so onPostExecute can pass its status
	 * straight to notifyObservers as an action.
	 */
	private static final int SERVICE_RUNNING = 0;
	private static final int SERVICE_FINISHED = 1;
	private static final int SERVICE_FAILED = 2;

	private static final int ACTION_NONE = 0;
	private static final int ACTION_FINISHED_UPLOAD_DATA = 1;
	private static final int ACTION_ERROR_LOADING = 2;
	/**
	 * Created lazily by getInstance.
	 */
	private static AppEngine instance;

	/**
	 * Each notify path sets this true first; notifyObservers clears it and notifies no one while
	 * it is false.
	 */
	private boolean changed;

	private Context mContext;
	/**
	 * Guards the changed check and the observer snapshot in notifyObservers.
	 */
	private final Object MUTEX = new Object();

	private String mAppId, mAppVersion, mServiceMapUrl;
	/**
	 * Chooses FORCE_NETWORK over HIT_AND_RUN_SILENT for the AMS request only; template and
	 * translation requests always use HIT_AND_RUN_SILENT.
	 */
	private boolean mForceNetworkOnAms = false;

	/**
	 * The three fetched payloads, handed to AppGenerate in the order AMS, localization, template.
	 */
	private JSONObject mTemplateJson;
	private JSONObject mLocalizationJson;
	private JSONObject mAms;
	private boolean mWebPlatformFinishedLoading;
	private boolean mShouldLoadWebView;

	/**
	 * Replayed to each newly registered observer; ACTION_NONE replays nothing.
	 */
	private int mLastAction = ACTION_NONE;
	/**
	 * Gates createApp; both must be FINISHED before the app is generated.
	 */
	private int colorServiceFlag;
	private int translationServiceFlag;
	/**
	 * Gates loadAMS together with serviceMapLoaded.
	 */
	private int setAppIdFinished;
	private int serviceMapLoaded;

	private List<AppEngineObserver> mObservers;

	public static AppEngine getInstance() {
		if (instance == null) {
			instance = new AppEngine();
		}

		return instance;
	}

	/**
	 * Builds all app state from the three payloads off the main thread, then reports the outcome
	 * on the main thread.
	 */
	private class AppGenerate extends AsyncTask<JSONObject, Void, Integer> {

		private final Context appContext;

		public AppGenerate(Context context) {
			appContext = context;
		}

		@Override
		protected Integer doInBackground(JSONObject... params) {
			Utils.Log.i(TAG, "AppGenerate-doInBackground: finish");

			JSONObject amsJson = null;
			JSONObject localizationJson = null;
			JSONObject templateJson = null;

			// Stays FAILED if the parameter count isn't three, any payload is null, or any
			// required JSON key is missing and throws JSONException.
			int status = SERVICE_FAILED;

			if (params != null && 3 == params.length) {

				amsJson = params[0];
				localizationJson = params[1];
				templateJson = params[2];
			}

			if (amsJson != null && localizationJson != null
					&& templateJson != null) {

				try {
					Utils.Log.i(TAG, "AppGenerate-doInBackground: valid - start");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Social settings - start");

					// "settings" is required and a missing key aborts generation; "social" is
					// optional.
					JSONObject settings = amsJson.getJSONObject("settings");
					JSONObject social = amsJson.optJSONObject("social");
					String fbAppId = null;
					boolean shouldPostEvents = false;
					
					if (social != null) {

						JSONObject facebookObj = social.optJSONObject("facebook");
	
						if (facebookObj != null) {
							// Only store the AMS access token when none is saved yet
							if (PreferencesWrapper.getStringValue(
									"access_token", null) == null) {
								PreferencesWrapper.saveString(
										"access_token",
										ParseUtils.getStringValueNotNull(settings, "fbAccessToken"),
										false);
							}
							fbAppId = ParseUtils.getStringValueNotNull(facebookObj, "appId");
							PreferencesWrapper.saveString(
									"facebook_app_id",
									fbAppId, false);
	
							PreferencesWrapper.commit();
	
							shouldPostEvents = facebookObj.optBoolean("postEvents",
									false);
						}
					}

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Social settings - finish");
					Utils.Log.i(
									TAG,
									"AppGenerate-doInBackground: Facebook promotion integration - start");

					// The install event fires once per install: the flag defaults to true when
					// unset and is cleared right after sending, and it is sent only when the app
					// id is non-blank and postEvents is true.
					if (PreferencesWrapper.getBooleanValue("isFirstTimeInstall", true)
							&& !Utils.Strings.isBlankString(fbAppId) && shouldPostEvents) {
						sendFacebookAdsEvent(fbAppId);
						PreferencesWrapper.saveBoolean("isFirstTimeInstall", false, true);

					}

					Utils.Log.i(
							TAG,
							"AppGenerate-doInBackground: Facebook promotion integration - finish");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting override services - start");

					// A missing overrideServices array throws and fails the whole generation.
					JSONArray overrideServices = settings
							.getJSONArray("overrideServices");
					Injector.getInstance().inject(IServices.class)
							.setOverrideServices(overrideServices);

					Utils.Log.i(
							TAG,
							"AppGenerate-doInBackground: Setting override services - finish");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting localization - start");

					// Base localization is set first, then overrides are applied, then the result
					// is saved, so the saved translation includes the overrides.
					Injector.getInstance().inject(ILocalization.class)
							.setLocalizationData(localizationJson);

					Utils.Log.i(
									TAG,
									"AppGenerate-doInBackground: Setting override localization - start");

					final JSONObject overrideTranslation = settings
							.optJSONObject("overrideTranslation");
					Injector.getInstance().inject(ILocalization.class)
							.overrideTranslation(overrideTranslation);

					Utils.Log.i(
							TAG,
									"AppGenerate-doInBackground: Setting override localization - finish");
					Utils.Log.i(
							TAG,
							"AppGenerate-doInBackground: Saving final localization - start");

					Injector.getInstance().inject(ILocalization.class)
							.saveTranslation(appContext);

					Utils.Log.i(
							TAG,
							"AppGenerate-doInBackground: Saving final localization - finish");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting localization - finish");

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting color template - start");

					// Both layout and colorTheme are required keys.
					JSONObject layout = amsJson.getJSONObject("layout");
					JSONObject colorTheme = layout.getJSONObject("colorTheme");

					Utils.Log.i(TAG,
									"AppGenerate-doInBackground: Processing color template - start");

					// The template is colored with the theme, then parsed into a two-level map
					// (outer key, then inner key, to a ColorApplier).
					JSONObject coloredTemplate = ColorsEngine
							.replaceTemplateWithColors(templateJson, colorTheme);

					Utils.Log.i(TAG,
									"AppGenerate-doInBackground: Processing color template - finish");
					Utils.Log.i(TAG,
									"AppGenerate-doInBackground: Parsing color template - start");

					HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> coloredAppliersMap = LayoutParser
							.parse(coloredTemplate);

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Parsing color template - finish");

					if (colorTheme != null) {
						JSONObject overideLayout = colorTheme
								.optJSONObject("layout");

						// An optional colorTheme.layout goes through the same coloring and
						// parsing, then is merged over the base map: an outer key missing from the
						// base map is added whole, otherwise each inner entry replaces the base
						// entry. Example: base {a:{x:A1,y:A2}} plus override {a:{y:B2},b:{z:B3}}
						// gives {a:{x:A1,y:B2},b:{z:B3}}.
						if (overideLayout != null) {
							Utils.Log.i(
									TAG,
											"AppGenerate-doInBackground: Processing override color template - start");

							JSONObject overrideColoredTemplate = ColorsEngine
									.replaceTemplateWithColors(overideLayout,
											colorTheme);

							Utils.Log.i(
											TAG,
											"AppGenerate-doInBackground: Parsing override color template");

							// Process by layout parser override colored template
							HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> layoutAppliersMap = LayoutParser
									.parse(overrideColoredTemplate);

							Utils.Log.i(
									TAG,
											"AppGenerate-doInBackground: Processing override color template - finish");

							if (layoutAppliersMap != null) {
								Utils.Log.i(
										TAG,
												"AppGenerate-doInBackground: Replacing with override color template - start");

								for (String key : layoutAppliersMap.keySet()) {

									HashMap<String, LayoutApplier.ColorApplier> colorApplier = coloredAppliersMap
											.get(key);
									HashMap<String, LayoutApplier.ColorApplier> layoutColorApplier = layoutAppliersMap
											.get(key);
									if (colorApplier == null) {
										coloredAppliersMap.put(key,
												layoutColorApplier);
									} else {
										for (String colorKey : layoutColorApplier
												.keySet()) {
											colorApplier.put(colorKey,
													layoutColorApplier
															.get(colorKey));
										}
									}

								}
								Utils.Log.i(
										TAG,
												"AppGenerate-doInBackground: Replacing with override color template - finish");

							}
						}
					}

					LayoutApplier.getInstance().setColorAppliersMap(
							coloredAppliersMap);

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting color template - finish");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting global appId - start");

					JSONObject amsAdditionalServiceParams = new JSONObject();
					// optString yields an empty string when globalAppId is absent, so the default
					// parameter is still added.
					amsAdditionalServiceParams.put("globalAppId",
							amsJson.optString("globalAppId"));
					UrlGenerator.getInstance().addDefaultParams(
							amsAdditionalServiceParams);

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting global appId - finish");
					Utils.Log.i(TAG, "Setting application data");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting navigation - start");

					// The layout passed here already carries any developer-mode navigation
					// override applied in initDeveloperModeAMSSettings.
					Injector.getInstance().inject(INavigationProvider.class)
							.setNavigation(amsJson.optJSONObject("layout"));

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting navigation - finish");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting AppData - start");

					Injector.getInstance().inject(IAppData.class)
							.setData(addMockPage(amsJson));

					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: Setting AppData - finish");
					Utils.Log.i(TAG,
							"AppGenerate-doInBackground: valid - finish");

					// Reached only after every step above has succeeded.
					status = SERVICE_FINISHED;

				} catch (JSONException e) {
					Utils.Log.e(TAG, "Failed to generate app: ", e);
				}
			}

			Utils.Log.i(TAG, "AppGenerate-doInBackground: finish");
			return status;

		}

		@Override
		protected void onPostExecute(Integer status) {
			// Runs on the main thread.
			super.onPostExecute(status);
			Utils.Log.i(TAG,
					"AppGenerate-onPostExecute: Notifying the listeners - start");

			// Marking the service map failed makes startRetryProcess restart the whole chain from
			// the service map.
			if (status == SERVICE_FAILED) {
				serviceMapLoaded = SERVICE_FAILED;
			}
			changed = true;
			ReportUserLogin.getInstance(appContext).notifyLogin();
			// The status value doubles as the action: 1 calls updateFinishUploadData and 2 calls
			// appLoadingFailed.
			notifyObservers(status);
			Utils.Log.i(TAG,
					"AppGenerate-onPostExecute: Notifying the listeners - finish");
		}
	};

	/**
	 * Replaces the observer list, which drops earlier registrations, and loads the service map on
	 * a new thread.
	 */
	public void initialAppEngine(Context context, String appVersion,
			String serviceMapUrl) {
		this.mContext = context;
		mAppVersion = appVersion;
		mServiceMapUrl = serviceMapUrl;
		this.mObservers = new ArrayList<AppEngineObserver>();

		mWebPlatformFinishedLoading = false;
		mShouldLoadWebView = false;
		// An earlier start's finished service map must not open the AMS gate before this one loads.
		serviceMapLoaded = SERVICE_RUNNING;

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadServiceMap();
			}
		}).start();
	}

	/**
	 * Whichever of this success and setAppId finishes second actually starts the AMS load, since
	 * loadAMS returns early until both gates are FINISHED.
	 */
	private void loadServiceMap() {
		serviceMapLoaded = SERVICE_RUNNING;
		Injector.getInstance().inject(IServiceMap.class)
				.getServiceMap(mServiceMapUrl, new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject serviceMap) {
						// Move to loadAMS when setAppId finished too
						serviceMapLoaded = SERVICE_FINISHED;
						loadAMS();

					}

					@Override
					public void fail(String error) {
						// changed must be set before notifyObservers, or the notification is
						// swallowed.
						serviceMapLoaded = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
						Utils.Log.e(TAG,
								"Error while trying to load the service map");

					}
				});
	}

	/**
	 * Closes the app-id gate so loadAMS waits for a new setAppId, and clears mLastAction so new
	 * observers don't replay a stale result.
	 */
	public void resetAppId() {
		setAppIdFinished = SERVICE_RUNNING;
		mLastAction = ACTION_NONE;
	}

	public void setForceNetworkOnAms(boolean forceNetworkOnAms) {
		this.mForceNetworkOnAms = forceNetworkOnAms;
	}

	/**
	 * Registers appId, appVersion and, only when one is stored, the device UDID as default
	 * parameters for every service URL, then opens its gate and tries loadAMS.
	 */
	public synchronized void setAppId(String appId) {
		mAppId = appId;

		// set appId in UrlGenerator for use in all services calls

		// Add the basic params
		JSONObject additionalServiceParams = new JSONObject();
		try {
			additionalServiceParams.put("appId", mAppId);
			additionalServiceParams.put("appVersion", mAppVersion);

			String udid = PreferencesWrapper.getStringValue("device_udid", null);
			if (udid != null) {
				additionalServiceParams.put("UDID", udid);
			}
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Json Put Error");
		}

		Utils.setApplicationVersion(mAppVersion);

		UrlGenerator.getInstance().addDefaultParams(additionalServiceParams);

		setAppIdFinished = SERVICE_FINISHED;

		// Move to loadAMS when serviceMapLoaded even finished too
		loadAMS();
	}

	/**
	 * Returns silently unless both the app id and the service map are finished; the caller that
	 * completes last gets through.
	 */
	private void loadAMS() {

		if (setAppIdFinished != SERVICE_FINISHED) {
			Utils.Log.i(TAG, "loadAMS - There's still no app id to load app");
			return;
		}
		if (serviceMapLoaded != SERVICE_FINISHED) {
			Utils.Log.i(TAG, "loadAMS - There's still no service map");
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject serviceParams = new JSONObject();
				try {
					serviceParams.put("appId", mAppId);
					serviceParams.put("deviceType",
							DeviceSettings.getDeviceType());
					serviceParams.put("appVersion", mAppVersion);
				} catch (JSONException e) {
					Utils.Log.e(TAG,
							"Error while trying to put params for AMS service");
				}
				try {
					// Elapsed time from here to the AMS success callback is logged as the loading
					// time of an analytics record, before the payload is checked.
					final long startTime = System.currentTimeMillis();
					Injector.getInstance()
							.inject(IServices.class)
							.executeService(
									AMS_GET_KEY,
									serviceParams,
									new CallBack<JSONObject>() {
										@Override
										public void success(JSONObject json) {

                                            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                                                    new AnalyticsBuilderObject.Builder()
													.category(0)
													.action(8)
													.loadingTime(System.currentTimeMillis() -startTime)
													.build());

											if (json != null) {

												// The response must contain "data". Both flags are
												// reset before the two loads start so createApp
												// waits for both. Developer overrides are applied
												// first, so an overridden culture selects the
												// translation language.
												mAms = json.optJSONObject("data");
												if (mAms != null) {
													colorServiceFlag = SERVICE_RUNNING;
													translationServiceFlag = SERVICE_RUNNING;
													initDeveloperModeAMSSettings(mAms);

													loadTemplate(mAms);
													loadTranslation(mAms);
												} else {
													// A missing payload is recorded against the service
													// map, so a retry restarts from the map.
													serviceMapLoaded = SERVICE_FAILED;
													changed = true;
													notifyObservers(ACTION_ERROR_LOADING);
												}
											} else {
												serviceMapLoaded = SERVICE_FAILED;
												changed = true;
												notifyObservers(ACTION_ERROR_LOADING);
											}

										}

										@Override
										public void fail(String error) {
											Utils.Log.e(TAG,
													"Error while trying to load the AMS");
											serviceMapLoaded = SERVICE_FAILED;
											changed = true;
											notifyObservers(ACTION_ERROR_LOADING);
										}
									}, null,
									mForceNetworkOnAms ? IServices.ExecType.FORCE_NETWORK : IServices.ExecType.HIT_AND_RUN_SILENT, null);
				} catch (Exception e) {
					// Also covers exceptions thrown synchronously by executeService, which report
					// failure the same way as the fail callback.
					Utils.Log.e(TAG,
							"Error while trying to execute AMS_APP_GET service",
							e);
					serviceMapLoaded = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);
				}
			}

		}).start();
	}

	/**
	 * Overrides AMS Json object values with developer mode settings
	 * 
	 * @param ams
	 *            AMS Json object
	 */
	private void initDeveloperModeAMSSettings(JSONObject ams) {
		try {
			DeveloperModeSettings debugSettings = DeveloperModeSettings
					.getInstance();
			if (debugSettings != null && ams != null) {
				// override metadata
				JSONObject meta = ams.optJSONObject("meta");
				if (meta != null) {
					if (debugSettings.isRTLParameterOverridden()) {
						// override isRtl
						meta.putOpt("isRtl", debugSettings.isRTL());
					}
					if (debugSettings.isLocaleParameterOverridden()) {
						// override culture
						meta.putOpt("culture", debugSettings.getLocale());
					}
				}

				if (debugSettings.isNavigationLayoutParameterOverridden()) {
					// override navigation layout
					JSONObject layout = ams.optJSONObject("layout");
					if (layout != null) {
						layout.putOpt("navigation",
								debugSettings.getNavigationLayout());
					}
				}
			}
		} catch (Exception e) {
			Utils.Log.e(getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * A blank styleTemplateId means the template is embedded in the AMS layout and is used
	 * directly without a request; otherwise it is fetched by id.
	 */
	private void loadTemplate(JSONObject ams) {
		JSONObject layout = ams.optJSONObject("layout");
		JSONObject templateObject = layout.optJSONObject("template");

		String stylesTemplateId = templateObject
				.optString("styleTemplateId");

		// In case that we haven't stylesTemplatId in ams response
		if (Utils.Strings.isBlankString(stylesTemplateId)) {

			mTemplateJson = templateObject;
			colorFinished();
			return;
		}
		final JSONObject serviceParams = new JSONObject();
		try {
			serviceParams.put("styleTemplateId", stylesTemplateId);

		} catch (JSONException e) {
			Utils.Log.e(TAG,
					"Error while trying to put params for AMS service");
		}

		try {
			Injector.getInstance()
					.inject(IServices.class)
					.executeService(
							AMS_APP_STYLE_KEY,
							serviceParams,
							new CallBack<JSONObject>() {
								@Override
								public void success(JSONObject json) {
									if (json != null) {
										// A response without "data" leaves mTemplateJson null,
										// which later makes AppGenerate report failure.
										mTemplateJson = json
												.optJSONObject("data");
										colorFinished();
									} else {
										// Only the color flag is failed, so startRetryProcess
										// re-requests just the template.
										colorServiceFlag = SERVICE_FAILED;
										changed = true;
										notifyObservers(ACTION_ERROR_LOADING);
									}

								}

								@Override
								public void fail(String error) {
									Utils.Log.e(
											TAG,
											"Failed to execute service "
													+ AMS_APP_STYLE_KEY);
									colorServiceFlag = SERVICE_FAILED;
									changed = true;
									notifyObservers(ACTION_ERROR_LOADING);
								}
							}, null, IServices.ExecType.HIT_AND_RUN_SILENT, null);
		} catch (Exception e) {
			Utils.Log.e(TAG,
					"Error while trying to execute " + AMS_APP_STYLE_KEY
							+ " service");
			e.printStackTrace();
		}
	}

	private void loadTranslation(JSONObject ams) {
		// The culture comes from AMS meta, possibly overridden in developer mode.
		final String culture = ams.optJSONObject("meta")
				.optString("culture");
		final JSONObject serviceParams = new JSONObject();
		try {
			serviceParams.put("product", AMS_TRANSLATION_PRODUCT);
			serviceParams.put("culture", culture);
			serviceParams.put("deviceType", DeviceSettings.getDeviceType());

		} catch (JSONException e) {
			Utils.Log.e(TAG,
					"Error while trying to put params for "
							+ AMS_TRANSLATION_KEY + " service");
		}
		try {
			Injector.getInstance()
					.inject(IServices.class)
					.executeService(
							AMS_TRANSLATION_KEY,
							serviceParams,
							new CallBack<JSONObject>() {
								@Override
								public void success(JSONObject json) {
									if (json != null) {
										// As with the template, a response without "data" leaves
										// this null and AppGenerate then reports failure.
										mLocalizationJson = json
												.optJSONObject("data");
										translationFinished();
									} else {
										translationServiceFlag = SERVICE_FAILED;
										changed = true;
										notifyObservers(ACTION_ERROR_LOADING);
									}
								}

								@Override
								public void fail(String error) {
									Utils.Log.e(
											TAG,
											"Failed to execute service "
													+ AMS_TRANSLATION_KEY);
									translationServiceFlag = SERVICE_FAILED;
									changed = true;
									notifyObservers(ACTION_ERROR_LOADING);
								}

							}, null,
							IServices.ExecType.HIT_AND_RUN_SILENT,
							null);
		} catch (Exception e) {
			Utils.Log.e(TAG,
					"Error while trying to execute " + AMS_TRANSLATION_KEY
							+ " service", e);
		}
	}

	/**
	 * Called after each completion; only the call that sees both flags FINISHED starts
	 * AppGenerate.
	 */
	private void createApp() {
		if (SERVICE_FINISHED == colorServiceFlag
				&& SERVICE_FINISHED == translationServiceFlag) {
			startAsyncTaskInParallel(new AppGenerate(mContext), mAms,
					mLocalizationJson, mTemplateJson);
		}
	}

	private void sendFacebookAdsEvent(String appId) {
		AppEventsLogger.activateApp(mContext, appId);
	}

	/**
	 * Synchronized with translationFinished so the flag write and the check in createApp cannot
	 * interleave between the two completions.
	 */
	public synchronized void colorFinished() {
		colorServiceFlag = SERVICE_FINISHED;
		createApp();
	}

	public synchronized void translationFinished() {
		translationServiceFlag = SERVICE_FINISHED;
		createApp();
	}

	/**
	 * Null is rejected and duplicates are ignored; a new observer immediately receives
	 * mLastAction, so registering after a load failure calls appLoadingFailed at once.
	 */
	public void registerObserver(AppEngineObserver obj) {
		Utils.Log.i(TAG, "registerObserver - observer: " + obj);

		if (obj == null)
			throw new NullPointerException("Null Observer");
		if (!mObservers.contains(obj)) {
			mObservers.add(obj);
			notifyObserver(obj, mLastAction);
		}

	}

	public void unregisterObserver(AppEngineObserver obj) {
		mObservers.remove(obj);
	}

	/**
	 * mLastAction is recorded even when changed is false and no one is notified.
	 */
	public void notifyObservers(int action) {
		Utils.Log.i(TAG, "notifyObservers - action: " + action);

		mLastAction = action;
		List<AppEngineObserver> observersLocal = null;
		// synchronization is used to make sure any observer registered after
		// message is received is not notified
		synchronized (MUTEX) {
			if (!changed)
				return;
			// Observers are notified from this copy and outside the lock, so a callback can
			// unregister without disturbing the iteration.
			observersLocal = new ArrayList<AppEngineObserver>(mObservers);
			this.changed = false;
		}
		for (AppEngineObserver obj : observersLocal) {
			notifyObserver(obj, action);
		}
	}

	private void notifyObserver(AppEngineObserver obj, int action) {
		// Any other action value is ignored.
		switch (action) {
		case ACTION_NONE:
			break;
		case ACTION_FINISHED_UPLOAD_DATA:
			obj.updateFinishUploadData();
			break;
		case ACTION_ERROR_LOADING:
			obj.appLoadingFailed();
			break;
		}
	}

	/**
	 * A failed service map takes priority and restarts the full chain; otherwise only a failed
	 * template or translation request is re-sent, reusing the cached AMS payload.
	 */
	public void startRetryProcess() {

		// Cleared so observers registering during the retry don't replay the earlier failure.
		mLastAction = ACTION_NONE;

		if (serviceMapLoaded == SERVICE_FAILED) {
			serviceMapLoaded = SERVICE_RUNNING;
			loadServiceMap();
		} else {
			if (colorServiceFlag == SERVICE_FAILED) {
				colorServiceFlag = SERVICE_RUNNING;
				loadTemplate(mAms);
			}

			if (translationServiceFlag == SERVICE_FAILED) {
				translationServiceFlag = SERVICE_RUNNING;
				loadTranslation(mAms);
			}
		}
	}

	/**
	 * These web flags are only stored and read here; initialAppEngine resets both to false.
	 */
	public void setWebViewFinishedLoading(boolean finish) {
		mWebPlatformFinishedLoading = finish;
	}

	public void setShouldLoadWebView(boolean shouldLoad) {
		mShouldLoadWebView = shouldLoad;
	}

	public boolean getShouldLoadWebView() {
		return mShouldLoadWebView;
	}

	public boolean getWebPageFinishedLoading() {
		return mWebPlatformFinishedLoading;
	}

	/**
	 * @return the AMS settings
	 */
	public JSONObject getAms() {
		return mAms;
	}

	public JSONObject getLocalization() {
		return mLocalizationJson;
	}

	public JSONObject getTemplate() {
		return mTemplateJson;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public String getServiceMapUrl() {
		return mServiceMapUrl;
	}

	private void startAsyncTaskInParallel(AppGenerate task, JSONObject... params) {
		// From API 11 the task runs on the thread pool so it doesn't wait behind other AsyncTasks
		// on the default serial executor.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute(params);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

	/**
	 * Returns the parsed object, or null if the literal fails to parse.
	 */
	private JSONObject buildMockCustomColors() {
		JSONObject mock = null;
		try {
			mock = new JSONObject(
					"{\n\tcontTypeB: {\n\t\trateIcn: {\n\t\t\ttype: \"icon\",\n\t\t\tdata: {\n\t\t\t\tdefault: {\n\t\t\t\t\ttype: \"solid\",\n\t\t\t\t\tcolor: \"#FF00FF00\" \n\t\t\t\t},\n\t\t\t\tselected: {\n\t\t\t\t\ttype: \"solid\",\n\t\t\t\t\tcolor: \"#FFFF0000\"\n\t\t\t\t}\n\t\t\t}\n\t\t}\n\t}\n}");

			return mock;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns its argument unchanged, so app data receives the AMS payload as is.
	 */
	private JSONObject addMockPage(JSONObject ams) {
		return ams;
	}

}
