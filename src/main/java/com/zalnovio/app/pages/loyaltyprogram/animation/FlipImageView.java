/*
 * Image view that shows one of two drawables, a front one and a flipped one. It switches between
 * them either at once or through FlipAnimator, a 3D camera rotation that swaps the image halfway
 * through. mIsFlipped records the face being shown and is toggled as soon as a flip starts, so
 * during an animation it reports the target face. The view's click and animation-listener
 * callbacks toggle the flip and keep mIsFlipping and the OnFlipListener up to date.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * An Extension of ImageView which rotates it's images on flips with animations
 */

public class FlipImageView extends ImageView implements View.OnClickListener, Animation.AnimationListener
{
	public interface OnFlipListener
	{
		void onClick(final FlipImageView flipImageView);

		void onFlipEnd(final FlipImageView flipImageView);

		void onFlipStart(final FlipImageView flipImageView);
	}

	private static final Interpolator fDefaultInterpolator = new DecelerateInterpolator();

	private static final int FLAG_ROTATION_X = 0x1;
	private static final int FLAG_ROTATION_Y = 0x2;
	private static final int FLAG_ROTATION_Z = 0x4;

	private static boolean sDefaultAnimated;
	private static boolean sDefaultIsRotationReversed;
	private static boolean sDefaultFlipped;
	private static int sDefaultDuration;
	private static int sDefaultRotations;

	private Drawable mDrawable;
	private Drawable mFlippedDrawable;
	private boolean mIsRotationReversed;
	private boolean mIsDefaultAnimated;
	private boolean mIsRotationXEnabled;
	private boolean mIsRotationYEnabled;
	private boolean mIsRotationZEnabled;
	private boolean mIsFlipped;
	private boolean mIsFlipping;

	private FlipAnimator mAnimation;

	private OnFlipListener mListener;

