package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its size changes to a listener (see SizeChangedListenerLinearLayout).
 */
public class SizeChangedListenerWebView extends WebView {

	private OnSizeChangedListener mOnSizeChangedListener;

	public SizeChangedListenerWebView(Context context) {
		super(context);
	}

	public SizeChangedListenerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeChangedListenerWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param listener told the new size on every size change; null removes it
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		// One listener at a time; setting another replaces the previous one.
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			// Only the new width and height are passed on; a listener needing the old size keeps
			// it itself.
			mOnSizeChangedListener.onSizeChanged(w, h);
		}
	}
}
