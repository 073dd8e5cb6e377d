package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.zalnovio.app.views.CustomRatingBar;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * The reports page: a form of every control kind (stubs/data/app.json), sent to the stand-in.
 * Controls in the form's order: 0 name, 1 email, 2 details, 3 urgent, 4 kind, 5 area, 6 rating,
 * 7 day, 8 time, 9 location, 10 photo (the inactive field is left out).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsPageTest {
	/**
	 * Fixed picture bytes written as the picked or captured photo; the report must carry them back
	 * Base64-encoded with NO_WRAP, so without line breaks.
	 */
	private static final byte[] PHOTO = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

	private BackendStub mBackend;
	private ConduitFragAct mActivity;

	@After
	public void tearDown() {
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	private void open() throws Exception {
		// FileProvider keeps the folders it shares across tests; each test has its own folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		mBackend = BackendStub.start(0, "reports");
		// Granted before launch, ahead of the location control that shareLocation and the last
		// test use.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
		AppDriver.waitFor("the report form", () -> AppDriver.isShown(mActivity, R.id.report_page_send_btn));
	}

	private View control(int index) {
		// Relies on the controls container holding one child per active field in form order, as
		// listed above; an added or removed field shifts every later index.
		return ((ViewGroup) mActivity.findViewById(R.id.report_page_controls_container)).getChildAt(index);
	}

	private void type(int index, String text) {
		((TextInputLayout) control(index)).getEditText().setText(text);
	}

	private String error(int index) {
		CharSequence error = ((TextInputLayout) control(index)).getError();
		// getError is null while a field has no mark, which the tests compare with assertNull.
		return error == null ? null : error.toString();
	}

	private int background(View view) {
		// Gives the drawable resource id the background was built from, so error and normal states
		// compare against R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void send() {
		mActivity.findViewById(R.id.report_page_send_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickDateAndTime() {
		((TextInputLayout) control(7)).getEditText().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the day field opens a DatePickerDialog, which is the latest dialog once the
		// looper has run.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 4 is May: the form should send day 1715904000, the
		// seconds from 1970 to 2024-05-17 00:00 UTC.
		date.updateDate(2024, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((TextInputLayout) control(8)).getEditText().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fillChoices() {
		// Checks the urgent box, clicks the Noise radio, picks spinner entry 2, which the report
		// carries as South, and sets four stars; this clears the marks on controls 3, 4 and 5.
		control(3).performClick();
		ViewGroup kinds = control(4).findViewById(R.id.report_control_radio_group);
		for (int i = 0; i < kinds.getChildCount(); i++) {
			if ("Noise".equals(((RadioButton) kinds.getChildAt(i)).getText().toString())) {
				kinds.getChildAt(i).performClick();
			}
		}
		((Spinner) control(5).findViewById(R.id.report_page_combobox_spinner)).setSelection(2);
		((CustomRatingBar) control(6).findViewById(R.id.customRatingBar)).setRating(4);
	}

	/** Checks the location box and lets the device report where it is. */
	private void shareLocation() {
		// The box is clicked before the fix arrives; the report should then carry the fix's
		// latitude, longitude and accuracy under "where".
		control(9).performClick();
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(32.08);
		location.setLongitude(34.78);
		location.setAccuracy(12);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the photo control and answers the chooser with a picked picture, or as the camera. */
	private void addPhoto(boolean camera) throws Exception {
		control(10).performClick();
		// The photo control starts a chooser for a result; that intent is taken from the
		// activity's queue so its result can be fed back below.
		Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent result = new Intent();
		if (camera) {
			// The chooser's first initial intent is the camera capture; its EXTRA_OUTPUT uri says
			// where the photo should land.
			Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			// The camera writes the file behind the shared content uri (pictures/<name>).
			Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The file goes into the external pictures folder under the uri's last segment, and
			// the result intent stays without data, so the photo can only be read from that file.
			Files.write(new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					output.getLastPathSegment()).toPath(), PHOTO);
		} else {
			File file = File.createTempFile("photo", ".png");
			Files.write(file.toPath(), PHOTO);
			// For a picked picture the result carries a file uri to a temporary copy of the bytes.
			result.setData(Uri.fromFile(file));
		}
		// receiveResult matches the result to the chooser intent that was started, delivering
		// RESULT_OK as if the user had finished.
		shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fillingEveryControlAndSendingLeavesTheReportWithTheStandIn() throws Exception {
		open();
		List<String> texts = AppDriver.texts(mActivity.findViewById(R.id.app_content));
		// The joined text list serves as the failure message, showing everything on screen when a
		// label is missing.
		assertTrue(texts.toString(), texts.containsAll(List.of("Report an issue", "Tell us what went wrong and where.", "Send",
				"Urgent *", "Kind *", "Damage", "Noise", "Add my location *", "Photo *")));
		// The inactive field is neither shown nor, below, sent under its key "old".
		assertFalse(texts.contains("Retired field"));

		type(0, "Ada");
		type(1, "ada@example.com");
		type(2, "The lamp on the corner is broken");
		fillChoices();
		pickDateAndTime();
		shareLocation();
		addPhoto(false);
		send();
		AppDriver.waitFor("the report", () -> mBackend.getReports().size() == 1);

		JSONObject report = mBackend.getReports().get(0);
		// formId and version come from the form definition; version is compared as the string "3".
		assertEquals("report-issue", report.getString("formId"));
		assertEquals("3", report.getString("version"));
		JSONObject data = report.getJSONObject("formData");
		assertEquals("Ada", data.getString("name"));
		assertEquals("ada@example.com", data.getString("email"));
		assertEquals("The lamp on the corner is broken", data.getString("details"));
		assertTrue(data.getBoolean("urgent"));
		assertEquals("Noise", data.getString("kind"));
		assertEquals("South", data.getString("area"));
		assertEquals(4, data.getInt("rating"));
		assertEquals(1715904000L, data.getLong("day"));
		assertEquals(52200, data.getInt("time"));
		assertEquals(32.08, data.getJSONObject("where").getDouble("latitude"), 1e-9);
		assertEquals(34.78, data.getJSONObject("where").getDouble("longitude"), 1e-9);
		assertEquals(12, data.getJSONObject("where").getDouble("accuracy"), 1e-9);
		assertEquals(Base64.encodeToString(PHOTO, Base64.NO_WRAP), data.getString("photo"));
		assertFalse(data.has("old"));

		// After sending, the thanks text appears and the fields are cleared, checked here on the
		// name and the day.
		AppDriver.waitFor("the thanks", () -> AppDriver.texts(mActivity.getWindow().getDecorView())
				.contains("Thanks, we got your report"));
		assertEquals("", ((TextInputLayout) control(0)).getEditText().getText().toString());
		assertEquals("", ((TextInputLayout) control(7)).getEditText().getText().toString());
	}

	@Test
	public void aMissingMandatoryFieldIsMarkedAndNothingIsSent() throws Exception {
		open();
		// Sending the untouched form marks each mandatory field: text fields get an error text,
		// the optional email stays unmarked, and the choice controls switch to error backgrounds.
		send();
		assertEquals("Name is required", error(0));
		assertNull(error(1));
		assertEquals("What happened is required", error(2));
		assertEquals("Day is required", error(7));
		assertEquals("Time is required", error(8));
		assertEquals(R.drawable.bg_white_transparent_rounded_with_error_border_2dp,
				background(control(3).findViewById(R.id.report_page_checkbox)));
		assertEquals(R.drawable.field_error_bg_thin, background(control(4)));
		// The radio group shows its mark through a separate image rather than an error text.
		assertTrue(AppDriver.isShown(mActivity, R.id.report_control_radio_error_img));
		assertEquals(R.drawable.bg_white_transparent_rounded_with_error_border_20dp, background(control(5)));
		assertEquals(R.drawable.bg_white_transparent_rounded_with_error_border_2dp, background(control(10)));
		AppDriver.waitFor("the warning", () -> AppDriver.texts(mActivity.getWindow().getDecorView())
				.contains("Please fill all mandatory fields"));

		// Filling a field takes its mark away; the rest keep theirs and still nothing goes out.
		type(0, "Ada");
		// The checkbox, radio group and spinner lose their marks and go back to their normal
		// backgrounds.
		fillChoices();
		assertNull(error(0));
		assertEquals(R.drawable.bg_white_transparent_rounded_2dp, background(control(3).findViewById(R.id.report_page_checkbox)));
		assertFalse(AppDriver.isShown(mActivity, R.id.report_control_radio_error_img));
		assertEquals(R.drawable.bg_white_transparent_rounded_20dp, background(control(5)));
		send();
		assertEquals("What happened is required", error(2));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mBackend.getReports().isEmpty());
	}

	@Test
	public void anEmailFieldTakesOnlyAnAddressTheLocationOnlyAFixAndThePhotoMayComeFromTheCamera() throws Exception {
		open();
		type(0, "Ada");
		type(1, "not an address");
		type(2, "Broken lamp");
		fillChoices();
		pickDateAndTime();
		// The photo comes from the camera path; clicking control 9 checks the location box without
		// simulating a fix.
		addPhoto(true);
		control(9).performClick();
		send();
		// The first send is refused because of the email; typing in the field again removes the
		// mark before any further send.
		assertEquals("Please enter a valid e-mail address", error(1));
		type(1, "ada@");
		assertNull(error(1));

		// An optional email may stay empty; a checked location box without a fix sends no location.
		type(1, "");
		// Emptying the optional email lets the second send go through; the report then holds an
		// empty email string rather than no key, and with the box checked but no fix it holds no
		// "where".
		send();
		AppDriver.waitFor("the report", () -> mBackend.getReports().size() == 1);
		JSONObject data = mBackend.getReports().get(0).getJSONObject("formData");
		assertEquals("", data.getString("email"));
		assertFalse(data.has("where"));
		assertEquals(Base64.encodeToString(PHOTO, Base64.NO_WRAP), data.getString("photo"));
	}
}
