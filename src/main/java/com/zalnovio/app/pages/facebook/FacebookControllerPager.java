package com.zalnovio.app.pages.facebook;

import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.generic.FeedNavigationControllerPager;

/**
 * The Facebook page's feed navigation, whatever the page asks for: one swiped page per wall under
 * the walls' tabs.
 */
public class FacebookControllerPager extends FeedNavigationControllerPager<IFacebookFeedData, IFacebookFeedItemData> {

	/**
	 * Adds nothing to the generic pager; the fragment's stub layout and controller build each
	 * wall's page.
	 */
	public FacebookControllerPager(FacebookListFragment fragment) {
		super(fragment);
	}
}
