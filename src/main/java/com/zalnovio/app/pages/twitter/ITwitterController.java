package com.zalnovio.app.pages.twitter;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

/**
 * The controller of a Twitter page's list of tweets.
 */
public interface ITwitterController extends IFragmentListController<ITwitterPageData, ITwitterPageData.ITwitterFeedData> {

	/**
	 * Opens, over the current screen, the tweets of a user (feedPageId 0), of a search (1) or of
	 * a hashtag (2); feedId is the user's account name, the query or the hashtag.
	 */
	public void openNextFeed(FragmentActivity activity, int feedPageId, String feedId);
}
