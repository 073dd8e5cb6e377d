/*
 * Checks the about us, mail us, call us and map pages. Each test starts the app against a stub
 * serving one page and selects it from the list the app shows. For pages that hand off to other
 * apps, the test reads the intents Robolectric records as started, in order, with
 * getNextStartedActivity. About us links open in the web view activity, with the URL as an extra.
 * The map page is checked by calling the JavaScript interface on its web view directly, as the
 * page's script would. One test builds the mail and call controllers straight from JSON that has
 * no address.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.pages.callus.CallUsController;
import com.zalnovio.app.pages.callus.data.CallUsPageDataImpl;
import com.zalnovio.app.pages.mailus.MailUsController;
import com.zalnovio.app.pages.mailus.data.MailUsPageDataImpl;
import com.zalnovio.app.pages.map.MapsWebViewFragment;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Scanner;

import saschpe.android.customtabs.WebViewActivity;

/**
 * The about us, mail us, call us and map pages, each selected from the app's list navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPagesTest {
	/**
	 * Set by select; tearDown stops it only if a test got that far.
	 */
	private BackendStub mBackend;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	/**
	 * Starts the app with just the page, in list navigation, and selects it.
	 */
	private ConduitFragAct select(String page) throws Exception {
		mBackend = BackendStub.start(2, page);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		// Polled for separately from waitForApp, since the page list may be added after the
		// header.
		AppDriver.waitFor("the page list", () -> activity.findViewById(android.R.id.list) != null);
		((AbsListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// Runs the queued main-looper work so the selection's effects, such as a started intent,
		// exist before the test reads them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void aboutUsShowsTheBusinessAndOpensItsLinks() throws Exception {
		ConduitFragAct activity = select("aboutus");
		AppDriver.waitFor("the about us page", () -> AppDriver.isShown(activity, R.id.about_us_actions));
		List<String> texts = AppDriver.texts(activity.findViewById(R.id.app_content));
		assertTrue(texts.toString(), texts.containsAll(List.of("Zalnovio Cafe", "Coffee and bakery", "Since 2009", "About us",
				"A small cafe by the harbour, baking its own bread every morning.", "Parking",
				"Free parking behind the cafe", "Opening hours", "Mon")));
		assertFalse(AppDriver.isShown(activity, R.id.facebook_button));

		// Each click records one started activity, which openedUrl reads at once, so the next read
		// sees the next click's intent.
		activity.findViewById(R.id.link_button).performClick();
		assertTrue(openedUrl(activity).endsWith("/web/about.html"));
		activity.findViewById(R.id.email_button).performClick();
		assertEquals("mailto:hello@zalnovio.example", openedUrl(activity));
	}

	@Test
	public void mailUsStartsTheSendMailIntent() throws Exception {
		ConduitFragAct activity = select("mailus");
		// Selecting mail us starts the send intent straight away; the address is the first entry
		// of the EXTRA_EMAIL array.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("hello@zalnovio.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void callUsStartsTheDialIntent() throws Exception {
		ConduitFragAct activity = select("callus");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:+15550100", intent.getDataString());
	}

	@Test
	public void mapShowsThePagePlacesAsMarkersAndGivesDirections() throws Exception {
		ConduitFragAct activity = select("map");
		// The web view loads its page asynchronously, so the test polls until a URL is recorded.
		AppDriver.waitFor("the map", () -> AppDriver.openPageUrl(activity) != null);
		assertEquals("file:///android_asset/googleMapsJSv3.html", AppDriver.openPageUrl(activity));
		// The \A delimiter reads the whole asset as one token, which is searched for the call back
		// into the interface.
		try (Scanner page = new Scanner(activity.getAssets().open("googleMapsJSv3.html")).useDelimiter("\\A")) {
			assertTrue(page.next().contains("AndroidFunction.getData()"));
		}

		WebView map = activity.findViewById(R.id.map_web_view);
		// The interface is looked up under the name the web view registered it by, and its methods
		// are called directly.
		MapsWebViewFragment.MapsJavaScriptInterface js =
				(MapsWebViewFragment.MapsJavaScriptInterface) shadowOf(map).getJavascriptInterface("AndroidFunction");
		assertEquals("stub-maps-key", js.getAPIKey());
		JSONArray markers = new JSONArray(js.getData());
		// The stub gives two markers: the first with a title and an address, the second with
		// coordinates only, so it has no address key.
		assertEquals(2, markers.length());
		assertEquals("Zalnovio Cafe", markers.getJSONObject(0).getString("title"));
		assertEquals("1 Harbour St", markers.getJSONObject(0).getString("address"));
		assertEquals(32.0794, markers.getJSONObject(1).getDouble("lat"), 1e-9);
		assertFalse(markers.getJSONObject(1).has("address"));

		// With the first argument empty, the directions URL in the started intent uses the two
		// coordinates as its destination.
		js.openMap("", "32.0794", "34.7805");
		assertEquals("http://maps.google.com/maps?f=d&daddr=32.0794,34.7805",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void mailUsAndCallUsWithoutAnAddressDoNothing() throws Exception {
		ConduitFragAct activity = select("mailus");
		// Page definitions that have a content item but no address field; the type constants make
		// each one parse as its page kind.
		JSONObject mail = new JSONObject().put("id", "m").put("type", AppDataImpl.TYPE_MAIL_US)
				.put("contents", new JSONArray().put(new JSONObject().put("id", "m1").put("title", "Mail us")));
		JSONObject call = new JSONObject().put("id", "c").put("type", AppDataImpl.TYPE_CALL_US)
				.put("contents", new JSONArray().put(new JSONObject().put("id", "c1").put("title", "Call us")));
		// Cleared so that any intent started by select cannot break the null check below.
		shadowOf(activity).clearNextStartedActivities();

		// Both controllers return false, and the null check after them shows that neither started
		// an activity.
		assertFalse(new MailUsController(new MailUsPageDataImpl(mail)).selectPage(activity, -1));
		assertFalse(new CallUsController(new CallUsPageDataImpl(call)).selectPage(activity, -1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static String openedUrl(ConduitFragAct activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// About us links must open in the web view activity, with the URL carried in EXTRA_URL.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(WebViewActivity.EXTRA_URL);
	}
}
