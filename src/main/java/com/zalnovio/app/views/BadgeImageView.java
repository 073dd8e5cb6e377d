package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.zalnovio.app.layout.LayoutApplier;

/**
 * An ImageView (a header action icon, R.layout.action_bar_item_icon) that can show a short badge
 * text, such as a count, in a rounded pill over its top-right corner or over its centre. The pill
 * is drawn over the image and is not affected by the image's color filter. Without a badge text
 * it draws nothing extra.
 */
public class BadgeImageView extends ImageView {

	private static final float BADGE_TEXT_SIZE_SP = 10f;
	private static final float BADGE_PADDING_DP = 3f;
	private static final float BADGE_BORDER_DP = 1f;

	private String mBadge;
	private boolean mBadgeCenter;
	private ColorStateList mBadgeBackgroundColor = ColorStateList.valueOf(Color.RED);
	private ColorStateList mBadgeBorderColor = ColorStateList.valueOf(Color.WHITE);
	private int mBadgeTextColor = Color.WHITE;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBadgeRect = new RectF();
	private float mBadgePadding;

	public BadgeImageView(Context context) {
		super(context);
		init();
	}

	public BadgeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BadgeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				BADGE_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
		mTextPaint.setFakeBoldText(true);
		mFillPaint.setStyle(Paint.Style.FILL);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				BADGE_BORDER_DP, getResources().getDisplayMetrics()));
		mBadgePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				BADGE_PADDING_DP, getResources().getDisplayMetrics());
	}

	/**
	 * @param badge the text to show; null or empty removes the badge
	 */
	public void setBadge(String badge) {
		mBadge = badge;
		invalidate();
	}

	/**
	 * @param center true to draw the badge over the centre of the view, false for the top-right
	 *            corner
	 */
	public void setBadgeCenter(boolean center) {
		mBadgeCenter = center;
		invalidate();
	}

	/**
	 * Colors the badge text with the template color of the given tag (its default state). A null
	 * tag, or a tag the template has no color for, keeps the current text color (white by
	 * default).
	 */
	public void setBadgeTextColorTag(String colorTag) {
		if (colorTag != null) {
			// A result of 0 is read as no color, so transparent black cannot be set this way.
			int color = LayoutApplier.getInstance().getColorForTag(colorTag, "default");
			if (color != 0) {
				mBadgeTextColor = color;
				invalidate();
			}
		}
	}

	/**
	 * @param color the pill's fill (red by default), resolved against the view's state
	 */
	public void setBadgeBackgroundColor(ColorStateList color) {
		mBadgeBackgroundColor = color;
		invalidate();
	}

	/**
	 * @param color the pill's outline (white by default), resolved against the view's state
	 */
	public void setBadgeBorderColor(ColorStateList color) {
		mBadgeBorderColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super draws first, so the badge lies over the image.
		super.onDraw(canvas);
		if (mBadge == null || mBadge.length() == 0) {
			return;
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Font metrics rather than the text's own bounds give every badge the same height,
		// whatever its characters.
		float textHeight = fm.descent - fm.ascent;
		// For example, 3 dp padding at density 2 is 6 px, so the pill is the text height plus 12
		// px.
		float height = textHeight + 2 * mBadgePadding;
		// At least a circle for one character; longer texts stretch it into a pill.
		float width = Math.max(height, mTextPaint.measureText(mBadge) + 2 * mBadgePadding);

		float left;
		float top;
		if (mBadgeCenter) {
			left = (getWidth() - width) / 2f;
			top = (getHeight() - height) / 2f;
		} else {
			// Aligned inside the right and top padding.
			left = getWidth() - getPaddingRight() - width;
			top = getPaddingTop();
		}
		// A stroke straddles its path. Insetting by half the stroke keeps the outline within width
		// x height; 1 dp at density 2 gives a 1 px inset.
		float half = mBorderPaint.getStrokeWidth() / 2f;
		mBadgeRect.set(left + half, top + half, left + width - half, top + height - half);

		// Fill and border follow the view's state, such as pressed.
		int[] state = getDrawableState();
		// A radius of half the height gives fully round ends.
		float radius = mBadgeRect.height() / 2f;
		mFillPaint.setColor(mBadgeBackgroundColor.getColorForState(state,
				mBadgeBackgroundColor.getDefaultColor()));
		canvas.drawRoundRect(mBadgeRect, radius, radius, mFillPaint);
		mBorderPaint.setColor(mBadgeBorderColor.getColorForState(state,
				mBadgeBorderColor.getDefaultColor()));
		// Drawn after the fill so the outline stays on top.
		canvas.drawRoundRect(mBadgeRect, radius, radius, mBorderPaint);

		mTextPaint.setColor(mBadgeTextColor);
		// ascent is negative, so (ascent + descent) / 2 is the baseline-to-middle offset.
		// Subtracting it centres the glyphs vertically.
		float baseline = mBadgeRect.centerY() - (fm.ascent + fm.descent) / 2f;
		canvas.drawText(mBadge, mBadgeRect.centerX(), baseline, mTextPaint);
	}
}
