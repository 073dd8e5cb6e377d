package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A Twitter page: each content is a feed of tweets. Holds what TwitterUtils reads so far.
 */
public interface ITwitterPageData extends IPageData<ITwitterPageData.ITwitterFeedData> {

	public interface ITwitterFeedData extends IPageData.IPageFeedData<ITwitterFeedHeader, ITwitterFeedItemData> {
	}

	/**
	 * The account or search a feed shows.
	 */
	public interface ITwitterFeedHeader {
	}

	/**
	 * One tweet.
	 */
	public interface ITwitterFeedItemData {
		public String getId();
	}
}
