package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view half a revolution about its vertical axis; at the midpoint the "from" view is
 * hidden and the "to" view shown, so the second half shows the other face.
 */
public class FlipAnimator extends Animation
{
	private final View mFromView;
	private final View mToView;
	private Camera mCamera;
	private float mCenterX;
	private float mCenterY;
	private boolean mSwapped;

	public FlipAnimator(View fromView, View toView)
	{
		mFromView = fromView;
		mToView = toView;
		setFillAfter(false);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
		mCenterX = width / 2f;
		// The pivot is the centre of the size the animation was initialized with.
		mCenterY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f)
		{
			// Example: at 0.75, 135 degrees becomes -45, so the second half turns from -90 back to
			// 0 and the new face ends unmirrored.
			degrees -= 180f;
			if (!mSwapped)
			{
				mFromView.setVisibility(View.GONE);
				mToView.setVisibility(View.VISIBLE);
				// mSwapped makes the swap happen once, and nothing here resets it, so an instance
				// flips only once.
				mSwapped = true;
			}
		}
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moving to the origin before the rotation and back after it makes the turn happen about
		// the centre.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
