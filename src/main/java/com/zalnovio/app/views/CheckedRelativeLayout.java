/*
 * Holds a checked flag and, through onCreateDrawableState, adds state_checked to the layout's
 * drawable state whenever the flag is set, so selector backgrounds switch when setChecked or
 * toggle runs.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can be checked, so its drawable selectors react to state_checked.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

	/**
	 * The single state merged in when checked; the extra slot requested below is for it.
	 */
	private static final int[] CheckedStateSet = { android.R.attr.state_checked };
	private boolean mChecked = false;

	public CheckedRelativeLayout(Context context) {
		super(context);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// Called on every set, even an unchanged one; without it the drawables would keep the old
		// state until the next refresh.
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one slot beyond extraSpace so mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CheckedStateSet);
		}
		return drawableState;
	}
}
