/*
 * Draws mDotsCount circles of diameter mDotSize in one row, centred both ways in the view,
 * colouring the one at mSelectedPosition differently. Count, position and colour setters only
 * redraw, while size and spacing setters request a new layout.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots telling which page of a pager shows: the selected one in one colour, the others
 * in another.
 */
public class DotsPositionView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mDotsCount;
	private int mSelectedPosition;
	private int mDotSize = 8;
	private int mDotsSpacing = 8;
	private int mEmptyDotColor;
	private int mSelectedDotColor;

	public DotsPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDotsCount(int count) {
		mDotsCount = count;
		invalidate();
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
		invalidate();
	}

	public void setDotSize(int sizePx) {
		mDotSize = sizePx;
		requestLayout();
	}

	public void setDotsSpacing(int spacingPx) {
		mDotsSpacing = spacingPx;
		requestLayout();
	}

	public void setEmptyDotColor(int color) {
		mEmptyDotColor = color;
		invalidate();
	}

	public void setSelectedDotColor(int color) {
		mSelectedDotColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Width of the whole row, e.g. 3 dots of 8 px with 8 px spacing give 3*8 + 2*8 = 40 px;
		// the max keeps a count of zero from giving negative spacing.
		int width = mDotsCount * mDotSize + Math.max(0, mDotsCount - 1) * mDotsSpacing;
		// The first dot's centre: the centred row's left edge plus one radius, e.g. in a 100 px
		// view (100 - 40) / 2 + 4 = 34.
		float x = (getWidth() - width) / 2f + mDotSize / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < mDotsCount; i++) {
			// A selected position outside 0 to count - 1 leaves every dot in the empty colour.
			mPaint.setColor(i == mSelectedPosition ? mSelectedDotColor : mEmptyDotColor);
			canvas.drawCircle(x, y, mDotSize / 2f, mPaint);
			x += mDotSize + mDotsSpacing;
		}
	}
}
