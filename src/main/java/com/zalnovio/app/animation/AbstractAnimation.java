package com.zalnovio.app.animation;

import android.view.View;

/**
 * An animation of one view that lasts a set duration and tells its listener when it ends.
 */
public abstract class AbstractAnimation {

	protected final View mView;
	/**
	 * In milliseconds; subclasses may change it.
	 */
	protected long mDuration = 300;
	protected CustomAnimationListener mListener;

	public AbstractAnimation(View view) {
		mView = view;
	}

	public void setListener(CustomAnimationListener listener) {
		mListener = listener;
	}

	public CustomAnimationListener getListener() {
		return mListener;
	}

	public long getDuration() {
		return mDuration;
	}

	public abstract void animate();

	/**
	 * Subclasses call this when they finish. With no listener set, nothing happens.
	 */
	protected void notifyEnd() {
		if (mListener != null) {
			mListener.onAnimationEnd(this);
		}
	}
}
