/*
 * Exercises the video, audio, photo and PDF pages. start clears FileProvider's static cache,
 * starts the backend with one page and launches ConduitFragAct. Tests then wait on screen texts
 * with waitForText or shows and act with clickItem. Outgoing intents are read from the activity's
 * Robolectric shadow, and screens reached by intent, such as the gallery, are built from that
 * intent with Robolectric.buildActivity. The audio tests first register playable media with
 * ShadowMediaPlayer and bind an AudioService, and the PDF test draws a frame and swipes to move
 * between pages.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.zalnovio.app.audioplayer.AudioService;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.stubs.BackendStub;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The media pages as the user works them from ConduitFragAct against the backend stand-in:
 * videos, the audio page with its player panel, photos with the gallery, and the PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPagesTest {
	/**
	 * Null until start runs, so tearDown stops it only if a test got that far.
	 */
	private BackendStub mBackend;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	/**
	 * The cache is cleared through reflection before the app launches, since it is a private
	 * static map and the launch may already use it.
	 */
	private ConduitFragAct start(String page) throws Exception {
		// FileProvider keeps the folders it shares across tests; each test has its own folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		mBackend = BackendStub.start(0, page);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	private static boolean shows(ConduitFragAct activity, String text) {
		// Matches whole text entries under app_container, not substrings.
		return AppDriver.texts(activity.findViewById(R.id.app_container)).contains(text);
	}

	private static void waitForText(ConduitFragAct activity, String text) {
		AppDriver.waitFor("\"" + text + "\" on screen", () -> shows(activity, text));
	}

	/**
	 * Clicks the list's row that shows the text.
	 */
	private static void clickItem(ConduitFragAct activity, String text) {
		// Only attached child rows are searched; for an AdapterView the click position is the
		// first visible position plus the child index, and other containers get a plain click.
		// Idling the looper afterwards runs the work the click posted, and a missing row fails
		// with an AssertionError.
		ViewGroup list = activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AppDriver.texts(row).contains(text)) {
				if (list instanceof AdapterView) {
					AdapterView<?> rows = (AdapterView<?>) list;
					rows.performItemClick(row, rows.getFirstVisiblePosition() + i, 0);
				} else {
					row.performClick();
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static String playingUrl(ConduitFragAct activity) {
		// Pops the next started activity, so each call consumes one intent, and checks that it is
		// a view intent before returning its data URI.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void videoListOpensAVideoThatPlaysInTheSystemPlayer() throws Exception {
		ConduitFragAct activity = start("video");
		waitForText(activity, "Getting started");
		// The list row shows the formatted view count and the duration.
		assertTrue(shows(activity, "1,234 views"));
		assertTrue(shows(activity, "2:05"));

		clickItem(activity, "Getting started");
		AppDriver.waitFor("the video's details", () -> shows(activity, "A first look at the app."));
		// Tapping the video's image starts the player with its media URL.
		activity.findViewById(R.id.app_content).findViewById(R.id.image).performClick();
		assertEquals(mBackend.getBaseUrl() + "/media/getting-started.mp4", playingUrl(activity));
	}

	@Test
	public void videoWithoutALinkPlaysItsStreamAndHidesAMissingViewCount() throws Exception {
		ConduitFragAct activity = start("video");
		waitForText(activity, "Ordering ahead");
		clickItem(activity, "Ordering ahead");
		AppDriver.waitFor("the video's details", () -> shows(activity, "Order before you arrive."));
		// Checked on the joined text, so "views" anywhere on the page fails the test.
		assertFalse(AppDriver.texts(activity.findViewById(R.id.app_content)).toString().contains("views"));
		activity.findViewById(R.id.app_content).findViewById(R.id.image).performClick();
		assertEquals(mBackend.getBaseUrl() + "/media/ordering-ahead.m3u8", playingUrl(activity));
	}

	private ConduitFragAct startAudio(String... playableTracks) throws Exception {
		for (String track : playableTracks) {
			// ShadowMediaPlayer plays only sources registered here, with a 180000 ms duration that
			// the panel shows as " / 3:00"; any track not listed fails to play, which is what the
			// error test relies on.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
					"http://localhost:" + BackendStub.DEFAULT_PORT + "/media/" + track), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		// The system's part: a bound AudioService hands over its binder.
		AudioService service = Robolectric.setupService(AudioService.class);
		// Makes bindService for AudioService connect to this service's binder, so the page drives
		// the same instance the test built.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
		ConduitFragAct activity = start("audio");
		waitForText(activity, "Evening Sessions");
		AdapterView<?> albums = activity.findViewById(R.id.audio_page_albums_container);
		// Opens the first album, whose tracks include "Low Tide".
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		waitForText(activity, "Low Tide");
		assertTrue(shows(activity, "The Harbour Trio"));
		return activity;
	}

	private static List<String> panel(ConduitFragAct activity) {
		return AppDriver.texts(activity.findViewById(R.id.music_layout_container));
	}

	@Test
	public void audioTrackPlaysPausesSeeksAndSkipsInThePanel() throws Exception {
		ConduitFragAct activity = startAudio("sunrise.mp3", "low-tide.mp3");
		clickItem(activity, "Sunrise");
		AppDriver.waitFor("the panel playing", () -> panel(activity).contains("Sunrise"));
		assertTrue(shows(activity, "Track 01"));
		assertTrue(panel(activity).contains(" / 3:00"));

		// Advancing the main looper's clock by 3 s moves the playing track's progress to 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(panel(activity).toString(), panel(activity).contains("0:03"));

		activity.findViewById(R.id.action_play).performClick(); // pause
		// While paused, another 3 s leave the progress at 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(panel(activity).contains("0:03"));

		activity.findViewById(R.id.action_play).performClick(); // play on, and seek 9 s ahead
		SeekBar seek = activity.findViewById(R.id.action_seek);
		// The existing 3 s plus the 9 s step plus 1 s of idle time give 0:13.
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(panel(activity).toString(), panel(activity).contains("0:13"));

		// Forward skips to the album's next track.
		activity.findViewById(R.id.action_forward).performClick();
		AppDriver.waitFor("the next track", () -> panel(activity).contains("Low Tide"));
	}

	@Test
	public void audioTrackThatCantBePlayedShowsTheError() throws Exception {
		// No media is registered, so the selected track cannot be prepared.
		ConduitFragAct activity = startAudio();
		clickItem(activity, "Sunrise");
		AppDriver.waitFor("the error", () -> panel(activity).contains("This track can't be played"));
	}

	@Test
	public void photoOpensInTheGalleryWhichPagesAndShares() throws Exception {
		ConduitFragAct activity = start("photos");
		// The album header counts the fixture's two photos.
		waitForText(activity, "2 photos");
		assertTrue(shows(activity, "Market day"));
		clickItem(activity, "Market day");

		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		PhotoGalleryActivity galleryActivity = Robolectric.buildActivity(PhotoGalleryActivity.class, gallery).setup().get();
		ViewPager pager = galleryActivity.findViewById(R.id.touchViewPager);
		// The gallery opens at index 1, so "Market day" is the second photo in the intent's list.
		assertEquals(1, pager.getCurrentItem());
		TextView date = galleryActivity.findViewById(R.id.photoDateTextView);
		TextView time = galleryActivity.findViewById(R.id.photoTimeTextView);
		// photos.json's photoTime, in Unix seconds: 1700200000 and 1700049600.
		assertEquals("17/11/2023 05:46", date.getText() + " " + time.getText());
		pager.setCurrentItem(0);
		// Paging to item 0 updates both the date and the time labels.
		assertEquals("15/11/2023 12:00", date.getText() + " " + time.getText());

		// The device's part: external storage is there to save the shared picture in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MaterialToolbar toolbar = galleryActivity.findViewById(R.id.materialToolbar);
		toolbar.getMenu().performIdentifierAction(R.id.item_share, 0);
		// Sharing reaches the chooser only after the picture is saved, so the test waits for the
		// start rather than reading it at once.
		AppDriver.waitFor("the share chooser", () -> shadowOf(galleryActivity).peekNextStartedActivity() != null);
		// The started activity is the chooser, and the send intent travels inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(galleryActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Harbour at dawn", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Exactly one file lands in the external pictures directory, namely the shared picture.
		assertEquals(1, galleryActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
	}

	@Test
	public void photoSharedWithoutExternalStorageGoesAsAContentUri() throws Exception {
		ConduitFragAct activity = start("photos");
		waitForText(activity, "Market day");
		clickItem(activity, "Market day");
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();

		// The device's part: no external storage, so the picture is saved in the app's own files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		((MaterialToolbar) gallery.findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(R.id.item_share, 0);
		AppDriver.waitFor("the share chooser", () -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With no external storage, the picture goes out as a content URI rather than a file URI.
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void emptyPhotoAlbumSaysSo() throws Exception {
		// The backend page whose album has no photos.
		ConduitFragAct activity = start("photos-empty");
		waitForText(activity, "No photos yet");
		assertTrue(shows(activity, "0 photos"));
	}

	@Test
	public void pdfGuideOpensOnItsPagesAndShowsItsPageCount() throws Exception {
		ConduitFragAct activity = start("pdf");
		PDFView viewer = activity.findViewById(R.id.viewer);
		// The viewer's texts include the current page number once the first page is up.
		AppDriver.waitFor("the guide's first page", () -> AppDriver.texts(viewer).contains("1"));
		// The page count appears only after a frame has been drawn.
		drawFrame(activity);
		AppDriver.waitFor("the guide's page count", () -> shows(activity, "1 of 3"));
		// The guide is downloaded exactly once, however many times the viewer renders.
		assertEquals(1, mBackend.getDownloads().stream().filter("guide.pdf"::equals).count());
		assertFalse(AppDriver.isShown(activity, R.id.loading));
		assertFalse(((View) viewer.getParent()).findViewById(R.id.loadingBarIndeterminate).isShown());
		// The actions bar holds a single action for the PDF page.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.actions_container)).getChildCount());

		// Each swipe moves one page, so two swipes go from page 1 to page 3.
		swipeLeft(viewer);
		swipeLeft(viewer);
		AppDriver.waitFor("the last page", () -> shows(activity, "3 of 3") && AppDriver.texts(viewer).contains("3"));
	}

	/**
	 * The display's part: draws a frame of the window, which starts the views' animations.
	 */
	private static void drawFrame(ConduitFragAct activity) {
		View window = activity.getWindow().getDecorView();
		// The bitmap matches the window's size, so the window must already be laid out with a
		// non-zero width and height.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Swipes a finger across the view from its right edge to its left.
	 */
	private static void swipeLeft(View view) {
		// All events share one down time; the moves are spaced 10 ms apart, and the up comes at
		// 110 ms.
		long now = SystemClock.uptimeMillis();
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten equal steps of (width - 20) / 10 pixels; for a width of 1000 that is 98 px a
			// step, from x 990 down to 10.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, view.getWidth() - 10 - i * (view.getWidth() - 20) / 10f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, 10, y, 0));
		// One second of idle time lets the page change settle before the caller checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void pdfThatCantBeDownloadedShowsTheFailure() throws Exception {
		ConduitFragAct activity = start("pdf-missing");
		waitForText(activity, "Couldn't load this page");
		// A failed download leaves the viewer hidden or gone, either of which passes.
		assertFalse(activity.findViewById(R.id.viewer).getVisibility() == View.VISIBLE);
	}
}
