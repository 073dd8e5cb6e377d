package com.zalnovio.app.pages.generic;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;

import java.util.List;

/**
 * The controller of a page whose contents are feeds F, as its list fragments see it: which feed is
 * active, the row last picked in each feed, and opening or closing an item's details
 * (BaseCmsPageController holds the behaviour).
 */
public interface IFragmentListController<P extends IPageData<F>, F extends IPageData.IPageFeedData> extends IController<P> {

	/**
	 * The index last passed to setActiveFeed. LiveAlbumController passes album list positions to
	 * it, so list positions and feed indexes must stay aligned.
	 */
	public int getActiveFeedIndex();

	/**
	 * The feed at getActiveFeedIndex.
	 */
	public F getActiveFeed();

	/**
	 * Makes the feed at index the active one and returns it.
	 */
	public F setActiveFeed(int index);

	/**
	 * The row last picked in each feed, indexed by feed index; null without page data.
	 */
	public int[] getFeedItemPositions();

	public List<IChannel> getFeedsChannels();

	public void onItemClicked(FragmentActivity activity, int index, boolean allowDetailPane);

	public void closeDetailsFragment(FragmentActivity activity);
}
