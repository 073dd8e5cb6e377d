/*
 * Shows one of two child faces of a card, front_card_layout or the face whose id getFlippedViewId
 * returns, and swaps them on request. setFlipped first records the new state. It then either hands
 * both faces to FlipAnimator, which turns the whole layout and swaps visibility halfway through,
 * or swaps their visibility at once.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;

/**
 * A card with two faces, the front (front_card_layout) and the back (back_card_layout); flipping
 * shows the other face, turning the card when animated.
 */
public class FlipRelativeLayout extends RelativeLayout
{
	/**
	 * Length of an animated flip in milliseconds.
	 */
	private static final int FLIP_DURATION = 400;

	/**
	 * False maps to the front as the current face, so setFlipped(true) hides the front and shows
	 * the back.
	 */
	private boolean mFlipped = false;

	public FlipRelativeLayout(Context context)
	{
		super(context);
	}

	public FlipRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FlipRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public boolean isFlipped()
	{
		return mFlipped;
	}

	/**
	 * The id of the back face.
	 */
	public int getFlippedViewId()
	{
		return R.id.back_card_layout;
	}

	public void toggleFlip()
	{
		setFlipped(!mFlipped, true);
	}

	public void setFlipped(boolean flipped, boolean animated)
	{
		// Asking for the state already held does nothing, so a repeated call neither restarts the
		// animation nor touches visibility.
		if (flipped == mFlipped)
		{
			return;
		}
		mFlipped = flipped;
		View front = findViewById(R.id.front_card_layout);
		View back = findViewById(getFlippedViewId());
		// Flipping to true goes from front to back, and flipping to false goes from back to front.
		View from = flipped ? front : back;
		View to = flipped ? back : front;
		if (animated)
		{
			FlipAnimator animator = new FlipAnimator(from, to);
			animator.setDuration(FLIP_DURATION);
			// The animation runs on this layout as a whole, while FlipAnimator itself changes the
			// faces' visibility at the midpoint, so mFlipped already holds the new state before
			// the faces change.
			startAnimation(animator);
		}
		else
		{
			from.setVisibility(View.GONE);
			to.setVisibility(View.VISIBLE);
		}
	}
}
