package com.zalnovio.app.pages.livealbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The post-a-photo panel of the live album: shows the picked photo with the chosen filter and the
 * watermark, offers the filters as buttons, and hands back the photo as it will be posted.
 */
public class LiveAlbumPicker extends LinearLayout {

	private static final String TAG = "LiveAlbumPicker";

	/**
	 * A colour filter: a 4x5 colour matrix ("matrix", 20 numbers) or a saturation ("saturation",
	 * 0 for black and white, 1 for the photo as it is).
	 */
	public static class ImageFilter {
		private final String mId;
		private final String mTitle;
		private final ColorMatrix mMatrix;

		public ImageFilter(String id, String title, ColorMatrix matrix) {
			mId = id;
			mTitle = title;
			mMatrix = matrix;
		}

		public String getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}

		/**
		 * A filtered copy of the photo.
		 */
		public Bitmap apply(Bitmap src) {
			// The new bitmap is always ARGB_8888 and mutable, so the watermark can be drawn on it.
			// The source stays unchanged.
			Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(mMatrix));
			new Canvas(out).drawBitmap(src, 0, 0, paint);
			return out;
		}
	}

	/**
	 * A band across the bottom of the photo with a text on it.
	 */
	public static class ImageWaterMark {
		private final String mText;
		private final int mTextColor;
		private final int mBackgroundColor;

		public ImageWaterMark(String text, int textColor, int backgroundColor) {
			mText = text;
			mTextColor = textColor;
			mBackgroundColor = backgroundColor;
		}

		public String getText() {
			return mText;
		}

		/**
		 * Draws the watermark on the photo; the band is an eighth of the photo's height.
		 */
		public void draw(Bitmap photo) {
			Canvas canvas = new Canvas(photo);
			// Example: an 800-pixel-high photo gets a 100-pixel band and 70-pixel text. The text
			// is right-aligned 30 pixels from the right edge, with its baseline 25 pixels above
			// the bottom.
			float band = photo.getHeight() / 8f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(mBackgroundColor);
			canvas.drawRect(0, photo.getHeight() - band, photo.getWidth(), photo.getHeight(), paint);
			paint.setColor(mTextColor);
			paint.setTextSize(band * 0.7f);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(mText, photo.getWidth() - band * 0.3f, photo.getHeight() - band * 0.25f, paint);
		}
	}

	/**
	 * The filter a JSON entry describes ("id", "title", and "matrix" or "saturation"), or null for
	 * no entry.
	 */
	public static ImageFilter parseFilter(JSONObject json) {
		if (json == null) {
			return null;
		}
		ColorMatrix matrix = new ColorMatrix();
		JSONArray values = json.optJSONArray("matrix");
		// Any length other than 20 falls back to saturation, since ColorMatrix.set expects 20
		// values. A non-numeric entry reads as NaN.
		if (values != null && values.length() == 20) {
			float[] array = new float[20];
			for (int i = 0; i < array.length; i++) {
				array[i] = (float) values.optDouble(i);
			}
			matrix.set(array);
		} else {
			// The default of 1 leaves colours unchanged.
			matrix.setSaturation((float) json.optDouble("saturation", 1));
		}
		return new ImageFilter(json.optString("id"), json.optString("title"), matrix);
	}

	/**
	 * The watermark a JSON entry describes ("text", "color", "background"); without one, the app's
	 * name in white on a dark band.
	 */
	public static ImageWaterMark parseWaterMark(JSONObject json) {
		String text = null;
		int color = Color.WHITE;
		// Black with alpha 0x80, about half transparent.
		int background = 0x80000000;
		if (json != null) {
			// Only a missing "text" falls back to the application label.
			text = json.optString("text", null);
			// optString gives "" for a missing key, which parseColor turns into the fallback.
			color = parseColor(json.optString("color"), color);
			background = parseColor(json.optString("background"), background);
		}
		if (text == null) {
			text = Injector.getInstance().inject(IAppData.class).getApplicationLabel();
		}
		return new ImageWaterMark(text, color, background);
	}

	private static int parseColor(String value, int fallback) {
		// value is never null here, because callers pass optString results.
		if (value.isEmpty()) {
			return fallback;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * The original photo. Every preview and getselectedBitmap call builds a new bitmap from it.
	 */
	private Bitmap mImage;
	private ImageWaterMark mWaterMark;
	private ImageFilter mSelectedFilter;
	private Runnable mFilterApplier;

	public LiveAlbumPicker(Context context) {
		super(context);
	}

	public LiveAlbumPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the photo and offers the filters, if any; the watermark, when there is one, goes on
	 * whatever filter is chosen.
	 */
	public void setLiveAlbumImage(Bitmap image, List<ImageFilter> filters, ImageWaterMark waterMark) {
		mImage = image;
		mWaterMark = waterMark;
		// A new photo starts with no filter.
		mSelectedFilter = null;
		// The live_album_picker_filters and live_album_picker_image views must already be in this
		// layout.
		LinearLayout filtersView = (LinearLayout) findViewById(R.id.live_album_picker_filters);
		// Buttons from an earlier photo are removed, so repeated calls don't pile up filters.
		filtersView.removeAllViews();
		// Null filters shows no buttons.
		for (final ImageFilter filter : filters != null ? filters : new ArrayList<ImageFilter>()) {
			Button button = new Button(getContext());
			button.setText(filter.getTitle());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFilter(filter);
				}
			});
			filtersView.addView(button);
		}
		showPreview();
	}

	/**
	 * Chooses the filter; the preview follows once the filter is applied, after any application
	 * still waiting is dropped.
	 */
	public void selectFilter(ImageFilter filter) {
		mSelectedFilter = filter;
		// Cancelling first leaves at most one pending preview, so quick taps render only the last
		// filter chosen.
		cancelCurrnetFilterApplier();
		mFilterApplier = new Runnable() {
			@Override
			public void run() {
				// Cleared so cancelCurrnetFilterApplier has nothing to drop once this has run.
				mFilterApplier = null;
				showPreview();
			}
		};
		// Posted to the view's queue, so the click returns before the bitmap work.
		// getselectedBitmap already uses the new filter before the preview runs.
		post(mFilterApplier);
	}

	public ImageFilter getSelectedFilter() {
		return mSelectedFilter;
	}

	/**
	 * Drops a filter application that has not run yet.
	 */
	public void cancelCurrnetFilterApplier() {
		if (mFilterApplier != null) {
			removeCallbacks(mFilterApplier);
			mFilterApplier = null;
		}
	}

	/**
	 * The photo as it will be posted: a new bitmap with the chosen filter and the watermark.
	 */
	public Bitmap getselectedBitmap() {
		// Needs setLiveAlbumImage first. Each call allocates a full-size bitmap, and the mutable
		// copy keeps the watermark off mImage.
		Bitmap out = mSelectedFilter != null ? mSelectedFilter.apply(mImage) : mImage.copy(Bitmap.Config.ARGB_8888, true);
		if (mWaterMark != null) {
			mWaterMark.draw(out);
		}
		return out;
	}

	private void showPreview() {
		// Nothing to show until a photo is set.
		if (mImage != null) {
			((ImageView) findViewById(R.id.live_album_picker_image)).setImageBitmap(getselectedBitmap());
		}
	}
}
