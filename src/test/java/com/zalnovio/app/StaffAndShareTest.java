/*
 * Exercises the staff web area, the header's share action and the info page's links under
 * Robolectric, with a BackendStub serving the home page. openStaff starts the app and calls the
 * staff entrance, then checks the intent that call started. It builds StaffOnlyActivity from that
 * intent, and the staff tests then fire its WebView callbacks by hand. The share tests register
 * sharing apps in Robolectric's package manager after the app is running, then read the chooser
 * intent the share action starts. startApp sets mApp, and each helper that uses mApp needs it to
 * have run first.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import com.zalnovio.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The staff-only area opened from the running app, the header's share action and the links of
 * the info page.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffAndShareTest {
	/**
	 * Stopped in tearDown; null if startApp never assigned it.
	 */
	private BackendStub mBackend;
	private ConduitFragAct mApp;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	private void startApp() throws Exception {
		mBackend = BackendStub.start(0, "home");
		mApp = AppDriver.launch();
		AppDriver.waitForApp(mApp);
	}

	/** Enters the staff area the way the app's public call does, and shows the activity it starts. */
	private StaffOnlyActivity openStaff() throws Exception {
		startApp();
		// The call starts an activity, and the address it returns, with the suffix appended, must
		// match the extra carried by that intent.
		String url = Utils.Navigation.openComoToGo(mApp, "&shift=late");
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(StaffOnlyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra(StaffOnlyActivity.KEY_TARGET_URI));
		// setup takes the activity through create, start and resume, so the WebView exists and has
		// made its first load.
		return Robolectric.buildActivity(StaffOnlyActivity.class, started).setup().get();
	}

	private static WebView web(Activity staff) {
		return staff.findViewById(R.id.staff_web_view);
	}

	@Test
	public void staffEntranceOpensTheStaffPage() throws Exception {
		StaffOnlyActivity staff = openStaff();
		String url = shadowOf(web(staff)).getLastLoadedUrl();
		// The expected address carries appId, deviceType, appVersion and an empty udid, followed
		// by "&shift=late" exactly as passed.
		assertTrue(url, url.matches(mBackend.getBaseUrl() + "/web/staff\\.html\\?appId=zalnovio-demo&deviceType=\\w+&appVersion=[\\d.]+&udid=&shift=late"));
		// Until the page reports that it has finished, the only text shown is the loading view's.
		assertEquals(Arrays.asList("Loading..."), AppDriver.texts(staff.findViewById(R.id.root)));
		// Fetches the address over HTTP from the stub to check that it serves the staff page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Staff only</h1>"));
		}

		// Robolectric runs no page, so the finished callback is fired by hand; it swaps the
		// loading view for the WebView.
		shadowOf(web(staff)).getWebViewClient().onPageFinished(web(staff), url);
		assertTrue(web(staff).isShown());
		assertFalse(AppDriver.isShown(staff, R.id.staff_loading));
	}

	private static List<Uri[]> chooseFile(StaffOnlyActivity staff, int resultCode, Intent result) {
		List<Uri[]> handed = new ArrayList<>();
		// Calls the page's file request directly with null params. Each array, or null, that the
		// activity hands back is added to the list.
		shadowOf(web(staff)).getWebChromeClient().onShowFileChooser(web(staff), handed::add, null);
		ShadowActivity.IntentForResult chooser = shadowOf(staff).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Delivers the result to the activity as if the chooser had returned it.
		shadowOf(staff).receiveResult(chooser.intent, resultCode, result);
		return handed;
	}

	@Test
	public void uploadHandsTheChosenFileToThePage() throws Exception {
		StaffOnlyActivity staff = openStaff();
		Uri photo = Uri.parse("content://media/external/images/media/7");
		List<Uri[]> handed = chooseFile(staff, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(1, handed.size());
		assertArrayEquals(new Uri[] {photo}, handed.get(0));
	}

	@Test
	public void chooserWithoutDataMeansTheCameraShotAndCancelHandsNothing() throws Exception {
		StaffOnlyActivity staff = openStaff();
		// With RESULT_OK and no intent, the activity hands back a file address of the form
		// .../MyDir/img_<digits>.png.
		Uri[] shot = chooseFile(staff, Activity.RESULT_OK, null).get(0);
		assertEquals("file", shot[0].getScheme());
		assertTrue(shot[0].getPath().matches(".*/MyDir/img_\\d+\\.png"));

		// This is a fresh list; the cancelled choice still calls back exactly once, with null.
		List<Uri[]> cancelled = chooseFile(staff, Activity.RESULT_CANCELED, null);
		assertEquals(1, cancelled.size());
		assertNull(cancelled.get(0));
	}

	@Test
	public void closeLinkClosesTheStaffArea() throws Exception {
		StaffOnlyActivity staff = openStaff();
		// An ordinary page address leaves the activity open.
		shadowOf(web(staff)).getWebViewClient().shouldOverrideUrlLoading(web(staff), mBackend.getBaseUrl() + "/web/about.html");
		assertFalse(staff.isFinishing());
		shadowOf(web(staff)).getWebViewClient().shouldOverrideUrlLoading(web(staff), StaffOnlyActivity.BROWSER_ACTIONS_CLOSE);
		assertTrue(staff.isFinishing());
	}

	@Test
	public void failedLoadShowsRetryThatReloadsAndCloseButtonLeaves() throws Exception {
		StaffOnlyActivity staff = openStaff();
		WebView web = web(staff);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The finished callback follows it, and the retry
		// view is then shown.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", web.getUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		assertTrue(AppDriver.isShown(staff, R.id.staff_retry));
		assertEquals(Arrays.asList("No connection", "Check your internet connection and try again.", "Try again"),
				AppDriver.texts(staff.findViewById(R.id.staff_retry)));

		staff.findViewById(R.id.reload_btn).performClick();
		// The retry button reloads once and shows the loading view again; that view's close button
		// ends the activity.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertTrue(AppDriver.isShown(staff, R.id.staff_loading));
		staff.findViewById(R.id.staff_loading).findViewById(R.id.close).performClick();
		assertTrue(staff.isFinishing());
	}

	/** The apps on the device that take shared text: a messenger, a mail app, Twitter and Facebook. */
	private void installShareApps() throws Exception {
		// Robolectric's package manager decides what the app's intent queries resolve to, so these
		// registrations make up the device's apps.
		ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
		for (String app : new String[] {"com.example.messenger", "com.example.mail", "com.twitter.android", "com.facebook.katana"}) {
			ComponentName component = new ComponentName(app, app + ".Share");
			pm.addActivityIfNotPresent(component);
			IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
			// An implicit activity intent resolves to a filter only when the filter has
			// CATEGORY_DEFAULT.
			send.addCategory(Intent.CATEGORY_DEFAULT);
			send.addDataType("text/plain");
			pm.addIntentFilterForActivity(component, send);
		}
		// Only the mail app also takes SENDTO with a mailto address.
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		mail.addDataScheme("mailto");
		pm.addIntentFilterForActivity(new ComponentName("com.example.mail", "com.example.mail.Share"), mail);
	}

	/** Opens the info page from its tab, the last one. */
	private void openInfoPage() throws Exception {
		startApp();
		// The tabs container is looked up only once it exists.
		AppDriver.waitFor("the tabs", () -> mApp.findViewById(R.id.tabs_container) != null);
		ViewGroup tabs = mApp.findViewById(R.id.tabs_container);
		// The info page's tab is the container's last child.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		AppDriver.waitFor("the info page", () -> AppDriver.isShown(mApp, R.id.app_version));
	}

	/** Opens the info page and presses the header's share action. */
	private Intent shareFromInfoPage() throws Exception {
		openInfoPage();
		// Done after the app has started, because it goes through mApp.
		installShareApps();
		ViewGroup actions = mApp.findViewById(R.id.actions_container);
		// On the info page the header carries exactly one action, the share.
		assertEquals(1, actions.getChildCount());
		actions.getChildAt(0).performClick();
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser;
	}

	private static Intent target(Intent chooser, String app) {
		List<Intent> targets = new ArrayList<>();
		targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
		// The chooser must carry EXTRA_INITIAL_INTENTS, or this loop throws.
		for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			targets.add((Intent) p);
		}
		// The first intent whose package equals app wins; an app with no intent of its own gives
		// null.
		for (Intent t : targets) {
			if (app.equals(t.getPackage())) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void infoPageShareSendsItsTextWithTheBrandLine() throws Exception {
		Intent messenger = target(shareFromInfoPage(), "com.example.messenger");
		String home = mBackend.getBaseUrl() + "/web/home.html";
		assertEquals(Intent.ACTION_SEND, messenger.getAction());
		assertEquals("Check out this app", messenger.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body gives the home address twice, for the page and for getting the app, and ends
		// with the brand line pointing at about.html.
		assertEquals("I thought you might like Zalnovio Demo. " + home + " Get the app: " + home
				+ " Powered by Zalnovio: " + mBackend.getBaseUrl() + "/web/about.html",
				messenger.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareFitsItsTextToEachApp() throws Exception {
		Intent chooser = shareFromInfoPage();
		String home = mBackend.getBaseUrl() + "/web/home.html";
		// Twitter gets a short line ending in the address.
		assertEquals("Check out Zalnovio Demo " + home,
				target(chooser, "com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
		// Facebook gets the bare address.
		assertEquals(home, target(chooser, "com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));
		// Mail apps get the same text as rich text.
		assertEquals(target(chooser, "com.example.messenger").getStringExtra(Intent.EXTRA_TEXT),
				target(chooser, "com.example.mail").getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void infoPageLinkOpensInACustomTabOrElseTheInAppBrowser() throws Exception {
		openInfoPage();
		WebView eula = mApp.findViewById(R.id.about_us_eula_webview);
		String link = mBackend.getBaseUrl() + "/web/about.html";
		assertTrue(shadowOf(eula).getLastLoadDataWithBaseURL().data.contains("href=\"" + link + "\""));

		// true means the WebView does not load the link itself.
		assertTrue(shadowOf(eula).getWebViewClient().shouldOverrideUrlLoading(eula, link));
		// With no browser offering Custom Tabs, the link opens in the library's in-app WebView
		// activity, which gets the address in an extra.
		Intent fallback = shadowOf(mApp).getNextStartedActivity();
		assertEquals("saschpe.android.customtabs.WebViewActivity", fallback.getComponent().getClassName());
		assertEquals(link, fallback.getStringExtra("saschpe.android.customtabs.extra.URL"));

		// A browser that offers Custom Tabs.
		ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		pm.addActivityIfNotPresent(browser);
		pm.addIntentFilterForActivity(browser, view);
		ComponentName tabs2 = new ComponentName("com.example.browser", "com.example.browser.Tabs");
		// A service that answers ACTION_CUSTOM_TABS_CONNECTION is what marks a browser as offering
		// Custom Tabs.
		pm.addServiceIfNotPresent(tabs2);
		pm.addIntentFilterForService(tabs2, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

		shadowOf(eula).getWebViewClient().shouldOverrideUrlLoading(eula, link);
		Intent tab = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		// Now the link goes to that browser as a VIEW intent for the same address.
		assertEquals("com.example.browser", tab.getPackage());
		assertEquals(link, tab.getDataString());
	}
}
