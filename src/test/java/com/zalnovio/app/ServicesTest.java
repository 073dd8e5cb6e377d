/*
 * Exercises the service layer without an activity. setUp initialises preferences, the Injector and
 * Utils on the Robolectric application, starts a BackendStub, and loads the service map from the
 * stub's /servicemap before each test. Calls go through IServices.executeService with a CallBack,
 * and await turns that callback into a return value by idling the main looper until an answer or a
 * failure arrives. Answers wrap the data with a dataSource field, asserted as 2 for a forced
 * network call and 0 for a cache hit.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.override.OverrideServicesManager;
import com.zalnovio.app.core.services.override.TwitterServiceExecutor;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The service layer against the backend stand-in: the service map, the cache and the services
 * the app definition overrides.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private BackendStub mBackend;
	private IServices mServices;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Preferences and the Injector are initialised before anything is injected from it.
		PreferencesWrapper.init(context);
		Injector.getInstance().init(context);
		Utils.init(context);
		// No page ids are passed; the service calls here need none.
		mBackend = BackendStub.start(0);
		mServices = Injector.getInstance().inject(IServices.class);
		// The map comes from the stub, so every service URL used later is on mBackend's base URL;
		// setUp fails if the map does not arrive within await's 10 seconds.
		JSONObject map = await(callback -> Injector.getInstance().inject(IServiceMap.class)
				.getServiceMap(mBackend.getBaseUrl() + "/servicemap", callback));
		assertNotNull(map);
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void serviceMapGivesEachKeyItsUrlAndMethod() {
		IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
		// Each entry gives a method and a URL, and an unknown key gives null rather than an
		// exception.
		assertEquals("PUT", serviceMap.getServiceEntry("UMS_USAGE_PUT").getMethod());
		assertTrue(serviceMap.getServiceEntry("AMS_APP_GET").getUrl().startsWith(mBackend.getBaseUrl() + "/ams/app?"));
		assertNull(serviceMap.getServiceEntry("NO_SUCH_SERVICE"));
	}

	@Test
	public void networkAnswerGivesTheResultAndAnUnknownServiceFails() throws Exception {
		// FORCE_NETWORK goes to the stub even when the cache holds an item; styleTemplateId fills
		// the URL's {styleTemplateId} placeholder, as the cache test shows.
		JSONObject style = await(callback -> mServices.executeService("AMS_APP_STYLE_GET",
				new JSONObject().put("styleTemplateId", "classic"), callback, null, IServices.ExecType.FORCE_NETWORK, null));
		assertEquals(2, style.getInt("dataSource"));
		assertTrue(style.getJSONObject("data").has("appHeader"));

		AtomicReference<String> error = new AtomicReference<>();
		// This callback does not go through await, and error is read just after the call, so an
		// unknown service has to fail before executeService returns.
		mServices.executeService("NO_SUCH_SERVICE", new JSONObject(), new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
			}

			@Override
			public void fail(String reason) {
				error.set(reason);
			}
		}, null, IServices.ExecType.FORCE_NETWORK, null);
		assertNotNull(error.get());
	}

	@Test
	public void validCacheItemAnswersNormalRequestsWithoutTheNetwork() throws Exception {
		// With the stub stopped, any network attempt would fail, so an answer with dataSource 0
		// can only have come from the cache.
		mBackend.stop();
		String url = Injector.getInstance().inject(IServiceMap.class).getServiceEntry("AMS_APP_STYLE_GET").getUrl()
				.replace("{styleTemplateId}", "cached");
		// The item is keyed by the exact URL the service builds for "cached" and expires one
		// minute from now, so NORMAL mode finds it still valid.
		Injector.getInstance().inject(ICacheManager.class).setItem(new ICacheManager.CacheItem(url, "{\"from\":\"cache\"}",
				System.currentTimeMillis() + 60000));

		JSONObject answer = await(callback -> mServices.executeService("AMS_APP_STYLE_GET",
				new JSONObject().put("styleTemplateId", "cached"), callback, null, IServices.ExecType.NORMAL, null));
		assertEquals(0, answer.getInt("dataSource"));
		assertEquals("cache", answer.getJSONObject("data").getString("from"));
	}

	@Test
	public void overrideTakesTheHighestVersionBothSidesKnowAndMergesItsParams() throws Exception {
		// Three overrides of the Twitter query, with versions 1, 3 and 2 in that order, and one of
		// AMS_APP_GET.
		JSONArray overrides = new JSONArray("[{\"key\":\"CMS_TWITTER_QUERY_GET\",\"version\":1,\"params\":{\"v\":1}},"
				+ "{\"key\":\"CMS_TWITTER_QUERY_GET\",\"version\":3,\"params\":{\"v\":3}},"
				+ "{\"key\":\"CMS_TWITTER_QUERY_GET\",\"version\":2,\"params\":{\"v\":2}},"
				+ "{\"key\":\"AMS_APP_GET\",\"version\":1,\"params\":{\"v\":9}}]");
		OverrideServicesManager manager = new OverrideServicesManager(overrides);
		// The Twitter key is mapped to TwitterServiceExecutor, while AMS_APP_GET gets no override
		// at all.
		assertEquals(TwitterServiceExecutor.class, manager.getServiceOverride("CMS_TWITTER_QUERY_GET").first);
		assertNull(manager.getServiceOverride("AMS_APP_GET"));

		mServices.setOverrideServices(overrides);
		JSONObject twitterParams = new JSONObject().put("q", "news");
		await(callback -> mServices.executeService("CMS_TWITTER_QUERY_GET", twitterParams, callback, null,
				IServices.ExecType.FORCE_NETWORK, null));
		// The caller's own params object is changed in place: version 2's v is merged in, and
		// version 3 is passed over.
		assertEquals(2, twitterParams.getInt("v"));
		JSONObject appParams = new JSONObject().put("appId", "zalnovio-demo");
		await(callback -> mServices.executeService("AMS_APP_GET", appParams, callback, null,
				IServices.ExecType.FORCE_NETWORK, null));
		// AMS_APP_GET's override is not applied, so its params gain no v.
		assertFalse(appParams.has("v"));
	}

	/**
	 * Lets a lambda take the callback and throw checked exceptions such as JSONException from put.
	 */
	private interface Request {
		void run(CallBack<JSONObject> callback) throws Exception;
	}

	/**
	 * Runs the request and lets the main looper deliver its answer; null when it failed.
	 */
	private static JSONObject await(Request request) throws Exception {
		AtomicReference<JSONObject> answer = new AtomicReference<>();
		AtomicReference<String> failure = new AtomicReference<>();
		request.run(new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				answer.set(result);
			}

			@Override
			public void fail(String error) {
				failure.set(error);
			}
		});
		// Up to 10 seconds of wall time; each round runs the main looper's queued tasks, then
		// sleeps 20 ms so work on other threads can post its answer.
		long end = System.currentTimeMillis() + 10000;
		while (answer.get() == null && failure.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A failure and a timeout both give null; the failure text itself is dropped.
		return answer.get();
	}
}
