package com.zalnovio.app.pages.livealbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Stand-in for the device's camera app (MediaStore.ACTION_IMAGE_CAPTURE), which can't run here:
 * it "takes" a plain sky-blue 640x480 picture at once, writes it as a JPEG to the EXTRA_OUTPUT
 * address it is given and returns RESULT_OK, or RESULT_CANCELED when it can't write there.
 */
public class CameraAppStandIn extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int result = RESULT_CANCELED;
		if (output != null) {
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.rgb(135, 206, 235));
			try {
				OutputStream out = getContentResolver().openOutputStream(output);
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				result = RESULT_OK;
			} catch (Exception e) {
				android.util.Log.e("CameraAppStandIn", "Unable to write the picture", e);
			}
		}
		setResult(result);
		finish();
	}
}
