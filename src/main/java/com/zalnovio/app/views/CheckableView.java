/*
 * A plain View that holds a checked flag and exposes it as state_checked in its drawable state, so
 * a selector drawable can draw the checked and unchecked looks. setChecked and toggle call
 * refreshDrawableState, which rebuilds the state through onCreateDrawableState.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * simple view to support drawable selectors
 */
public class CheckableView extends View implements Checkable {
	
	private static final int[] CheckedStateSet = { android.R.attr.state_checked };
	private boolean mChecked = false;

	public CheckableView(Context context) {
		super(context);
	}
	public CheckableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CheckableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		mChecked = !mChecked;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the checked state that may be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CheckedStateSet);
		}
		return drawableState;
	}

}
