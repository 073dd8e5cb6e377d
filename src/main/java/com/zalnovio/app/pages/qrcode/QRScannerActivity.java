package com.zalnovio.app.pages.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.devicestub.QRCamera;

import java.io.File;

/**
 * Reads a frame from the camera and decodes the QR code in it with ZXing; the text found goes
 * back to the caller as the "resultLink" extra. Extras QR_HEADER_LMS, QR_BOTTOM_LMS and
 * QR_LINK_FOUND_LMS name the texts shown over, under and when a code is found. A frame with no
 * code keeps the scanner open; back cancels it.
 */
public class QRScannerActivity extends Activity {

	private static final String TAG = QRScannerActivity.class.getName();
	public static final String QR_HEADER_LMS = "QR_HEADER_LMS";
	public static final String QR_BOTTOM_LMS = "QR_BOTTOM_LMS";
	public static final String QR_LINK_FOUND_LMS = "QR_LINK_FOUND_LMS";
	/**
	 * Localization keys passed to translate(). They are used when the caller gives no extra for a
	 * text.
	 */
	private static final String DEFAULT_HEADER = "{$HtmlTextQRScanTitle}";
	private static final String DEFAULT_BOTTOM = "{$HtmlTextQRScanSubTitle}";
	private static final String DEFAULT_LINK_FOUND = "{$HtmlTextQRScanLinkFoundTitle}";
	private static final String NO_CODE = "{$HtmlTextQRScanNoCode}";

	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_scanner_activity);
		((TextView) findViewById(R.id.qr_header)).setText(translate(extra(QR_HEADER_LMS, DEFAULT_HEADER)));
		((TextView) findViewById(R.id.qr_bottom_text)).setText(translate(extra(QR_BOTTOM_LMS, DEFAULT_BOTTOM)));
		mStatus = (TextView) findViewById(R.id.qr_status);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scans on every resume, so coming back to the activity after a frame with no code tries
		// again.
		scanFrame();
	}

	private void scanFrame() {
		File picture = QRCamera.takePicture(this);
		// No picture, or a file that can't be decoded as an image, counts the same as a frame with
		// no code.
		Bitmap frame = picture != null ? BitmapFactory.decodeFile(picture.getAbsolutePath()) : null;
		String text = frame != null ? decode(frame) : null;
		if (text == null) {
			// Stays open showing the no-code text; the next onResume scans again.
			mStatus.setText(translate(NO_CODE));
			return;
		}
		((ImageView) findViewById(R.id.qr_preview)).setImageBitmap(frame);
		mStatus.setText(translate(extra(QR_LINK_FOUND_LMS, DEFAULT_LINK_FOUND)) + "\n" + text);
		Intent result = new Intent();
		// The same key QRScannerPreResultsFragment uses to read the found text.
		result.putExtra(QRScannerPreResultsFragment.RESULT_LINK, text);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The text of the QR code in the frame, or null when it holds none.
	 */
	private String decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		// One int per pixel: a 4000x3000 frame needs 12,000,000 ints, or 48 MB.
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		try {
			// MultiFormatReader with no hints tries every format it supports, so other barcodes
			// can be returned as well as QR codes.
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			Utils.Log.i(TAG, "No code in the frame");
			return null;
		}
	}

	private String extra(String name, String fallback) {
		String value = getIntent().getStringExtra(name);
		// An extra that is present but empty is used as is, not the fallback.
		return value != null ? value : fallback;
	}

	private String translate(String key) {
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key, null, null);
	}
}
