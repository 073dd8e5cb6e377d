package com.zalnovio.app.pages.donations;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.donations.data.IDonationsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The donations page's controller as its fragments see it: the generic list controller over the
 * donation feeds, and sharing the page.
 */
public interface IDonationsController extends IFragmentListController<IDonationsPageData, IDonationsPageData.IDonationsFeedData> {

	/**
	 * Shares the donations page, started from the given activity.
	 */
	public void executeShare(FragmentActivity activity);
}
