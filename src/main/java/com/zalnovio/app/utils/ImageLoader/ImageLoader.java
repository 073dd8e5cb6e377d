package com.zalnovio.app.utils.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.Utils;

/**
 * Puts images into ImageViews: remote ones by URL through android-query, which keeps them in its
 * memory and file caches, and local ones by resource id. A URL load into a view replaces any
 * load still pending for the same view, so recycled list rows show the latest request only.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	/** Length of the fade-in of a resource image, in ms. */
	private static final int FADE_IN_DURATION = 1000;

	/**
	 * Not volatile and not synchronized; see getInstance.
	 */
	private static ImageLoader sInstance;

	private ImageLoader() {
	}

	/**
	 * Lazy singleton without synchronization; it is meant to be called from the UI thread.
	 */
	public static ImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new ImageLoader();
		}
		return sInstance;
	}

	/**
	 * Loads the image at url into view. A failed load leaves the view empty.
	 */
	public void loadImage(ImageView view, String url) {
		// The two flags turn on android-query's memory and file caches.
		new AQuery(view).image(url, true, true);
	}

	/**
	 * Loads the image at url into view, showing the placeholder resource while it loads and in its
	 * place when the load fails. Images fetched from the network fade in.
	 */
	public void loadImage(ImageView view, String url, int placeholderResId) {
		// The placeholder bitmap is decoded once and then kept in android-query's memory cache.
		// Non-bitmap resources give null, and then only the failure fallback is shown.
		Bitmap placeholder = BitmapAjaxCallback.getMemoryCached(view.getContext(), placeholderResId);
		// Target width 0 keeps the full image size. placeholderResId is also the fallback shown on
		// failure, and the preset bitmap is shown while loading.
		new AQuery(view).image(url, true, true, 0, placeholderResId, placeholder, AQuery.FADE_IN_NETWORK);
	}

	/**
	 * Loads the image at url and hands it to callback instead of setting it: the callback decides
	 * what the view shows. A failed load clears the view and does not call the callback.
	 */
	public void loadImage(ImageView view, String url, final ImageLoaderCallbackWrapper callback) {
		BitmapAjaxCallback ajaxCallback = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView imageView, Bitmap bm, AjaxStatus status) {
				if (bm != null) {
					callback.success(url, imageView, bm, status.getSource());
				} else {
					Utils.Log.w(TAG, "Failed loading " + url + ", code " + status.getCode());
					// Clearing keeps a recycled row from showing the image of its earlier request.
					imageView.setImageBitmap(null);
				}
			}
		};
		// No fallback resource is given (the second 0), so on failure the view only shows what
		// callback sets.
		new AQuery(view).image(url, true, true, 0, 0, ajaxCallback);
	}

	/**
	 * Shows a drawable or raw image resource, fading it in.
	 */
	public void loadImage(ImageView view, int resId) {
		loadImage(view, resId, true);
	}

	/**
	 * Shows a drawable or raw image resource, fading it in when fadeIn is set. Any URL load still
	 * pending for the view is dropped, so it cannot replace the resource later.
	 */
	public void loadImage(ImageView view, int resId, boolean fadeIn) {
		new AQuery(view).image(resId);
		if (fadeIn) {
			// Alpha goes back to 0 first, so each call fades in from invisible. The view's
			// ViewPropertyAnimator is shared, so setListener(null) drops any listener left by an
			// earlier animation.
			view.setAlpha(0f);
			view.animate().alpha(1f).setDuration(FADE_IN_DURATION).setListener(null);
		}
	}

	/**
	 * Returns the drawable's own bitmap when it is a BitmapDrawable; any other drawable is drawn
	 * into a new bitmap of its intrinsic size (1x1 when it has none, like a color).
	 */
	public static Bitmap getBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// A BitmapDrawable with no bitmap falls through and is drawn like any other drawable.
			if (bitmap != null) {
				// This is the drawable's own bitmap, so changing or recycling it affects the
				// drawable too.
				return bitmap;
			}
		}
		// Drawables with no intrinsic size report -1. Raising it to 1 keeps createBitmap from
		// throwing on a size of 0 or less.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The drawable may be showing in a view, so its bounds are put back after drawing.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return bitmap;
	}
}
