package com.zalnovio.app.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Crops an image to a circle filling the target size; the corners outside it are transparent.
 */
public class CircleTransformation extends BitmapTransformation {
	private static final String ID = "com.zalnovio.app.utils.glide.CircleTransformation";
	/**
	 * CHARSET is Glide's Key charset. These bytes form the disk cache key, so changing ID sets
	 * earlier cached results apart.
	 */
	private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

	/**
	 * The context is not needed: Glide hands the bitmap pool over in transform.
	 */
	public CircleTransformation(Context context) {
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// The circle's diameter is the smaller of outWidth and outHeight.
		return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
	}

	// All instances transform alike, so they share one cache key.
	@Override
	public boolean equals(Object o) {
		return o instanceof CircleTransformation;
	}

	@Override
	public int hashCode() {
		// Must agree with equals, so every instance hashes alike.
		return ID.hashCode();
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		messageDigest.update(ID_BYTES);
	}
}
