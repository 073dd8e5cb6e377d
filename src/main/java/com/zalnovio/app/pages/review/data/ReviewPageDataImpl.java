/*
 * Builds review feeds from a page's JSON and parses the CMS_REVIEWS_GET responses for them. Each
 * feed keeps its type, query and provider image, plus the feedId from its "params" object, which
 * getParams sends back with each request. One response handler per feed turns a payload into a
 * header and a list of reviews. The channel hands the header to callers and loads the first page
 * when the feed holds no header yet.
 */
package com.zalnovio.app.pages.review.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reviews page data: each content is a provider's review feed, read from CMS_REVIEWS_GET as a
 * header (count, provider, stars) and the reviews; type "3" contents only link to a page.
 */
public class ReviewPageDataImpl extends PageDataImpl<IReviewPageData.IReviewFeedData> implements IReviewPageData {

	public ReviewPageDataImpl(JSONObject response) {
		super(response);
	}

	@Override
	protected IReviewFeedData buildContentData(JSONObject payload) {
		// A null content object gives a null feed.
		return payload != null ? new ReviewFeedDataImpl(payload) : null;
	}

	public static class ReviewFeedDataImpl extends PageFeedImpl<IReviewHeader, IReviewFeedItemData> implements IReviewFeedData {

		private static final String REVIEWS_SERVICE_NAME = "CMS_REVIEWS_GET";
		private static final String PARAMS_KEY = "params";
		private static final String FEED_ID_KEY = "feedId";

		private final String mType;
		private final String mQuery;
		private final String mProviderImageUrl;
		private String mFeedId;

		public ReviewFeedDataImpl(JSONObject response) {
			super(response);
			mType = ParseUtils.getStringValueNotNull(response, "type");
			mQuery = ParseUtils.getStringValueNotNull(response, "query");
			mProviderImageUrl = ParseUtils.getStringValueNotNull(response, "providerImageUrl");
			// Without a "params" object mFeedId stays null. For a null value, org.json's put
			// removes the key, so the request then carries no feedId.
			JSONObject params = response.optJSONObject(PARAMS_KEY);
			if (params != null) {
				mFeedId = ParseUtils.getStringValueNotNull(params, FEED_ID_KEY);
			}
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getQuery() {
			return mQuery;
		}

		@Override
		public String getProviderImageUrl() {
			return mProviderImageUrl;
		}

		@Override
		protected void getParams(JSONObject jsonParams) throws JSONException {
			jsonParams.put(FEED_ID_KEY, mFeedId);
		}

		@Override
		protected String getServiceMapKey() {
			return REVIEWS_SERVICE_NAME;
		}

		/**
		 * The channel brings the header from the memory copy, or loads the feed for it.
		 */
		@Override
		protected IChannel createChannel() {
			return new IReviewChannel() {
				@Override
				public String getTitle() {
					return mTitle;
				}

				@Override
				public void getImage(ImageCallback callback) {
					// With no provider image URL the callback gets null, not an empty array.
					callback.success(mProviderImageUrl != null ? new String[] { mProviderImageUrl } : null);
				}

				@Override
				public void getReviewHeader(final IReviewCallback callback) {
					// A header already parsed by an earlier load is handed over at once, without a
					// request.
					if (getHeader() != null) {
						callback.success(getHeader());
						return;
					}
					// Otherwise the first page is fetched. The callback then gets the feed's
					// header whether the load succeeded or not, so it can be null after a failure.
					getFeedInitialItems(new IPageFeedCallback<IReviewHeader, IReviewFeedItemData>() {
						@Override
						public void getFeedItemsResult(IReviewHeader header, List<IReviewFeedItemData> items, boolean hasNextPage, boolean succeeded) {
							callback.success(getHeader());
						}
					});
				}
			};
		}

		/**
		 * One handler serves every page of this feed. It keeps no state between calls, since the
		 * previous header comes in as an argument.
		 */
		private IResponseHandler<IReviewHeader, IReviewFeedItemData> mParseHandler = new IResponseHandler<IReviewHeader, IReviewFeedItemData>() {

			@Override
			protected Pair<IReviewHeader, List<IReviewFeedItemData>> parseResult(JSONObject payload, IReviewHeader lastHeader) {
				// A payload without a "header" keeps lastHeader. Later pages that bring only items
				// therefore don't erase the summary from the first page.
				IReviewHeader header = lastHeader;
				JSONObject headerJson = payload.optJSONObject("header");
				if (headerJson != null) {
					ReviewHeaderImpl newHeader = new ReviewHeaderImpl();
					newHeader.mTotalReviews = ParseUtils.getStringValueNotNull(headerJson, "totalReviews");
					newHeader.mProviderName = ParseUtils.getStringValueNotNull(headerJson, "providerName");
					// optInt gives 0 stars when "rating" is missing.
					newHeader.mRating = headerJson.optInt("rating");
					header = newHeader;
				}
				// No "items" array gives null, not an empty list. Entries that are not objects are
				// skipped.
				List<IReviewFeedItemData> parsedItems = null;
				JSONArray items = payload.optJSONArray("items");
				if (items != null) {
					parsedItems = new LinkedList<IReviewFeedItemData>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						if (item != null) {
							parsedItems.add(parseItem(item));
						}
					}
				}
				return new Pair<IReviewHeader, List<IReviewFeedItemData>>(header, parsedItems);
			}
		};

		@Override
		public IResponseHandler<IReviewHeader, IReviewFeedItemData> getResponseHandler() {
			return mParseHandler;
		}

		private static IReviewFeedItemData parseItem(JSONObject item) {
			ReviewFeedItemDataImpl review = new ReviewFeedItemDataImpl();
			review.mId = ParseUtils.getStringValueNotNull(item, "id");
			review.mTitle = ParseUtils.getStringValueNotNull(item, "title");
			review.mDescription = ParseUtils.getStringValueNotNull(item, "description");
			review.mRating = item.optInt("rating");
			// "time" is in seconds since the epoch.
			review.mTimeInMilliSeconds = item.optLong("time") * 1000;
			review.mReadMoreUrl = ParseUtils.getStringValueNotNull(item, "readMoreUrl");
			// Without a "reviewer" object the reviewer name and image stay null.
			JSONObject reviewer = item.optJSONObject("reviewer");
			if (reviewer != null) {
				review.mReviewerName = ParseUtils.getStringValueNotNull(reviewer, "name");
				review.mReviewerImage = ParseUtils.getStringValueNotNull(reviewer, "imageUrl");
			}
			return review;
		}
	}

	/**
	 * Fields are set directly by parseResult right after construction.
	 */
	private static class ReviewHeaderImpl implements IReviewHeader {
		private String mTotalReviews;
		private String mProviderName;
		private int mRating;

		@Override
		public String getTotalReviews() {
			return mTotalReviews;
		}

		@Override
		public String getProviderName() {
			return mProviderName;
		}

		@Override
		public int getRating() {
			return mRating;
		}
	}

	private static class ReviewFeedItemDataImpl implements IReviewFeedItemData {
		private String mId;
		private String mTitle;
		private String mDescription;
		private String mReviewerName;
		private String mReviewerImage;
		private int mRating;
		private long mTimeInMilliSeconds;
		private String mReadMoreUrl;

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getReviewerName() {
			return mReviewerName;
		}

		@Override
		public String getReviewerImage() {
			return mReviewerImage;
		}

		@Override
		public int getRating() {
			return mRating;
		}

		@Override
		public long getTimeInMilliSeconds() {
			return mTimeInMilliSeconds;
		}

		@Override
		public String getReadMoreUrl() {
			return mReadMoreUrl;
		}
	}
}
