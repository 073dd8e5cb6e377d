/*
 * Works the live album page through ConduitFragAct against the backend started with the
 * "livealbum" page, launched afresh in setUp for each test. The posting tests chain
 * openOpeningNight, then takePhoto or pickPhoto, both of which open the add-photo dialog through
 * choose, then postPhoto. They then check the page texts, the latest toast and the uploads the
 * backend recorded. The picture test instead inflates LiveAlbumPicker on its own and reads pixels,
 * which is why it runs with native graphics.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalnovio.app.pages.livealbum.CameraAppStandIn;
import com.zalnovio.app.pages.livealbum.LiveAlbumPicker;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The live album page: its albums, an album's photos, posting a photo from the camera app with the
 * watermark; the filter and watermark on a picture, and a refused upload of a picked photo.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAlbumPageTest {
	/**
	 * Started fresh in setUp for each test and stopped in tearDown.
	 */
	private BackendStub mBackend;
	private ConduitFragAct mActivity;

	@Before
	public void setUp() throws Exception {
		mBackend = BackendStub.start(0, "livealbum");
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void postsAPhotoFromTheCameraAppAtTheTopOfTheAlbum() throws Exception {
		openOpeningNight();
		takePhoto();
		postPhoto("Our table");
		AppDriver.waitFor("the new photo", () -> pageTexts().contains("Our table"));
		// The count goes from the album's "2" to "3" once the new photo is in.
		assertTrue(pageTexts().containsAll(List.of("by Dana Levi", "3")));
		// Child 0 is the album's header, so child 1 is the top photo row.
		assertTrue(AppDriver.texts(photos().getChildAt(1)).contains("Our table"));
		assertEquals("Your photo is being published", ShadowToast.getTextOfLatestToast());
		// The only recorded upload, carrying the album id, the poster's name and a non-empty
		// image.
		JSONObject upload = mBackend.getLiveAlbumUploads().get(0);
		assertEquals("opening-night", upload.getString("album"));
		assertEquals("Dana Levi", upload.getString("username"));
		assertTrue(upload.getInt("size") > 0);
	}

	@Test
	public void refusedUploadSaysSoAndLeavesTheAlbum() throws Exception {
		// Refusal is switched on before the album opens, so the post that follows meets it.
		mBackend.setUploadsRefused(true);
		openOpeningNight();
		pickPhoto();
		postPhoto("Not today");
		AppDriver.waitFor("the failure", () -> "Uploading the photo failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pageTexts().contains("Not today"));
		assertTrue(mBackend.getLiveAlbumUploads().isEmpty());
		// Position 0 is the header and positions 1 and 2 are the album's two photos, so selecting
		// 2 shows its last photo, proving that the refused post added no row.
		photos().setSelection(2);
		AppDriver.waitFor("the album's last photo", () -> pageTexts().containsAll(List.of("The new bar", "by Omer Tal")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void filterAndWatermarkGoOnThePostedPicture() throws Exception {
		LiveAlbumPicker picker = (LiveAlbumPicker) LayoutInflater.from(mActivity).inflate(R.layout.live_album_post_picture, null);
		// A plain red 16x16 picture, so any pixel shows the effect of the filter or the watermark.
		Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// One filter with saturation 0 and a watermark with a blue background.
		picker.setLiveAlbumImage(red, List.of(LiveAlbumPicker.parseFilter(new JSONObject("{\"id\":\"mono\",\"title\":\"Mono\",\"saturation\":0}"))),
				LiveAlbumPicker.parseWaterMark(new JSONObject("{\"text\":\"Z\",\"background\":\"#0000FF\"}")));
		// Before any filter is chosen, the selected bitmap is the picture as given.
		assertEquals(Color.RED, picker.getselectedBitmap().getPixel(0, 0));

		findButton(picker, "Mono").performClick();
		// Runs the work the filter click posted to the main looper, so the filtered bitmap is
		// ready before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap posted = picker.getselectedBitmap();
		int top = posted.getPixel(0, 0);
		// A top pixel with equal red, green and blue that is above zero shows that the red was
		// turned to grey rather than to black.
		assertTrue(Color.red(top) == Color.green(top) && Color.green(top) == Color.blue(top) && Color.red(top) > 0);
		// The bottom row (y 15 of 16) carries the watermark's blue background.
		assertEquals(Color.BLUE, posted.getPixel(0, 15));
		// The source bitmap keeps its red, so the filter and watermark were drawn on another
		// bitmap.
		assertEquals(Color.RED, red.getPixel(0, 0));
	}

	private void openOpeningNight() {
		AppDriver.waitFor("the albums", () -> pageTexts().containsAll(List.of("Opening night", "Summer terrace")));
		ListView albums = mActivity.findViewById(R.id.live_album_listview);
		// Opens the first album, "Opening night".
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		AppDriver.waitFor("the photos", () -> pageTexts().containsAll(List.of("2", "First toast", "by Noa Katz")));
	}

	/**
	 * Taps add-photo and presses one button of the choice dialog (positive for the camera,
	 * negative for the gallery, as the callers use them), then idles so the resulting activity
	 * start is recorded.
	 */
	private void choose(int button) {
		mActivity.findViewById(R.id.add_photo_btn_background).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes a photo: the camera app the page's intent starts runs, and its result goes back to the
	 * page.
	 */
	private void takePhoto() {
		choose(DialogInterface.BUTTON_POSITIVE);
		Intent capture = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// The capture intent must resolve to CameraAppStandIn in this package, which is what lets
		// the test run it.
		assertEquals(CameraAppStandIn.class.getName(), capture.resolveActivity(mActivity.getPackageManager()).getClassName());
		CameraAppStandIn camera = Robolectric.buildActivity(CameraAppStandIn.class, new Intent(capture)).setup().get();
		// The camera activity finishes during setup, so its result code and intent are ready to
		// hand back.
		assertTrue(camera.isFinishing());
		// Delivers the camera's result to the page as the system would, matched to the original
		// capture intent.
		shadowOf(mActivity).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks a photo from the gallery.
	 */
	private void pickPhoto() throws Exception {
		choose(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Writes a real 40x30 PNG into the cache directory, so the page has a decodable file
		// behind the returned file URI.
		File photo = new File(mActivity.getCacheDir(), "picked.png");
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 60, 40));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Posts the photo in the post dialog, with the watermark, with the message.
	 */
	private void postPhoto(String message) {
		// Takes the most recent dialog as the post dialog, so takePhoto or pickPhoto must run
		// first.
		Dialog post = ShadowDialog.getLatestDialog();
		((EditText) post.findViewById(R.id.live_album_message)).setText(message);
		post.findViewById(R.id.live_album_send_image).performClick();
	}

	private static View findButton(ViewGroup root, String text) {
		View found = null;
		// Depth-first search that stops at the first Button whose text matches; it returns null if
		// none matches, and the caller's click then throws.
		for (int i = 0; i < root.getChildCount() && found == null; i++) {
			View child = root.getChildAt(i);
			if (child instanceof android.widget.Button && text.equals(((android.widget.Button) child).getText().toString())) {
				found = child;
			} else if (child instanceof ViewGroup) {
				found = findButton((ViewGroup) child, text);
			}
		}
		return found;
	}

	/**
	 * The album's list: its header, then a row per photo.
	 */
	private ListView photos() {
		// Scoped to app_content, so that only the current page's list is found.
		return mActivity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
	}

	private List<String> pageTexts() {
		return AppDriver.texts(mActivity.findViewById(R.id.app_content));
	}
}
