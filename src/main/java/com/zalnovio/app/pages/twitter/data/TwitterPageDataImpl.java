/*
 * Turns a Twitter page's JSON into feeds and parses each feed's answer into a header and tweets. A
 * content object becomes a TwitterFeedImpl, which reads the feed type and query and starts with a
 * header whose user holds only the query as account name. When the feed is requested, the type
 * picks the service key and the request parameters. parseResult then builds the tweets, and for
 * user feeds replaces the header with the user from the answer. createFeed and cloneData build
 * feeds and pages for screens opened from another feed.
 */
package com.zalnovio.app.pages.twitter.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.twitter.TwitterUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Twitter page. Each content is a feed of a user's tweets ("feedType" 0, "query" the account
 * name) or of a search's (1, the query) or a hashtag's (2, the tag); a feed's answer gives the
 * user ("user") and the tweets ("tweets"), whose texts mark links, mentions and hashtags as
 * TwitterUtils reads them.
 */
public class TwitterPageDataImpl extends PageDataImpl<ITwitterPageData.ITwitterFeedData> implements ITwitterPageData {

	public TwitterPageDataImpl(JSONObject json) {
		super(json);
	}

	public TwitterPageDataImpl(IPageData otherPage) {
		super(otherPage);
	}

	@Override
	protected ITwitterFeedData buildContentData(JSONObject json) {
		// A missing content object gives no feed.
		return json != null ? new TwitterFeedImpl(json) : null;
	}

	@Override
	public ITwitterFeedData createFeed(int feedType, String feedId) {
		return new TwitterFeedImpl(feedType, feedId);
	}

	@Override
	public ITwitterPageData cloneData(ITwitterFeedData feed) {
		// Builds the copy from this page through the IPageData constructor, then appends the given
		// feed with addFeed.
		TwitterPageDataImpl copy = new TwitterPageDataImpl(this);
		copy.addFeed(feed);
		return copy;
	}

	private static class TwitterUserImpl implements ITwitterUser {
		private String mName, mAccountName, mImageUrl;
		/**
		 * Both counts stay -1 (unknown) unless the answer gives them.
		 */
		private int mTotalFollowers = -1, mTotalStatuses = -1;

		static TwitterUserImpl parse(JSONObject json) {
			TwitterUserImpl user = new TwitterUserImpl();
			user.mName = ParseUtils.getStringValueNotNull(json, "name");
			user.mAccountName = ParseUtils.getStringValueNotNull(json, "userName");
			user.mImageUrl = ParseUtils.getStringValueNotNull(json, "image", null);
			// With no user object, the counts keep their -1 defaults.
			if (json != null) {
				user.mTotalFollowers = json.optInt("followers", -1);
				user.mTotalStatuses = json.optInt("statuses", -1);
			}
			return user;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getAccountName() {
			return mAccountName;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public int getTotalFollowers() {
			return mTotalFollowers;
		}

		@Override
		public int getTotalStatuses() {
			return mTotalStatuses;
		}
	}

	private static class TwitterHeaderImpl implements ITwitterFeedHeader {
		private final int mType;
		private final ITwitterUser mUser;

		TwitterHeaderImpl(int type, ITwitterUser user) {
			mType = type;
			mUser = user;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public ITwitterUser getUser() {
			return mUser;
		}
	}

	private static class TweetImpl implements ITwitterFeedItemData {
		private String mId, mDescription, mRetweeterName;
		private long mTime;
		private ITwitterUser mUser;
		private SocialInfo mShareInfo;

		TweetImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			// The raw text goes through TwitterUtils so that its links, mentions and hashtags
			// become links.
			mDescription = TwitterUtils.processDescription(ParseUtils.getStringValueNotNull(json, "text"));
			// A tweet with no "time" gets 0.
			mTime = json.optLong("time", 0);
			mRetweeterName = ParseUtils.getStringValueNotNull(json, "retweetedBy", null);
			mUser = TwitterUserImpl.parse(json.optJSONObject("user"));
			JSONObject socialInfo = json.optJSONObject("socialInfo");
			// A tweet without "socialInfo" has no share info.
			mShareInfo = socialInfo != null ? SocialInfo.build(socialInfo) : null;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public ITwitterUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getTimeInMiliSeconds() {
			return mTime;
		}

		@Override
		public String getRetweeterName() {
			return mRetweeterName;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}
	}

	private static class TwitterFeedImpl extends PageFeedImpl<ITwitterFeedHeader, ITwitterFeedItemData> implements ITwitterFeedData {
		private static final int TYPE_USER = 0;
		/**
		 * A search feed (type 1) has no constant; it takes every branch that is not TYPE_USER.
		 */
		private static final int TYPE_HASHTAG = 2;

		private final int mFeedType;
		private final String mQuery;

		TwitterFeedImpl(JSONObject json) {
			super(json);
			// A feed with no "feedType" is read as a user feed.
			mFeedType = json.optInt("feedType", TYPE_USER);
			mQuery = ParseUtils.getStringValueNotNull(json, "query");
			mHeaderData = new TwitterHeaderImpl(mFeedType, queryUser());
		}

		TwitterFeedImpl(int feedType, String query) {
			super(null);
			mFeedType = feedType;
			mQuery = query;
			// A feed built from code has no JSON, so its title is the query.
			mTitle = query;
			mHeaderData = new TwitterHeaderImpl(mFeedType, queryUser());
		}

		/**
		 * The header's user before the answer comes: only the account name, the query.
		 */
		private ITwitterUser queryUser() {
			TwitterUserImpl user = new TwitterUserImpl();
			user.mAccountName = mQuery;
			return user;
		}

		@Override
		protected String getServiceMapKey() {
			// Only user feeds use the user service; searches and hashtags both use the query
			// service.
			return mFeedType == TYPE_USER ? "CMS_TWITTER_USER_GET" : "CMS_TWITTER_QUERY_GET";
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			if (mFeedType == TYPE_USER) {
				params.put("userName", mQuery);
			} else {
				// A hashtag feed searches its tag with a leading "#": type 2 with query "android"
				// sends "#android", while type 1 sends "android" as it is.
				params.put("query", mFeedType == TYPE_HASHTAG ? "#" + mQuery : mQuery);
			}
		}

		@Override
		public IResponseHandler<ITwitterFeedHeader, ITwitterFeedItemData> getResponseHandler() {
			return new IResponseHandler<ITwitterFeedHeader, ITwitterFeedItemData>() {
				@Override
				protected Pair<ITwitterFeedHeader, List<ITwitterFeedItemData>> parseResult(JSONObject result, ITwitterFeedHeader header) {
					JSONObject user = result.optJSONObject("user");
					// Only a user feed takes the answer's user into its header; search and hashtag
					// feeds keep the passed header, whose user holds only the query.
					ITwitterFeedHeader newHeader = user != null && mFeedType == TYPE_USER
							? new TwitterHeaderImpl(mFeedType, TwitterUserImpl.parse(user)) : header;
					JSONArray tweets = result.optJSONArray("tweets");
					List<ITwitterFeedItemData> items = null;
					// With no "tweets" array the items stay null, while an empty array gives an
					// empty list.
					if (tweets != null) {
						items = new LinkedList<ITwitterFeedItemData>();
						for (int i = 0; i < tweets.length(); i++) {
							// Tweets keep the order of the answer's array.
							items.add(new TweetImpl(tweets.optJSONObject(i)));
						}
					}
					return new Pair<ITwitterFeedHeader, List<ITwitterFeedItemData>>(newHeader, items);
				}
			};
		}
	}
}
