package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image that works as a check box: a click toggles it (unless the interceptor takes the click)
 * and its drawable selectors react to state_checked.
 */
public class CheckedImageView extends ImageView implements Checkable {

	/**
	 * Asked before a click toggles the view; returning true keeps the state as it is.
	 */
	public interface ClickEventInterceptor {
		public boolean interceptClickEvent();
	}

	private static final int[] CheckedStateSet = { android.R.attr.state_checked };
	private boolean mChecked = false;
	private OnCheckStateChangeListener mCheckStateChangeListener;
	private ClickEventInterceptor mClickEventInterceptor;

	public CheckedImageView(Context context) {
		super(context);
	}

	public CheckedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCheckStateChangeListener(OnCheckStateChangeListener listener) {
		mCheckStateChangeListener = listener;
	}

	public void setClickEventInterceptor(ClickEventInterceptor interceptor) {
		mClickEventInterceptor = interceptor;
	}

	@Override
	public boolean performClick() {
		// If the interceptor takes the click, the state stays, no click listener runs, and true
		// reports the click as handled.
		if (mClickEventInterceptor != null && mClickEventInterceptor.interceptClickEvent()) {
			return true;
		}
		// The view toggles before super.performClick, so a click listener set on the view already
		// sees the new checked state.
		toggle();
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change redraws the view and notifies the listener, so calling this again
		// with the same value does nothing.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
			if (mCheckStateChangeListener != null) {
				mCheckStateChangeListener.checkStateChanged(this, checked);
			}
		}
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
	public int[] onCreateDrawableState(int extraSpace) {
		// The extra slot holds state_checked, which mergeDrawableStates writes into the returned
		// array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CheckedStateSet);
		}
		return drawableState;
	}
}
