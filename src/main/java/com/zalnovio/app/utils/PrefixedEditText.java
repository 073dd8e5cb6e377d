/*
 * Draws a prefix string to the left of an EditText's first line and widens the left padding by the
 * prefix's measured width, so typed text starts after it; setPrefix sets both.
 */
package com.zalnovio.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that draws a fixed prefix (e.g. "+") before the typed text; the prefix is not part
 * of the text.
 */
public class PrefixedEditText extends EditText
{
	private String mPrefix = "";
	private final Paint mPrefixPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Left padding before any prefix, captured on the first setPrefix; -1 until then, so later
	 * calls add to the original padding instead of stacking prefix widths.
	 */
	private int mBasePaddingLeft = -1;

	public PrefixedEditText(Context context)
	{
		super(context);
	}

	public PrefixedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PrefixedEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setPrefix(String prefix)
	{
		mPrefix = prefix != null ? prefix : "";
		if (mBasePaddingLeft < 0)
		{
			mBasePaddingLeft = getPaddingLeft();
		}
		mPrefixPaint.setTextSize(getTextSize());
		int prefixWidth = (int) mPrefixPaint.measureText(mPrefix);
		setPadding(mBasePaddingLeft + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	public void setPrefixTextColor(int color)
	{
		mPrefixPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mPrefix.length() > 0)
		{
			mPrefixPaint.setTextSize(getTextSize());
			// Adding the scroll keeps the prefix in place while the text scrolls; getLineBounds
			// gives the first line's baseline.
			canvas.drawText(mPrefix, Math.max(mBasePaddingLeft, 0) + getScrollX(), getLineBounds(0, null), mPrefixPaint);
		}
	}
}
