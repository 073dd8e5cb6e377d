package com.zalnovio.app.views;

import android.view.View;

/**
 * Told when a checkable view turns checked or unchecked.
 */
public interface OnCheckStateChangeListener {
	/**
	 * CheckedImageView calls this only on a real change, after its drawable state has been
	 * refreshed.
	 */
	public void checkStateChanged(View view, boolean isChecked);
}
