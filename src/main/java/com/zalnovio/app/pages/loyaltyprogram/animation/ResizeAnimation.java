/*
 * Grows or shrinks a view by rewriting its layout params on every animation frame, moving width
 * and height linearly from the size the view had when the animation was built. A top margin is
 * animated too only after setToLayoutMarginTop is called, which also reads the starting margin at
 * that moment.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's size (and, when set, its top margin) from the current values to the given ones.
 */
public class ResizeAnimation extends Animation
{
	private final View mView;
	/**
	 * The starting size is read in the constructor, so the view needs to be laid out by then; an
	 * unmeasured view reports 0 and the animation starts from 0.
	 */
	private final float mFromWidth;
	private final float mFromHeight;
	private final float mToWidth;
	private final float mToHeight;
	private int mFromMarginTop;
	/**
	 * -1 means no target margin was set, and applyTransformation then leaves the margin alone; any
	 * negative target has the same effect.
	 */
	private int mToMarginTop = -1;

	public ResizeAnimation(View view, float toWidth, float toHeight)
	{
		mView = view;
		mFromWidth = view.getWidth();
		mFromHeight = view.getHeight();
		mToWidth = toWidth;
		mToHeight = toHeight;
	}

	public void setToLayoutMarginTop(int marginTop)
	{
		mToMarginTop = marginTop;
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams)
		{
			mFromMarginTop = ((ViewGroup.MarginLayoutParams) params).topMargin;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		// Example: from width 100 to 300, at interpolatedTime 0.25 the width is 100 + 200 * 0.25 =
		// 150; the cast truncates toward zero.
		params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
		params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		if (mToMarginTop >= 0 && params instanceof ViewGroup.MarginLayoutParams)
		{
			((ViewGroup.MarginLayoutParams) params).topMargin = (int) (mFromMarginTop + (mToMarginTop - mFromMarginTop) * interpolatedTime);
		}
		// Setting the params back requests a new layout, which is what makes the size change show
		// on each frame.
		mView.setLayoutParams(params);
	}

	/**
	 * Tells the animation framework that this animation changes the view's bounds.
	 */
	@Override
	public boolean willChangeBounds()
	{
		return true;
	}
}
