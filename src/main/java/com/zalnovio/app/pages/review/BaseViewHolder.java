package com.zalnovio.app.pages.review;

import android.view.View;
import android.widget.ImageView;

import com.zalnovio.app.R;

/**
 * Views of a review row shared by the list and details: the image and a row of five stars.
 */
class BaseViewHolder {

	/**
	 * Five stars; a rating above 5 fills all of them and 0 or below fills none.
	 */
	private static final int[] STAR_IDS = { R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5 };

	protected ImageView mImage;
	private final ImageView[] mStars = new ImageView[STAR_IDS.length];

	public void assignRatingImageViews(View rowView) {
		for (int i = 0; i < STAR_IDS.length; i++) {
			mStars[i] = (ImageView) rowView.findViewById(STAR_IDS[i]);
		}
	}

	/**
	 * Fills the first rating stars and empties the rest.
	 */
	public void setRatingImageViews(int rating) {
		for (int i = 0; i < mStars.length; i++) {
			// A row without that star is skipped.
			if (mStars[i] != null) {
				mStars[i].setImageResource(i < rating ? R.drawable.star_full : R.drawable.star_empty);
				// Selected follows fill, so rating 3 selects stars 1 to 3.
				mStars[i].setSelected(i < rating);
			}
		}
	}
}
