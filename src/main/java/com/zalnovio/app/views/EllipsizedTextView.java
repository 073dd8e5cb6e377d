/*
 * Keeps the caller's text in mFullText and, on each measure, lays it out with StaticLayout at the
 * content width. When it needs more lines than the limit, the text is cut back word by word and
 * mEllipsis is appended as a ClickableSpan drawn in mEllipsisColor whose tap calls
 * mEllipsisClickListener. The shown text is set through setText under mTrimming, so mFullText
 * stays the caller's text, and the view is then measured again.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text view that cuts text longer than its maximum lines at a word and ends it with an ellipsis
 * text (e.g. " Read more") in its own colour; a tap on the ellipsis reaches the listener.
 */
public class EllipsizedTextView extends TextView {

	private CharSequence mFullText;
	private String mEllipsis = "...";
	private int mEllipsisColor = Color.BLUE;
	private OnClickListener mEllipsisClickListener;
	/**
	 * True only while onMeasure sets the trimmed text, so setText leaves mFullText alone.
	 */
	private boolean mTrimming;

	public EllipsizedTextView(Context context) {
		super(context);
	}

	public EllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEllipsis(String ellipsis) {
		mEllipsis = ellipsis;
		requestLayout();
	}

	public void setEllipsisTextColor(int color) {
		mEllipsisColor = color;
		requestLayout();
	}

	public void setOnEllipsisClickListener(OnClickListener listener) {
		mEllipsisClickListener = listener;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!mTrimming) {
			mFullText = text;
		}
		super.setText(text, type);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int maxLines = getMaxLines();
		// No trimming without text, with no content width yet, or when the line limit is not
		// positive or is Integer.MAX_VALUE.
		if (mFullText == null || width <= 0 || maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
			return;
		}
		CharSequence shown = mFullText;
		if (createLayout(mFullText, width).getLineCount() > maxLines) {
			String full = mFullText.toString();
			int end = createLayout(mFullText, width).getLineEnd(maxLines - 1);
			// Drops whole words until the text and the ellipsis fit in the lines.
			while (end > 0 && createLayout(full.substring(0, end) + mEllipsis, width).getLineCount() > maxLines) {
				int space = full.lastIndexOf(' ', end - 1);
				// Steps back to the previous space, or by one character when there is no space
				// after index 0; at end 0 the loop stops and only the ellipsis is kept.
				end = space > 0 ? space : end - 1;
			}
			// Slicing mFullText rather than the String keeps the original spans on the kept part.
			SpannableStringBuilder builder = new SpannableStringBuilder(mFullText.subSequence(0, end));
			int start = builder.length();
			builder.append(mEllipsis);
			builder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mEllipsisClickListener != null) {
						mEllipsisClickListener.onClick(widget);
					}
				}

				@Override
				public void updateDrawState(TextPaint paint) {
					paint.setColor(mEllipsisColor);
				}
			}, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			shown = builder;
			// LinkMovementMethod is what delivers taps to the ClickableSpan.
			setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Comparing strings skips a needless setText when the shown text already matches; it also
		// restores the full text once it fits again.
		if (!shown.toString().equals(getText().toString())) {
			mTrimming = true;
			try {
				setText(shown);
			} finally {
				mTrimming = false;
			}
			// The new text can change the height, so the view is measured again.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private Layout createLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}
}
