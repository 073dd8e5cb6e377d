package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Parcel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.zalnovio.app.gcm.DownloadPushDataWorker;
import com.zalnovio.app.gcm.GCMIntentService;
import com.zalnovio.app.gcm.Notification;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Pushes given to GCMIntentService with the app running against the backend stand-in: the
 * in-app dialog while the app is open, the system notification while it is away, and the
 * jump-to-page actions of both.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private BackendStub mBackend;
	/**
	 * Kept so the first test can use the already open activity and the second can pause, stop and
	 * destroy it to send the app away.
	 */
	private ActivityController<ConduitFragAct> mApp;

	@Before
	public void setUp() throws Exception {
		// WorkManager keeps its instance in statics that outlive a test's app: each test's push
		// service readies its own.
		for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
			// Reflection reaches WorkManagerImpl's private static fields by name; setting them to
			// null makes the next WorkManager.getInstance call build a new instance for this
			// test's application.
			Field field = WorkManagerImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The app runs in its default process (named after the package, as a device names it), and
		// the device is online: WorkManager runs work only there, and network work only on a
		// validated network.
		RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// Gives the active network both internet and validated capabilities, the pair the comment
		// above names as what network work waits for.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
		// The page names given here are the ones the pushes and assertOpens refer to later.
		mBackend = BackendStub.start(0, "home", "news", "about");
		mApp = Robolectric.buildActivity(ConduitFragAct.class).setup();
		AppDriver.waitForApp(mApp.get());
		assertOpens(mApp.get(), "home");
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void pushWithTheAppOpenShowsDialogWhoseButtonOpensThePage() throws Exception {
		push("501", "true");
		AlertDialog dialog = waitForDialog();
		assertEquals("Summer issue", shadowOf(dialog).getTitle().toString());
		assertEquals("Our summer news are out", shadowOf(dialog).getMessage().toString());
		assertEquals("Read it", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("About us", dialog.getButton(Dialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Close", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
		// While the app is open the push must show only the dialog; no system notification may be
		// posted.
		assertTrue(notifications().getActiveNotifications().length == 0);

		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertOpens(mApp.get(), "news");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pushWithTheAppClosedShowsNotificationThatOpensThePageAndTheDialog() throws Exception {
		// Driving the activity through pause, stop and destroy leaves no open screen, so the same
		// push must take the notification path instead.
		mApp.pause().stop().destroy();
		push("501", "true");
		AppDriver.waitFor("the notification", () -> notifications().getActiveNotifications().length == 1);
		android.app.Notification notification = notifications().getActiveNotifications()[0].getNotification();
		assertEquals("Summer issue", shadowOf(notification).getContentTitle().toString());
		assertEquals("Our summer news are out", shadowOf(notification).getContentText().toString());
		assertNotNull(shadowOf(notification).getBigPicture());
		assertEquals("Read it", notification.actions[0].title.toString());
		assertEquals("como_notification_01", notification.getChannelId());
		// No dialog has been shown in this test yet; the dialog appears only after the
		// notification is tapped below.
		assertNull(ShadowDialog.getLatestDialog());

		// The pending intent's saved intent is what a tap would start, so building a new
		// ConduitFragAct from it plays the user's tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		ConduitFragAct opened = Robolectric.buildActivity(ConduitFragAct.class, tap).setup().get();
		AppDriver.waitForApp(opened);
		// The tap first opens the page named by the notification's default action, about, and only
		// then shows the same dialog, whose positive button moves on to news.
		assertOpens(opened, "about");
		AlertDialog dialog = waitForDialog();
		assertEquals("Summer issue", shadowOf(dialog).getTitle().toString());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertOpens(opened, "news");
	}

	@Test
	public void pushNamingAnUnknownPageLeavesTheOpenPage() throws Exception {
		push("502", "true");
		AlertDialog dialog = waitForDialog();
		assertEquals("The shop opens soon", shadowOf(dialog).getMessage().toString());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("the dialog to close", () -> !dialog.isShowing());
		assertOpens(mApp.get(), "home");
	}

	@Test
	public void pushesWithNoDataShowNothing() throws Exception {
		// No extra data flag, then a message the backend holds no data for.
		push("501", null);
		push("599", "true");
		// The wait needs exactly two work items under DownloadPushDataWorker's tag, each
		// SUCCEEDED, so both pushes must be handled without failing before the absence of dialog
		// and notification means anything.
		AppDriver.waitFor("the pushes to be handled", () -> {
			List<WorkInfo> works = pushWork();
			return works.size() == 2 && works.stream().allMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED);
		});
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, notifications().getActiveNotifications().length);
	}

	@Test
	public void notificationsSurviveParcelling() throws Exception {
		// The button holds two actions: a jump whose type is the number 2 with pageId and itemId
		// keys, and an admin action whose type is a string.
		JSONObject button = new JSONObject("{\"title\":\"Go\",\"actions\":[{\"type\":2,\"meta\":{\"pageId\":\"news\",\"itemId\":\"7\"}},"
				+ "{\"type\":\"open_admin\",\"meta\":{\"relative\":\"/orders\"}}]}");
		JSONObject json = new JSONObject().put("title", "T").put("text", "Hi").put("sound", "ding.mp3")
				.put("html", "<b>Hi</b>").put("buttons", new org.json.JSONArray().put(button))
				.put("defaultAction", new JSONObject("{\"type\":2,\"meta\":{\"page_id\":\"about\"}}"));

		Notification.InApp inApp = (Notification.InApp) parcelled(new Notification.InApp(json));
		assertEquals("T", inApp.getTitle());
		// The sound is read back as "ding", without its ".mp3" ending.
		assertEquals("ding", inApp.getSound());
		assertEquals("<b>Hi</b>", inApp.getHtml());
		Notification.Action.JumpToPage jump = (Notification.Action.JumpToPage) inApp.getButton(0).getActions().get(0);
		assertEquals("news", jump.getPageId());
		assertEquals("7", jump.getItemId());
		// The same jump kind reports referrer type 1 when it comes from a button, and 2 when it
		// comes from defaultAction below, whose meta uses the page_id key rather than pageId.
		assertEquals(1, jump.getActionPageChangedReferrerType());
		assertEquals("/orders", ((Notification.Action.OpenAdmin) inApp.getButton(0).getActions().get(1)).getRelativePath());

		Notification.NotificationCenter center = (Notification.NotificationCenter) parcelled(new Notification.NotificationCenter(json));
		jump = (Notification.Action.JumpToPage) center.getDefaultAction().get(0);
		assertEquals("about", jump.getPageId());
		assertEquals(2, jump.getActionPageChangedReferrerType());
		assertEquals("Go", center.getButton(0).getTitle());
	}

	/**
	 * Round-trips a notification through a Parcel, so every field checked afterwards must survive
	 * writeToParcel and CREATOR.
	 */
	private static Notification parcelled(Notification notification) {
		Parcel parcel = Parcel.obtain();
		notification.writeToParcel(parcel, 0);
		// Writing leaves the position at the end; rewinding to 0 lets CREATOR read from the first
		// byte.
		parcel.setDataPosition(0);
		Notification read = Notification.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return read;
	}

	/**
	 * Firebase's part: hands the service a message as it delivers one.
	 */
	private static void push(String id, String isExtra) {
		// Builds a data message with the text, the id the backend looks up and, when isExtra is
		// not null, the is_extra flag, then calls onMessageReceived directly on a service created
		// by Robolectric.
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("message", "New push").addData("id", id);
		if (isExtra != null) {
			message.addData("is_extra", isExtra);
		}
		Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(message.build());
	}

	private static List<WorkInfo> pushWork() {
		// The future's get blocks until WorkManager answers; its checked exceptions are rethrown
		// as AssertionError so the method can sit inside a waitFor lambda.
		try {
			return WorkManager.getInstance(RuntimeEnvironment.getApplication())
					.getWorkInfosByTag(DownloadPushDataWorker.class.getName()).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static AlertDialog waitForDialog() {
		// The latest dialog must also be showing, because one that was shown and then dismissed
		// stays the latest.
		AppDriver.waitFor("the push dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void assertOpens(ConduitFragAct activity, String page) {
		// String.valueOf turns a null URL into "null", so while no page is loaded the check just
		// fails and the wait goes on.
		AppDriver.waitFor(page + " to open", () -> String.valueOf(AppDriver.openPageUrl(activity)).endsWith("/web/" + page + ".html"));
	}
}
