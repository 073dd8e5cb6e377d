package com.zalnovio.app.pages.review.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A reviews page: each content is a review feed of one provider, either the app's own reviews
 * (CMS_REVIEWS_GET) or, for type "3", a page of reviews opened in the browser.
 */
public interface IReviewPageData extends IPageData<IReviewPageData.IReviewFeedData> {

	/**
	 * Called even when loading the feed failed, so the header may then be null.
	 */
	public interface IReviewCallback {
		public void success(IReviewHeader header);
	}

	/**
	 * A review feed's channel, which can also bring the feed's summary.
	 */
	public interface IReviewChannel extends IPageData.IPageContent.IChannel {

		/**
		 * Hands the feed's summary to the callback once it is known.
		 */
		public void getReviewHeader(IReviewCallback callback);
	}

	/**
	 * A feed's summary: how many reviews, from which provider, and the average stars.
	 */
	public interface IReviewHeader {
		/**
		 * Text as the server sends it, not a number.
		 */
		public String getTotalReviews();
		public String getProviderName();

		/**
		 * Stars, 0 to 5.
		 */
		public int getRating();
	}

	/**
	 * The header is the feed's summary and each item is one review.
	 */
	public interface IReviewFeedData extends IPageData.IPageFeedData<IReviewHeader, IReviewFeedItemData> {

		/**
		 * "3" for a feed read in the browser at getQuery(); anything else for a review list.
		 */
		public String getType();
		/**
		 * The page that a type "3" feed opens in the browser.
		 */
		public String getQuery();
		/**
		 * Also the image the feed's channel shows.
		 */
		public String getProviderImageUrl();
	}

	/**
	 * One review.
	 */
	public interface IReviewFeedItemData {
		public String getId();
		public String getTitle();
		public String getDescription();
		public String getReviewerName();
		public String getReviewerImage();

		/**
		 * Stars, 0 to 5.
		 */
		public int getRating();

		/**
		 * When it was written, or 0 when unknown.
		 */
		public long getTimeInMilliSeconds();
		public String getReadMoreUrl();
	}
}
