package com.zalnovio.app.views;

/**
 * Told the new size of a view each time its size changes (see EllipsizingTextView and
 * SizeChangedListenerLinearLayout).
 */
public interface OnSizeChangedListener {

	/**
	 * @param w the new width in pixels
	 * @param h the new height in pixels
	 */
	public void onSizeChanged(int w, int h);
}
