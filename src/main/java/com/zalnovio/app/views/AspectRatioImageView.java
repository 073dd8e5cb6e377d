package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as high as its width divided by its aspect ratio (width / height); a ratio of 0
 * measures as a plain ImageView.
 */
public class AspectRatioImageView extends ImageView {
	private float mAspectRatio;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(float aspectRatio) {
		// Layout is requested only when the ratio changes.
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mAspectRatio > 0) {
			int width = getMeasuredWidth();
			// For example, width 300 at ratio 1.5 gives height 200, truncated. The height spec is
			// ignored, and a ratio of 0 or below leaves super's size.
			setMeasuredDimension(width, (int) (width / mAspectRatio));
		}
	}
}
