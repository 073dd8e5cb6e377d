/*
 * Lets a caller override only the Animation callbacks it needs; the other callbacks stay empty.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener whose callbacks do nothing until overridden.
 */
public class AnimationListenerWrapper implements Animation.AnimationListener
{
	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
