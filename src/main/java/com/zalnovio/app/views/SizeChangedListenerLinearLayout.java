package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports its size changes and its draws to a listener each. onDraw only
 * runs when the layout draws itself, so callers that need the draw callback call
 * setWillNotDraw(false).
 */
public class SizeChangedListenerLinearLayout extends LinearLayout {

	/**
	 * Both listeners hold at most one listener each; setting another replaces the previous one.
	 */
	private OnSizeChangedListener mOnSizeChangedListener;
	private OnDrawListener mOnDrawListener;

	public SizeChangedListenerLinearLayout(Context context) {
		super(context);
	}

	public SizeChangedListenerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeChangedListenerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param listener told the new size on every size change; null removes it
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	/**
	 * @param listener told after every draw of this layout; null removes it
	 */
	public void setOnDrawListener(OnDrawListener listener) {
		mOnDrawListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The layout's own size handling runs before the listener hears the new size.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			// Only the new width and height are passed on; a listener needing the old size keeps
			// it itself.
			mOnSizeChangedListener.onSizeChanged(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Children are drawn after onDraw, so whatever the listener draws on this canvas ends up
		// under them.
		super.onDraw(canvas);
		if (mOnDrawListener != null) {
			mOnDrawListener.onDraw(canvas);
		}
	}
}
