package com.zalnovio.app.pages.review;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.review.data.IReviewPageData;

/**
 * The reviews page's controller as its fragments see it: the generic list controller, plus
 * opening one review feed's reviews.
 */
public interface IReviewController extends IFragmentListController<IReviewPageData, IReviewPageData.IReviewFeedData> {

	/**
	 * Makes the feed at that position active and shows its reviews.
	 */
	public void onReviewFeedSelected(FragmentActivity activity, int position);
}
