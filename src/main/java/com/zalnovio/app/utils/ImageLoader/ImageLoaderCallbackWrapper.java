package com.zalnovio.app.utils.ImageLoader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Receives an image that ImageLoader fetched by URL, so the caller can process it before showing
 * it. When a callback is given the loader does not set the image itself: success has to put the
 * bitmap into the view. It is called only when a bitmap was loaded.
 */
public abstract class ImageLoaderCallbackWrapper {

	/**
	 * @param url the requested URL
	 * @param view the view the image was requested for
	 * @param bm the loaded bitmap, never null
	 * @param loadedFrom where the bitmap came from: one of AjaxStatus.MEMORY, FILE or NETWORK
	 */
	public abstract void success(String url, ImageView view, Bitmap bm, int loadedFrom);
}
