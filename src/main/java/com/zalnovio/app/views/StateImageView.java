package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is tinted by state: the color picked from its state colors for the
 * current drawable state (pressed, selected, checked...) is applied as a color filter each time
 * the state changes. Without state colors the image is left as it is; with no color for the
 * current state it shows untinted.
 */
public class StateImageView extends ImageView {

	private ColorStateList mStateColors;

	public StateImageView(Context context) {
		super(context);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * May be null when no colors were set yet.
	 */
	public ColorStateList getStateColors() {
		return mStateColors;
	}

	public void setStateColors(ColorStateList stateColors) {
		mStateColors = stateColors;
		applyStateColor();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		applyStateColor();
	}

	private void applyStateColor() {
		if (mStateColors == null) {
			return;
		}
		// 0 is never a state color (the color template skips fully transparent colors), so it
		// marks a state without one.
		int color = mStateColors.getColorForState(getDrawableState(), 0);
		if (color != 0) {
			setColorFilter(color);
		} else {
			clearColorFilter();
		}
	}
}
