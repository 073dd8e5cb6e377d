package com.zalnovio.app.animation;

import android.view.animation.Interpolator;

/**
 * Moves past the end and settles back, pulled by a tension (2 by default), as an overshoot does.
 */
public class TensionInterpolator implements Interpolator {

	private final float mTension;

	public TensionInterpolator() {
		this(2.0f);
	}

	public TensionInterpolator(float tension) {
		mTension = tension;
	}

	@Override
	public float getInterpolation(float t) {
		// Shifted so that t 0 gives 0 and t 1 gives 1; with tension 2, t 0.8 gives 1.056, past the
		// end.
		t -= 1.0f;
		return t * t * ((mTension + 1) * t + mTension) + 1.0f;
	}
}
