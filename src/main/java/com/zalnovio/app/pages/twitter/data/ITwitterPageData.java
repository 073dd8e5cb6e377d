package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A Twitter page: feeds of a user's tweets or of a search's.
 */
public interface ITwitterPageData extends IPageData<ITwitterPageData.ITwitterFeedData> {

	/**
	 * A feed of the given type (0 user, 1 search, 2 hashtag) for the account name or query.
	 */
	public ITwitterFeedData createFeed(int feedType, String feedId);

	/**
	 * A copy of this page whose only feed is the given one.
	 */
	public ITwitterPageData cloneData(ITwitterFeedData feed);

	/**
	 * A tweet's author, or the user a feed shows. For a search or hashtag feed, only the account
	 * name is set, and it holds the query.
	 */
	public interface ITwitterUser {
		public String getName();
		public String getAccountName();
		public String getImageUrl();

		/**
		 * -1 when not known.
		 */
		public int getTotalFollowers();

		/**
		 * -1 when not known.
		 */
		public int getTotalStatuses();
	}

	/**
	 * The feed's type (0 user, 1 search, 2 hashtag) and its user; for a search or a hashtag the
	 * user's account name is the query.
	 */
	public interface ITwitterFeedHeader {
		public int getType();
		public ITwitterUser getUser();
	}

	/**
	 * Its header is an ITwitterFeedHeader and each row is a tweet.
	 */
	public interface ITwitterFeedData extends IPageData.IPageFeedData<ITwitterFeedHeader, ITwitterFeedItemData> {
	}

	/**
	 * One tweet.
	 */
	public interface ITwitterFeedItemData {
		public String getId();
		public ITwitterUser getUser();

		/**
		 * The tweet's text, its links, mentions and hashtags as HTML links.
		 */
		public String getDescription();
		public long getTimeInMiliSeconds();

		/**
		 * The name of the user who retweeted it, or null.
		 */
		public String getRetweeterName();
		/**
		 * Null when the tweet has no share info.
		 */
		public SocialInfo getShareInfo();
	}
}
