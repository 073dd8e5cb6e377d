package com.zalnovio.app.views.Particles;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * Throws small images (particles) from a point of the screen over the activity's content: each
 * flies off at a speed and angle drawn from the set ranges, fading out, and is removed when its
 * time to live ends.
 */
public class ParticleSystem {

	private final Activity mActivity;
	private final int mMaxParticles;
	private final int mDrawableRes;
	private final long mTimeToLive;
	private final Random mRandom = new Random();
	private float mSpeedMin;
	private float mSpeedMax;
	private int mMinAngle;
	private int mMaxAngle;

	public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
		mActivity = activity;
		mMaxParticles = maxParticles;
		mDrawableRes = drawableRes;
		mTimeToLive = timeToLive;
	}

	/**
	 * @param speedMin pixels per millisecond
	 * @param minAngle degrees, 0 pointing right, clockwise
	 */
	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
		mSpeedMin = speedMin;
		mSpeedMax = speedMax;
		mMinAngle = minAngle;
		mMaxAngle = maxAngle;
		return this;
	}

	/**
	 * Emits particlesPerSecond particles a second from the screen point (x, y) for emittingTime
	 * milliseconds, at least one and never more than the maximum.
	 */
	public void emit(int x, int y, int particlesPerSecond, int emittingTime) {
		ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView();
		// The count is particlesPerSecond * emittingTime / 1000, clamped to 1..max. For example,
		// 30 a second for 500 ms gives 15. The product is an int and the division drops the
		// fraction.
		int count = Math.max(1, Math.min(mMaxParticles, particlesPerSecond * emittingTime / 1000));
		for (int i = 0; i < count; i++) {
			// Launches are spread evenly over emittingTime: 15 particles over 500 ms start 33 ms
			// apart. The long cast makes the product long.
			long delay = count > 1 ? (long) i * emittingTime / count : 0;
			// Posting to the decor view runs each throw on the UI thread.
			parent.postDelayed(() -> throwParticle(parent, x, y), delay);
		}
	}

	private void throwParticle(final ViewGroup parent, int x, int y) {
		final ImageView particle = new ImageView(mActivity);
		particle.setImageResource(mDrawableRes);
		parent.addView(particle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// setX and setY place the particle's top-left corner at (x, y), not its centre.
		particle.setX(x);
		particle.setY(y);
		// The speed is uniform in [speedMin, speedMax).
		float speed = mSpeedMin + mRandom.nextFloat() * (mSpeedMax - mSpeedMin);
		// Both angle ends are included. A maxAngle below minAngle makes the bound 0 or less, and
		// nextInt throws.
		double angle = Math.toRadians(mMinAngle + mRandom.nextInt(mMaxAngle - mMinAngle + 1));
		// This is the distance covered over the whole lifetime. For example, 0.2 px/ms over 1000
		// ms is 200 px.
		float distance = speed * mTimeToLive;
		// Screen y grows downward, so 90 degrees points down and angles run clockwise.
		particle.animate()
				.translationXBy((float) (Math.cos(angle) * distance))
				.translationYBy((float) (Math.sin(angle) * distance))
				.alpha(0f)
				.setDuration(mTimeToLive)
				.withEndAction(() -> parent.removeView(particle))
				.start();
	}
}
