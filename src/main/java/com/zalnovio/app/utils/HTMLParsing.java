package com.zalnovio.app.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Turns HTML into styled text for a TextView.
 */
public class HTMLParsing {

	/**
	 * Returns the styled text of html, meant to be set on textView. Each &lt;img&gt; starts empty
	 * and is fetched in the background; when it arrives it is scaled down to the text width, if
	 * wider, and textView is laid out again to show it. Trailing blank lines that paragraphs
	 * leave at the end are dropped.
	 */
	public static CharSequence transformHtml(TextView textView, String html) {
		Spanned spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, new RemoteImageGetter(textView), null);
		SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
		int end = builder.length();
		// Legacy mode ends each paragraph with newlines. Only trailing whitespace is counted off,
		// so leading and inner blank lines stay, and an all-whitespace result becomes empty.
		while (end > 0 && Character.isWhitespace(builder.charAt(end - 1))) {
			end--;
		}
		// When nothing trails, end equals the length and the delete changes nothing.
		builder.delete(end, builder.length());
		return builder;
	}

	private static class RemoteImageGetter implements Html.ImageGetter {
		private final TextView mTextView;

		private RemoteImageGetter(TextView textView) {
			mTextView = textView;
		}

		@Override
		public Drawable getDrawable(String source) {
			// Returned at once, before the load ends. Its bounds start at 0x0, so the image takes
			// no room in the line until it arrives.
			final RemoteDrawable drawable = new RemoteDrawable();
			// Tying the load to the TextView makes Glide stop it with the view's lifecycle.
			Glide.with(mTextView).load(source).into(new CustomTarget<Drawable>() {
				@Override
				public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
					int width = resource.getIntrinsicWidth();
					int height = resource.getIntrinsicHeight();
					// Before the view is laid out this is 0 or less, and the image keeps its
					// intrinsic size.
					int maxWidth = mTextView.getWidth() - mTextView.getPaddingLeft() - mTextView.getPaddingRight();
					if (maxWidth > 0 && width > maxWidth) {
						// Multiplying before dividing keeps integer precision. For example,
						// 1200x800 in a 600 px text width gives 600x400.
						height = height * maxWidth / width;
						width = maxWidth;
					}
					drawable.setDrawable(resource, width, height);
					// Setting the text again measures the lines anew with the image's real size.
					mTextView.setText(mTextView.getText());
				}

				@Override
				public void onLoadCleared(@Nullable Drawable placeholder) {
					// Glide may reuse the bitmap once cleared, so the reference is dropped and the
					// image shrinks to 0x0.
					drawable.setDrawable(null, 0, 0);
				}
			});
			return drawable;
		}
	}

	/**
	 * The drawable handed to the text for one &lt;img&gt;. It has no size and draws nothing until
	 * the loaded image is set into it.
	 */
	private static class RemoteDrawable extends Drawable {
		private Drawable mDrawable;

		private void setDrawable(Drawable drawable, int width, int height) {
			mDrawable = drawable;
			if (drawable != null) {
				drawable.setBounds(0, 0, width, height);
			}
			setBounds(0, 0, width, height);
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			if (mDrawable != null) {
				mDrawable.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			if (mDrawable != null) {
				mDrawable.setAlpha(alpha);
			}
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			if (mDrawable != null) {
				mDrawable.setColorFilter(colorFilter);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