	public FlipImageView(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public FlipImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public FlipImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(final Context context, final AttributeSet attrs, final int defStyle)
	{
	}

	/**
	 * The flipped drawable is shown at once only while the view is flipped. Otherwise it appears
	 * at the next flip, and setDrawable below mirrors this for the front face.
	 */
	public void setFlippedDrawable(final Drawable flippedDrawable)
	{
		mFlippedDrawable = flippedDrawable;
		if (mIsFlipped)
		{
			setImageDrawable(mFlippedDrawable);
		}
	}

	public void setDrawable(final Drawable drawable)
	{
		mDrawable = drawable;
		if (!mIsFlipped)
		{
			setImageDrawable(mDrawable);
		}
	}

	public boolean isRotationXEnabled()
	{
		return mIsRotationXEnabled;
	}

	public void setRotationXEnabled(final boolean rotation)
	{
		mIsRotationXEnabled = rotation;
	}

	public boolean isRotationYEnabled()
	{
		return mIsRotationYEnabled;
	}

	public void setRotationYEnabled(final boolean rotation)
	{
		mIsRotationYEnabled = rotation;
	}

	public boolean isRotationZEnabled()
	{
		return mIsRotationZEnabled;
	}

	public void setRotationZEnabled(final boolean rotation)
	{
		mIsRotationZEnabled = rotation;
	}


	public FlipAnimator getFlipAnimation()
	{
		return mAnimation;
	}

	public void setInterpolator(Interpolator interpolator)
	{
		mAnimation.setInterpolator(interpolator);
	}

	public void setDuration(final int duration)
	{
		mAnimation.setDuration(duration);
	}

	public boolean isFlipped()
	{
		return mIsFlipped;
	}

	public boolean isFlipping()
	{
		return mIsFlipping;
	}

	public boolean isRotationReversed()
	{
		return mIsRotationReversed;
	}

	public void setRotationReversed(final boolean rotationReversed)
	{
		mIsRotationReversed = rotationReversed;
	}

	public boolean isAnimated()
	{
		return mIsDefaultAnimated;
	}

	public void setAnimated(final boolean animated)
	{
		mIsDefaultAnimated = animated;
	}


	public void setFlipped(final boolean flipped)
	{
		setFlipped(flipped, mIsDefaultAnimated);
	}

	/**
	 * Does nothing when the view already shows the requested face.
	 */
	public void setFlipped(final boolean flipped, final boolean animated)
	{
		if (flipped != mIsFlipped)
		{
			toggleFlip(animated);
		}
	}

	public void toggleFlip()
	{
		toggleFlip(mIsDefaultAnimated);
	}

	/**
	 * The target is chosen from the state before the toggle, so a flipped view goes back to the
	 * front drawable. Without animation the image is replaced at once. With animation the target
	 * is handed to the animator, which shows it at the halfway point.
	 */
	public void toggleFlip(final boolean animated)
	{
		if (animated)
		{
			mAnimation.setToDrawable(mIsFlipped ? mDrawable : mFlippedDrawable);
			startAnimation(mAnimation);
		}
		else
		{
			setImageDrawable(mIsFlipped ? mDrawable : mFlippedDrawable);
		}
		mIsFlipped = !mIsFlipped;
	}

	public void setOnFlipListener(final OnFlipListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick(final View v)
	{
		toggleFlip();
		if (mListener != null)
		{
			mListener.onClick(this);
		}
	}

	/**
	 * mIsFlipping stays true between the animation's start and end callbacks.
	 */
	@Override
	public void onAnimationStart(final Animation animation)
	{
		if (mListener != null)
		{
			mListener.onFlipStart(this);
		}
		mIsFlipping = true;
	}

	@Override
	public void onAnimationEnd(final Animation animation)
	{
		if (mListener != null)
		{
			mListener.onFlipEnd(this);
		}
		mIsFlipping = false;
	}

	@Override
	public void onAnimationRepeat(final Animation animation)
	{

	}

	public class FlipAnimator extends Animation
	{
		private Camera camera;
		private Drawable toDrawable;

		private float centerX;
		private float centerY;
		/**
		 * Ensures the drawable is swapped only once per flip. setToDrawable resets it for each new
		 * flip.
		 */
		private boolean visibilitySwapped;

		public void setToDrawable(final Drawable toDrawable)
		{
			this.toDrawable = toDrawable;
			visibilitySwapped = false;
		}

		public FlipAnimator()
		{
			// Keeps the final transformation after the animation ends.
			setFillAfter(true);
		}

		@Override
		public void initialize(final int width, final int height, final int parentWidth, final int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			camera = new Camera();
			// Integer division, so a width of 101 gives a center of 50.
			centerX = width / 2;
			centerY = height / 2;
		}

		@Override
		protected void applyTransformation(final float interpolatedTime, final Transformation t)
		{
			// The angle grows linearly with interpolated time and reaches 180 degrees at the end.
			// At 0.25 it is 45 degrees, or -45 when reversed.
			final double radians = Math.PI * interpolatedTime;
			float degrees = (float) (180.0 * radians / Math.PI);

			if (mIsRotationReversed)
			{
				degrees = -degrees;
			}

			// From halfway on, 180 is subtracted (added when reversed) so the new image is not
			// drawn mirrored. At 0.75 the angle becomes 135 - 180 = -45, and it reaches 0 at the
			// end.
			if (interpolatedTime >= 0.5f) //swap drawables at 90 degrees
			{
				if (mIsRotationReversed)
				{
					degrees += 180.0f;
				}
				else
				{
					degrees -= 180.0f;
				}

				if (!visibilitySwapped)
				{
					setImageDrawable(toDrawable);
					visibilitySwapped = true;
				}
			}

			final Matrix matrix = t.getMatrix();

			// Save and restore keep each frame's rotation from building on the last one. The depth
			// offset is 150 times the sine of the angle: 0 at both ends and 150 at the midpoint.
			camera.save();
			camera.translate(0, 0, (float) (150 * Math.sin(radians)));
			camera.rotateX(mIsRotationXEnabled ? degrees : 0);
			camera.rotateY(mIsRotationYEnabled ? degrees : 0);
			camera.rotateZ(mIsRotationZEnabled ? degrees : 0);
			camera.getMatrix(matrix);
			camera.restore();

			// Moving the origin to the center before the rotation and back after it makes the
			// rotation pivot on the view's middle rather than its top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
