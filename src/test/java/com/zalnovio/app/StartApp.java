package com.zalnovio.app;

import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the backend stand-in and ConduitFragAct under Robolectric, the app's host here.
 * Prints what the screen shows. Not one of the tests; README runs it with
 * `mvn -B -q test -Dtest=StartApp -Dnav=N [-Dpages=id,id]` (N the navigation type the backend's
 * app definition asks for; pages the ids of the pages it serves, all when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// nav defaults to 0. Without -Dpages the id array is empty, which serves all pages.
		BackendStub backend = BackendStub.start(Integer.getInteger("nav", 0),
				System.getProperty("pages", "").isEmpty() ? new String[0] : System.getProperty("pages").split(","));
		try {
			ConduitFragAct activity = AppDriver.launch();
			// Either outcome ends the wait, so a failing app is printed instead of timing out.
			AppDriver.waitFor("the app to load or fail", () -> AppDriver.isLoaded(activity)
					|| AppDriver.isShown(activity, R.id.failure_view));
			// With the container hidden, as on failure, there is no content to wait for.
			AppDriver.waitFor("the content", () -> !AppDriver.isShown(activity, R.id.app_container)
					|| ((ViewGroup) activity.findViewById(R.id.app_content)).getChildCount() > 0);
			View header = activity.findViewById(R.id.header_container);
			System.out.println("Header: " + AppDriver.texts(header));
			System.out.println("Screen: " + AppDriver.texts(activity.findViewById(android.R.id.content)));
			System.out.println("Open page: " + AppDriver.openPageUrl(activity));
		} finally {
			backend.stop();
		}
	}
}
