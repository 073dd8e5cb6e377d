/*
 * Gives every scroll the same length of time: both startScroll forms hand mDuration to Scroller.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all last the set duration, whatever duration is asked for.
 */
public class FixedSpeedScroller extends Scroller
{
	private int mDuration;

	public FixedSpeedScroller(Context context, Interpolator interpolator, int duration)
	{
		super(context, interpolator);
		mDuration = duration;
	}

	/**
	 * Applies from the next startScroll; a scroll already running keeps its length.
	 */
	public void setDuration(int duration)
	{
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		// The requested duration is dropped, so a 250 ms request with mDuration 600 runs 600 ms.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
