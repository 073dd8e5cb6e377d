/*
 * Lets a caller override only the Animator callbacks it needs; the others do nothing.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose callbacks do nothing until overridden.
 */
public class AnimatorListenerWrapper implements Animator.AnimatorListener
{
	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
	}

	/**
	 * Android also calls onAnimationEnd after a cancel, so code in the end callback runs on cancel
	 * too.
	 */
	@Override
	public void onAnimationCancel(Animator animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}
}
