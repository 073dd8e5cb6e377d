package com.zalnovio.devicestub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Stand-in for the device camera the receipt scan screen takes the receipt's picture with. There
 * is no camera here, so it hands back a plain picture of a receipt: a white slip with grey lines.
 */
public final class ReceiptCamera {

	private static final int WIDTH = 120;
	private static final int HEIGHT = 200;

	private ReceiptCamera() {
	}

	public static Bitmap takePicture(Context context) {
		Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.WHITE);
		Paint line = new Paint();
		line.setColor(Color.GRAY);
		for (int y = 20; y < HEIGHT - 20; y += 16) {
			canvas.drawRect(10, y, WIDTH - 10, y + 4, line);
		}
		return picture;
	}
}
