/*
 * Connects a Twitter CMS page to its list and detail fragments, and opens nested feeds. Both
 * fragments receive this controller and read the active feed through it. openNextFeed builds a
 * separate controller around cloned page data, so the new list keeps its own feed state.
 */
package com.zalnovio.app.pages.twitter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;

public class TwitterController extends BaseCmsPageController<ITwitterPageData, ITwitterFeedData> implements ITwitterController 
{
	public TwitterController(IPageData twitterPageData) 
	{
		super(twitterPageData);
	}

	/**
	 * Always allows the list and details to be shown side by side, whatever fragment is passed.
	 */
	@Override
	protected boolean supportDualPaneDisplay(Fragment pageListFragment) 
	{
		return true;
	}

	@Override
	public Fragment getPageFragment() 
	{
		return new TwitterListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() 
	{
		return new TwitterDetailsFragment(this);
	}

	@Override
	public void openNextFeed(FragmentActivity activity, int feedPageId, String feedId) 
	{
		// The new feed is wrapped in a copy of the page data, and a fresh controller is built on
		// it. The current controller's active feed is left unchanged. The list fragment is then
		// opened through a new transaction from the activity's support manager.
		ITwitterFeedData feedData = getIPageData().createFeed(feedPageId, feedId);
		ITwitterPageData pageData = getIPageData().cloneData(feedData);
		ITwitterController controller = new TwitterController(pageData);
		Fragment fragment = new TwitterListFragment(controller);
		openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(),true);
	}
	
}
