package com.zalnovio.app.views;

import android.graphics.Canvas;

/**
 * Told each time a view draws itself (see SizeChangedListenerLinearLayout).
 */
public interface OnDrawListener {

	/**
	 * Called after the view has drawn its own content on the canvas.
	 */
	public void onDraw(Canvas c);
}
