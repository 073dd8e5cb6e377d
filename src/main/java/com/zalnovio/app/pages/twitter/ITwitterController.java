package com.zalnovio.app.pages.twitter;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

/**
 * The Twitter page's controller as TwitterUtils sees it: the generic list controller, plus opening
 * a further feed from a tapped mention or hashtag.
 */
public interface ITwitterController extends IFragmentListController<ITwitterPageData, ITwitterPageData.ITwitterFeedData> {

	/**
	 * Opens a feed of the given type (0 a user's tweets, 2 a hashtag search) for the query.
	 */
	public void openNextFeed(FragmentActivity activity, int feedType, String query);
}
