/*
 * A LinearLayout whose measured width and height are capped by the bounded_width and
 * bounded_height XML attributes. onMeasure lowers the size in each incoming measure spec to the
 * bound when the bound is smaller, keeps the spec's mode and then measures as usual. A bound of 0
 * (the code-only constructor or a missing attribute) means that axis is not capped.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalnovio.app.R;

/**
 * A basic LinearLayout whose measured width and height can be capped.
 */
public class BoundedLinearLayout extends LinearLayout {
	private final int mBoundedWidth;
	private final int mBoundedHeight;

	public BoundedLinearLayout(Context context) {
		super(context);
		mBoundedWidth = 0;
		mBoundedHeight = 0;
	}

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BoundedLinearLayout);
		mBoundedWidth = a.getDimensionPixelSize(
				R.styleable.BoundedLinearLayout_bounded_width, 0);
		mBoundedHeight = a.getDimensionPixelSize(
				R.styleable.BoundedLinearLayout_bounded_height, 0);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int boundWidth = MeasureSpec.getSize(widthMeasureSpec);
		// If the parent offers AT_MOST 800px and the bound is 600, the spec becomes AT_MOST 600.
		// An offer of 400 is left unchanged.
		if (mBoundedWidth > 0 && mBoundedWidth < boundWidth) {
			widthMeasureSpec = MeasureSpec
					.makeMeasureSpec(
							mBoundedWidth,
							MeasureSpec.getMode(widthMeasureSpec));
		}

		// The width variable is reused for the height check.
		boundWidth = MeasureSpec.getSize(heightMeasureSpec);
		if (mBoundedHeight > 0 && mBoundedHeight < boundWidth) {
			heightMeasureSpec = MeasureSpec
					.makeMeasureSpec(
							mBoundedHeight,
							MeasureSpec.getMode(heightMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
