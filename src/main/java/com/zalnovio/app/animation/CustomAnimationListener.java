package com.zalnovio.app.animation;

/**
 * Told when an AbstractAnimation ends.
 */
public interface CustomAnimationListener {
	/**
	 * Gets the animation itself, so one listener can tell several apart.
	 */
	public void onAnimationEnd(AbstractAnimation animation);
}
