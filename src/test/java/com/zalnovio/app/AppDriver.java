package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalnovio.app.data.initialization.AppEngine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import saschpe.android.customtabs.WebViewActivity;

/**
 * Starts ConduitFragAct under Robolectric as the app's host does, and reads what its screen
 * shows.
 */
final class AppDriver {
	private AppDriver() {
	}

	/**
	 * The controller of the last started activity. It is static so that the next build can close
	 * this activity before starting another.
	 */
	private static ActivityController<ConduitFragAct> sLaunched;

	/**
	 * A copy of the stub's data folder, for a test that changes what the backend serves.
	 */
	static Path stubDataCopy() throws IOException {
		Path source = Paths.get("stubs", "data");
		Path data = Files.createTempDirectory("data");
		// skip(1) drops the source folder itself, which walk lists first. A folder is listed
		// before its contents, so each subfolder is created before its files are copied into it.
		try (Stream<Path> files = Files.walk(source).skip(1)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.resolve(source.relativize(file).toString()));
			}
		}
		return data;
	}

	/**
	 * Starts the app, closing the one an earlier start left: singletons outlive a test, and an app
	 * left open would still build itself when the next one loads.
	 */
	static ConduitFragAct launch() {
		return build().setup().get();
	}

	/**
	 * The app's activity, not yet created, for a test that takes it through its lifecycle itself;
	 * closes the one an earlier start left, as launch does (the one it was recreated as, if so).
	 */
	static ActivityController<ConduitFragAct> build() {
		if (sLaunched != null) {
			// The old activity is finished and taken off the engine's observers, so the next
			// launch's load no longer reaches it. get() gives the activity the controller holds
			// now, which is the recreated one if the activity was recreated.
			sLaunched.get().finish();
			AppEngine.getInstance().unregisterObserver(sLaunched.get());
		}
		sLaunched = Robolectric.buildActivity(ConduitFragAct.class);
		return sLaunched;
	}

	/**
	 * Lets the main looper run (network answers arrive through it) until the condition holds.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		// Idling the looper alone does not wait for the stub's network threads. The short sleeps
		// give them time, up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// This restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		}
		// The condition is checked once more after the deadline, so one met during the last sleep
		// still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	static boolean isShown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown is true only if the view and all its ancestors are visible and attached.
		return view != null && view.isShown();
	}

	static void waitForApp(Activity activity) {
		waitFor("the app to load", () -> isLoaded(activity));
	}

	static boolean isLoaded(Activity activity) {
		// The app counts as loaded only once the header has at least one child view, not merely
		// when the container is visible.
		return isShown(activity, R.id.app_container)
				&& ((ViewGroup) activity.findViewById(R.id.header_container)).getChildCount() > 0;
	}

	/**
	 * The texts of the visible text views under the view, in layout order.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden view's whole subtree is skipped, so text under a hidden parent is never
		// collected.
		if (!view.isShown()) {
			return;
		}
		// A view's own text comes before its children's, so the depth-first order follows the
		// layout.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Plays the browser on the page the app opened (the web view stand-in, no Custom Tab being
	 * installed): the page's redirect reaches the browser's web view client, which opens an address
	 * of another scheme as an intent, and the activity the system resolves it to starts. Gives the
	 * address the page sent the browser to.
	 */
	static String followInBrowser(Activity activity, String urlPrefix) throws Exception {
		// peek waits without consuming the intent; the next line takes it off the queue.
		waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
		String url = opened.getStringExtra(WebViewActivity.EXTRA_URL);
		assertTrue(url, url.startsWith(urlPrefix));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The redirect is not followed, so the 302 and its Location header can be read here.
		connection.setInstanceFollowRedirects(false);
		String redirect;
		try {
			assertEquals(302, connection.getResponseCode());
			redirect = connection.getHeaderField("Location");
		} finally {
			connection.disconnect();
		}
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
		// The browser's web view is expected as the first child of the content frame.
		WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// shouldOverrideUrlLoading returns true only when the client handles the address itself,
		// here by starting an intent.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
		Intent back = shadowOf(browser).getNextStartedActivity();
		// The system's part is played here: the intent is resolved to an activity class, which is
		// then started with that intent.
		ResolveInfo target = browser.getPackageManager().resolveActivity(back, 0);
		Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), back).setup();
		return redirect;
	}

	/**
	 * The URL the open page's web view loaded, or null when the page shows none.
	 */
	static String openPageUrl(Activity activity) {
		// Only the open page's container is searched, and the first web view found depth-first is
		// used.
		WebView webView = findWebView(activity.findViewById(R.id.app_content));
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
