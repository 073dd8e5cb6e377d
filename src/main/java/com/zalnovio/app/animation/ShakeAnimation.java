/*
 * Builds a translationX keyframe list and runs it through one ObjectAnimator, calling notifyEnd
 * when it finishes; the setters return this so they chain before animate.
 */
package com.zalnovio.app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shakes a view sideways: each shake moves it left and right and back, all shakes together lasting
 * the duration.
 */
public class ShakeAnimation extends AbstractAnimation {

	private static final float SHAKE_DISTANCE_DP = 10f;

	private int mNumOfShakes = 2;

	public ShakeAnimation(View view) {
		super(view);
	}

	public ShakeAnimation setNumOfShakes(int numOfShakes) {
		mNumOfShakes = numOfShakes;
		return this;
	}

	public ShakeAnimation setDuration(long duration) {
		mDuration = duration;
		return this;
	}

	@Override
	public void animate() {
		// 10dp in pixels: at density 2 the view moves 20 pixels each way.
		float distance = SHAKE_DISTANCE_DP * mView.getResources().getDisplayMetrics().density;
		// Four keyframes per shake plus a closing 0: two shakes give 0, -d, 0, d, 0, -d, 0, d, 0,
		// so the view ends where it started.
		float[] values = new float[mNumOfShakes * 4 + 1];
		for (int i = 0; i < mNumOfShakes; i++) {
			values[i * 4] = 0;
			values[i * 4 + 1] = -distance;
			values[i * 4 + 2] = 0;
			values[i * 4 + 3] = distance;
		}
		values[values.length - 1] = 0;
		ObjectAnimator animator = ObjectAnimator.ofFloat(mView, "translationX", values);
		animator.setDuration(mDuration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				notifyEnd();
			}
		});
		animator.start();
	}
}
