/*
 * A star rating control, with a text label centred above a row of star images that the user rates
 * by touch. baseInit builds the label, tints the empty and full star bitmaps with the
 * LayoutApplier colours for "default" and "selected", and fills the row with MAX_RATING stars.
 * Each star shows the full bitmap while it is selected. Touches map their x position to a star
 * count, setRating stores it, and refresh selects the first mRating stars. setNotValidState paints
 * the label and stars red; setRating removes that look when the rating moves from zero to a
 * nonzero value.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

public class CustomRatingBar extends CheckedRelativeLayout implements OnTouchListener {

	private static final int MAX_RATING = 5;
	private static final String TAG_STAR_ICON = "clr_contTypeB_rateIcn";
	private static final String TAG_TEXTVIEW = "clr_contTypeB_txt";

	private static final String NOT_VALID_COLOR = "#e9002a";

	private Context mContext;
	private CheckedLinearLayout mStarsCheckedLinearLayout;
	private TextView mTextView;
	private Bitmap mEmptyBmp, mFullBmp;
	private boolean isRtl = false;

	/**
	 * 0 means no star is selected.
	 */
	private int mRating = 0;

	public CustomRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		baseInit();
	}

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		baseInit();
	}

	public CustomRatingBar(Context context) {
		super(context);
		this.mContext = context;
		baseInit();
	}

	private void baseInit() {

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mTextView = new TextView(mContext);

		mTextView.setLayoutParams(rl);
		rl = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mTextView.setLayoutParams(rl);
		mTextView.setGravity(Gravity.CENTER);
		
		//Adding a bit of padding on the sides and at the bottom
		int padding=Utils.UI.convertDpToPx(10);
		mTextView.setPadding(padding,0,padding,padding); 
		mTextView.setTag(TAG_TEXTVIEW);
		// The star row is placed BELOW this id, and a RelativeLayout rule needs the label to have
		// an id.
		mTextView.setId(1000);
		
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.text_title_size_1));
		mTextView.setVisibility(VISIBLE);
		addView(mTextView);

		mStarsCheckedLinearLayout = new CheckedLinearLayout(mContext);
		rl = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL );
		rl.addRule(RelativeLayout.BELOW , mTextView.getId());
		mStarsCheckedLinearLayout
				.setOrientation(LinearLayout.HORIZONTAL);
		mStarsCheckedLinearLayout.setLayoutParams(rl);

		// Each star is redrawn into a blank ARGB copy through a LightingColorFilter, which scales
		// the colour channels by the theme colour and leaves alpha as it was.
		Bitmap emptyBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.star_empty);
		// Make transparent bitmap
		mEmptyBmp = Bitmap.createBitmap(emptyBmp.getWidth(),
				emptyBmp.getHeight(), Bitmap.Config.ARGB_8888);

		// Get color
		int color = LayoutApplier.getInstance().getColorForTag(
				TAG_STAR_ICON, "default");

		// Create a canvas to manipulate empty star
		Canvas emptyCanvas = new Canvas(mEmptyBmp);

		// Paint that tints the star
		Paint colorCanvas = new Paint();
		colorCanvas.setColorFilter(new LightingColorFilter(color, 1));
		emptyCanvas.drawBitmap(emptyBmp, 0, 0, colorCanvas);
		// The decoded source is recycled once it has been drawn into the tinted copy.
		emptyBmp.recycle();

		color = LayoutApplier.getInstance().getColorForTag(TAG_STAR_ICON,
				"selected");
		Bitmap fullBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.star_full);
		mFullBmp = Bitmap.createBitmap(fullBmp.getWidth(),
				fullBmp.getHeight(), Bitmap.Config.ARGB_8888);

		// Create a canvas to manipulate full star
		Canvas fullCanvas = new Canvas(mFullBmp);

		// Paint that tints the star
		colorCanvas = new Paint();
		colorCanvas.setColorFilter(new LightingColorFilter(color, 1));
		fullCanvas.drawBitmap(fullBmp, 0, 0, colorCanvas);
		fullBmp.recycle();

		addView(mStarsCheckedLinearLayout);
		// This must run after both tinted bitmaps exist, because every star's drawable is built
		// from them.
		setMaxRating(MAX_RATING);
		// The listener is set on the whole control, so touches on the label also set the rating.
		setOnTouchListener(this);
	}

	private void refresh() {
		for (int i = 0; i < mStarsCheckedLinearLayout.getChildCount(); i++) {
			ImageView img = (ImageView) mStarsCheckedLinearLayout
					.getChildAt(i);
			// With mRating 3, stars 0 to 2 are selected and stars 3 and 4 are not.
			if (mRating >= i + 1) {
				img.setSelected(true);
			} else {
				img.setSelected(false);
			}
			img.refreshDrawableState();
		}
	}

	public void setMaxRating(int max) {
		// The stars are rebuilt unselected, and mRating is not re-applied until refresh runs again
		// through setRating.
		mStarsCheckedLinearLayout.removeAllViews();
		for (int i = 0; i < max; i++) {
			ImageView imageView = new ImageView(mContext);
			Resources res = mContext.getResources();
			StateListDrawable stateListDrawable = new StateListDrawable();
			// StateListDrawable uses the first state that matches, and EMPTY_STATE_SET matches any
			// state, so the selected entry must be added first.
			stateListDrawable.addState(SELECTED_STATE_SET,
					new BitmapDrawable(res, mFullBmp));
			stateListDrawable.addState(EMPTY_STATE_SET,
					new BitmapDrawable(res, mEmptyBmp));
			imageView.setImageDrawable(stateListDrawable);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			mStarsCheckedLinearLayout.addView(imageView, param);
		}
	}

	public int getRating() {
		return mRating;
	}

	public void setRating(int rating) {
		
		// Only a change from zero to a nonzero rating clears the invalid colouring.
		if (mRating == 0 && rating != 0) {
			// Reseting the rating to valid state
			for (int i = mStarsCheckedLinearLayout.getChildCount() - 1; i >= 0; i--) {
				((ImageView)mStarsCheckedLinearLayout.getChildAt(i)).clearColorFilter();
			}
			// The tag is reset and applyColors is rerun, so the themed colours are applied again
			// in place of the invalid red.
			mTextView.setTag(TAG_TEXTVIEW);
			LayoutApplier.getInstance().applyColors(this);
		}
		
		this.mRating = rating;
		refresh();
	}

	public void setTextView(String text) {
		mTextView.setText(text);
	}

	public void setIsRtl(boolean isRtl) {
		this.isRtl = isRtl;
		
		if (isRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Mirrors the star row visually. Child getLeft values stay in LTR order, so touch
			// mapping mirrors x back across the row.
			mStarsCheckedLinearLayout.setRotationY(180);
		}
	}
	
	public boolean isRtl() {
		return this.isRtl;
	}

	private void handleTouchAtLocation(int x) {
		int viewStartX = mStarsCheckedLinearLayout.getLeft();
		if (isRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The row is mirrored across its own span. If the row covers 100 to 600, a touch at
			// 150 becomes 550.
			x = viewStartX + mStarsCheckedLinearLayout.getRight() - x;
		}
		int newRating = 0;
		// The scan goes from the last star backwards and takes the first star whose left edge is
		// left of x. For 100px stars in a row that starts at 50, x=260 gives i=2, so the rating is
		// 3. Any x at or before 50 gives 0 and clears the rating.
		for (int i=mStarsCheckedLinearLayout.getChildCount() - 1; i >= 0; i--) {
			ImageView childImage = (ImageView)mStarsCheckedLinearLayout.getChildAt(i);
			
			// Get the start x position of the child
			int childStartX = viewStartX + childImage.getLeft();
			if (x > childStartX) {
				// We found which child we touched, so take it as rating
				newRating = i + 1;
				break;
			}
		}
		setRating(newRating);
	}
	
	public void setNotValidState() {
		
		// Set text color to not valid color
		mTextView.setTextColor(Color.parseColor(NOT_VALID_COLOR));
		
		// Color every star with not valid color
		for (int i = mStarsCheckedLinearLayout.getChildCount() - 1; i >= 0; i--) {
			((ImageView)mStarsCheckedLinearLayout.getChildAt(i)).setColorFilter(
					Color.parseColor(NOT_VALID_COLOR), PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // While a finger is down, the parent is told not to intercept, so a scrolling parent
            // cannot take the drag; this is released on up.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_UP:
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
		}
		// Every event, including each move, updates the rating, so dragging slides the rating
		// along.
		handleTouchAtLocation((int)event.getX());
		return true;
	}
}
