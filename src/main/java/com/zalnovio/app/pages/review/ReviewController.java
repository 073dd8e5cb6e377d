/*
 * Decides which fragment opens a review page and sends feed picks to a details fragment. A page
 * with exactly one content whose type is not "3" opens straight in the details view; every other
 * page opens the feed list. Picking a feed from the list sets it as the active feed, then opens a
 * new details fragment for it.
 */
package com.zalnovio.app.pages.review;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.review.data.IReviewPageData;

public class ReviewController extends BaseCmsPageController<IReviewPageData, IReviewPageData.IReviewFeedData> implements
		IReviewController {

	public ReviewController(IPageData data) {
		super(data);
	}

	@Override
	public Fragment getPageFragment() {
		IReviewPageData iPageData = getIPageData();
		if (iPageData != null && iPageData.getCurrentContent() != null) {
			String type = iPageData.getCurrentContent().getType();
			// For example, one content of type "1" goes straight to details, while one content of
			// type "3", or two contents of any type, shows the list.
			if (iPageData.getNumberOfContents() == 1 && !"3".equals(type)) {
				return getPageDetailFragment();
			}
		}
		return new ReviewListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new ReviewDetailsFragment(this);
	}

	@Override
	public void onReviewFeedSelected(FragmentActivity activity, int position) {
		setActiveFeed(position);
		ReviewDetailsFragment details = new ReviewDetailsFragment(this);
		if (isMultiPaneDisplay(details)) {
			((IMultiPaneSupport) details).setMultiPaneDisplay(true);
		}
		// This class's override returns true unconditionally, so a selected feed's details
		// fragment is always opened here.
		if (supportDualPaneDisplay(details)) {
			openDetailsFragment(activity, details, false);
		}
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment preferredDetailsFragment) {
		return true;
	}

}
