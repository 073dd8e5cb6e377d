package com.zalnovio.app.pages.generic;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;

/**
 * Told by a loading screen (LoadingFragment) that the data it waited for has arrived, so the page
 * can swap in the screen that shows it.
 */
public interface ILoadingWait {

	/**
	 * @param feedData the feed that was loaded, or null when the wait was not for one feed
	 * @param success  false when loading failed
	 */
	public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData feedData, boolean success);
}
