/*
 * Models a Facebook page as a feed of posts, each post carrying its own comment feed, all filled
 * from JSON service responses. The page data hands its content JSON to FacebookFeedImpl, whose
 * request is sent with the page's account name and post source. Its response handler builds a
 * FacebookHeaderEntry and one FacebookFeedItemDataImpl per post, passing the page user down as the
 * fallback author. Each post in turn asks the comments service with its post id, and its handler
 * turns the reply into FacebookCommentsItemDataImpl entries. Both handlers are static, created on
 * first request and shared by every instance of their class.
 */
package com.zalnovio.app.pages.facebook.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page-level data typed on the Facebook feed; the only Facebook-specific step is turning the
 * content JSON into a FacebookFeedImpl.
 */
public class FacebookPageDataImpl extends PageDataImpl<IFacebookPageData.IFacebookFeedData> implements IFacebookPageData {


	public FacebookPageDataImpl(JSONObject ojb) {
		super(ojb);
	}

	@Override
	protected IFacebookFeedData buildContentData(JSONObject obj) {
		// A null JSON object yields no content at all rather than a feed with empty fields.
		return obj != null ? new FacebookFeedImpl(obj) : null;
	}

    /**
     * Header values have no setters; the feed's parse handler writes the private fields directly,
     * which the shared outer class allows.
     */
    public static class FacebookHeaderEntry implements IFacebookHeader {
        private IUser mUser;
        private String mTitle, mPicture, mCategory;
        private int mLikesCount;

        @Override
        public IUser getUser() {
            return mUser;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getPicture() {
            return mPicture;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        @Override
        public int getLikesCount() {
            return mLikesCount;
        }
    }

	/*--------------------------------------------------------------------------------------------------*/
	/*----------------------------------------FEED COMMENT DATA-----------------------------------------*/

	private static class FacebookCommentsItemDataImpl implements IFacebookCommentData {

		/**
		 * Values are read once from a comment JSON object; only the like state and count change
		 * afterwards.
		 */
		private String mFromName, mMessage, mFromPicture, mObjectId;
		private long mTime;
		private boolean mWasLike;
		private int mLikeCount;

		/**
		 * Likes are not read from the JSON: each comment starts unliked with a count of 0, and a
		 * missing "time" gives 0.
		 */
		public FacebookCommentsItemDataImpl(JSONObject jsonObj) {
			mFromName = ParseUtils.getStringValueNotNull(jsonObj, "fromName");
			mMessage = ParseUtils.getStringValueNotNull(jsonObj, "message");
			mFromPicture = ParseUtils.getStringValueNotNull(jsonObj, "profilePicture");
			mTime = jsonObj.optLong("time");
			mObjectId = ParseUtils.getStringValueNotNull(jsonObj, "objectId");
            mWasLike = false;
            mLikeCount = 0;
		}

		@Override
		public String getCommentMessage() {
			return mMessage;
		}

		@Override
		public String getFromPicture() {
			return mFromPicture;
		}

		@Override
		public String getFromName() {
			return mFromName;
		}

		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public long getTime() {
			return mTime;
		}

        @Override
        public int getLikesCount() {
            return mLikeCount;
        }

        @Override
        public boolean wasLiked() {
            return mWasLike;
        }

        /**
         * The count moves with each call, not with a change of state: from 0, true then false
         * gives 1 then 0, two true calls give 2, and a lone false call gives -1.
         */
        @Override
        public void setWasLiked(boolean wasLiked) {
            mWasLike = wasLiked;
            if (mWasLike) {
                mLikeCount++;
            } else {
                mLikeCount--;
            }
        }
	}

	/*--------------------------------------------------------------------------------------------------*/
	/*----------------------------------------FEED ITEM DATA--------------------------------------------*/

	private static class FacebookFeedItemDataImpl extends PageFeedImpl<IFacebookFeedItemData, IFacebookCommentData> implements IFacebookFeedItemData {

		/**
		 * PARAM_ names are request parameters, KEY_ names are response fields; "data" is read as
		 * the comments array in the parse handler and as an object in the likes reply.
		 */
		private static final String PARAM_POST_ID = "postId";
        private static final String KEY_ITEM_POST_ID = "id";
        private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";
		private static final String PARAM_USER_NAME = "userName";
		private static final String KEY_ITEMS_ARR = "data";
        private static final String KEY_ITEM_DESCRIPTION = "description";
        private static final String KEY_ITEM_NAME = "name";
        private static final String KEY_ITEM_FROM = "from";
        private static final String KEY_ITEM_IMAGE = "image";
        /**
         * Service map keys: the comments key is returned by getServiceMapKey, the likes key is
         * passed straight to executeService.
         */
        private static final String CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET = "CMS_FACEBOOK_COMMENTS_GET";

        private static final String CMS_FACEBOOK_SERVICE_NAME_LIKES_GET = "CMS_FACEBOOK_LIKES_GET";

        /**
         * mPostId and mObjectId are both read from the same "id" field, so they hold the same
         * value.
         */
        private String mObjectId, mPictureUrl, mDescription, mVideoUrl, mPostMessage, mType, mName, mLink, mPostId;
		private long mTime;
		private int mCommentsCount, mLikesCount;
		private IUser mUser;
		private boolean mIsCommentable, mIsLikable, mCommentsPlusSign, mLikesPlusSign, mWasLiked;
		private SocialInfo mSocialInfo = null;

		/**
		 * Shared by all posts; it keeps no per-post state and gets the post as the data argument
		 * of parseResult.
		 */
		private static IResponseHandler<IFacebookFeedItemData, IFacebookCommentData> sParseHandler = null;

		public FacebookFeedItemDataImpl(JSONObject json, IUser pageOwner) {
			super(json);

			// Without a "socialInfo" object, getShareInfo returns null.
			JSONObject socialInfo = json.optJSONObject(KEY_ITEM_SOCIAL_INFO);
            if (socialInfo != null) {
                mSocialInfo = SocialInfo.build(socialInfo);
            }

			mPostId = ParseUtils.getStringValueNotNull(json, KEY_ITEM_POST_ID);
			mDescription = ParseUtils.getStringValueNotNull(json, KEY_ITEM_DESCRIPTION);
			mTime = json.optLong("time", 0l);
			// mTitle comes from the base feed class and is read from "name", the same field as
			// mName below.
			mTitle = ParseUtils.getStringValueNotNull(json, KEY_ITEM_NAME);
            mWasLiked = json.optBoolean("wasLiked", false);

			// Picture and video depend on "type": video uses "largeImage", falling back to
			// "image", and takes its video URL from "link"; photo uses "largeImage" only; link
			// uses "largeImage" with the "image" fallback and leaves mVideoUrl unset; any other
			// type uses "image". Example: a video with blank "largeImage" and "image" set to
			// "a.jpg" gets picture "a.jpg".
			mType = ParseUtils.getStringValueNotNull(json, "type");
			if (mType.equals("video")) {
				mPictureUrl = ParseUtils.getStringValueNotNull(json, "largeImage");
				if(Utils.Strings.isBlankString(mPictureUrl)){
					mPictureUrl = ParseUtils.getStringValueNotNull(json, KEY_ITEM_IMAGE);
				}
				mVideoUrl = ParseUtils.getStringValueNotNull(json, "link");
			} else if(mType.equals("photo")){
				mPictureUrl = ParseUtils.getStringValueNotNull(json, "largeImage");
				mVideoUrl = null;
			} else if(mType.equals("link")) {
				mPictureUrl = ParseUtils.getStringValueNotNull(json, "largeImage");
				if(Utils.Strings.isBlankString(mPictureUrl)){
					mPictureUrl = ParseUtils.getStringValueNotNull(json, KEY_ITEM_IMAGE);
				}
			} else {
				mPictureUrl = ParseUtils.getStringValueNotNull(json, KEY_ITEM_IMAGE);
				mVideoUrl = null;
			}

			mPostMessage = ParseUtils.getStringValueNotNull(json, "message");
			mName = ParseUtils.getStringValueNotNull(json, KEY_ITEM_NAME);
			mLink = ParseUtils.getStringValueNotNull(json, "link");
			// Missing counts read as 0, missing plus-sign flags as false, and missing
			// "commentable" or "likable" as true.
			mCommentsCount = json.optInt("commentCount", 0);
			mCommentsPlusSign = json.optBoolean("commentsPlusSign");
			mLikesPlusSign = json.optBoolean("likesPlusSign");
			mLikesCount = json.optInt("likesCount", 0);
			mIsCommentable = json.optBoolean("commentable", true);
			mIsLikable = json.optBoolean("likable", true);
			mObjectId = ParseUtils.getStringValueNotNull(json, "id");

			JSONObject from = json.optJSONObject(KEY_ITEM_FROM);
			String imageUrl = ParseUtils.getStringValueNotNull(from, KEY_ITEM_IMAGE, null);
			String userName = ParseUtils.getStringValueNotNull(from, KEY_ITEM_NAME, null);

			// The null default passed to getStringValueNotNull lets a missing "image" be told
			// apart from an empty one. Only a missing image on an author with a name gets the Graph
			// picture URL built from the author's "id".
			if(imageUrl == null && !Utils.Strings.isBlankString(userName)){
				imageUrl = "http://graph.facebook.com/" + ParseUtils.getStringValueNotNull(from, "id") + "/picture?type=large";
			}

			// When "from" yields neither an image nor a name, the post is shown under the page
			// owner passed in. Otherwise a new user is built whose account name and display name
			// are both the author's name.
			if(Utils.Strings.isBlankString(imageUrl) && Utils.Strings.isBlankString(userName)){
				mUser = pageOwner;
			} else {
				FacebookUserImpl user = new FacebookUserImpl();
				user.setImageUrl(imageUrl);
				user.setUserName(userName);
				user.setAccountName(userName);
				mUser = user;
			}

			// This header object forwards almost every call to the enclosing post, so the comment
			// feed and the post always read the same state. The comments parse handler casts to
			// this type to reach updateCommentsCount.
			mHeaderData = new IFacebookCommentsHeader() {

				@Override
				public void updateCommentsCount(int commentsCount) {
					mCommentsCount = commentsCount;
				}

				@Override
				public IUser getUser() {
					return FacebookFeedItemDataImpl.this.getUser();
				}

                @Override
                public int getLikesCount() {
                    return FacebookFeedItemDataImpl.this.getLikesCount();
                }

                @Override
				public int getFeedItemsCount() {
					return FacebookFeedItemDataImpl.this.getFeedItemsCount();
				}

				@Override
				public String getDescription() {
					return FacebookFeedItemDataImpl.this.getDescription();
				}

				@Override
				public IFacebookCommentData getFeedItem(int index) {
					return FacebookFeedItemDataImpl.this.getFeedItem(index);
				}

				@Override
				public IFacebookCommentData getCurrentFeedItem() {
					return FacebookFeedItemDataImpl.this.getCurrentFeedItem();
				}

				@Override
				public long getTimeInMilliSeconds() {
					return FacebookFeedItemDataImpl.this.getTimeInMilliSeconds();
				}

				@Override
				public int getCurrentItemIndex() {
					return FacebookFeedItemDataImpl.this.getCurrentItemIndex();
				}

				@Override
				public void setCurrentItemIndex(int index) {
					FacebookFeedItemDataImpl.this.setCurrentItemIndex(index);
				}

                @Override
                public SocialInfo getShareInfo() {
                    return FacebookFeedItemDataImpl.this.getShareInfo();
                }

				@Override
				public void getFeedInitialItems(IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentData> callback) {
					FacebookFeedItemDataImpl.this.getFeedInitialItems(callback);
				}

				@Override
				public String getPicture() {
					return FacebookFeedItemDataImpl.this.getPicture();
				}

				@Override
				public void refreshFeedItems(IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentData> callback) {
					FacebookFeedItemDataImpl.this.refreshFeedItems(callback);
				}

				@Override
				public void getFeedNextItems(IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentData> callback) {
					FacebookFeedItemDataImpl.this.getFeedNextItems(callback);
				}

				@Override
				public void deleteFeedItem(int index) {
					// Not handled here
				}

				// Returns this header object itself, not the enclosing post.
				@Override
				public IFacebookFeedItemData getHeader() {
					return this;
				}

				@Override
				public int getItemIndex(IFacebookCommentData item) {
					return FacebookFeedItemDataImpl.this.getItemIndex(item);
				}

				@Override
				public int getFilterType() {
					return FacebookFeedItemDataImpl.this.getFilterType();
				}

				@Override
				public void setFeedFilter(FilterFeed<IFacebookCommentData> filter) {
					FacebookFeedItemDataImpl.this.setFeedFilter(filter);
				}

				@Override
				public int getSortType() {
					return FacebookFeedItemDataImpl.this.getSortType();
				}

				@Override
				public void setFeedSort(ComparatorFeed<IFacebookCommentData> comparator) {
					FacebookFeedItemDataImpl.this.setFeedSort(comparator);
				}

				@Override
				public void refreshFeedSorting() {
					FacebookFeedItemDataImpl.this.refreshFeedSorting();
				}

				@Override
				public String getVideoUrl() {
					return FacebookFeedItemDataImpl.this.getVideoUrl();
				}

				@Override
				public IPageData.IPageContent.IChannel getChannel() {
					return FacebookFeedItemDataImpl.this.getChannel();
				}

				@Override
				public String getTitle() {
					return FacebookFeedItemDataImpl.this.getTitle();
				}

				@Override
				public String getMessage() {
					return FacebookFeedItemDataImpl.this.getMessage();
				}

				@Override
				public String getId() {
					return FacebookFeedItemDataImpl.this.getId();
				}

				@Override
				public JSONObject getCustomTranslation() {
					return FacebookFeedItemDataImpl.this.getCustomTranslation();
				}

				@Override
				public String getName() {
					return FacebookFeedItemDataImpl.this.getName();
				}

				@Override
				public boolean isMissingData() {
					return FacebookFeedItemDataImpl.this.isMissingData();
				}

				@Override
				public String getLink() {
					return FacebookFeedItemDataImpl.this.getLink();
				}

				@Override
				public String getObjectId() {
					return FacebookFeedItemDataImpl.this.getObjectId();
				}

				@Override
				public String getType() {
					return FacebookFeedItemDataImpl.this.getType();
				}

				@Override
				public boolean getIsCommentable() {
					return FacebookFeedItemDataImpl.this.getIsCommentable();
				}

				@Override
				public int getCommentsCount() {
					return FacebookFeedItemDataImpl.this.getCommentsCount();
				}

				@Override
				public void updateComment() {
					FacebookFeedItemDataImpl.this.updateComment();
				}

				@Override
				public boolean getCommentsPlusSign() {
					return FacebookFeedItemDataImpl.this.getCommentsPlusSign();
				}

				@Override
				public void setCommentsPlusSign(Boolean plusSign) {
					FacebookFeedItemDataImpl.this.setCommentsPlusSign(plusSign);
				}

				@Override
				public boolean getIsLikeable() {
					return FacebookFeedItemDataImpl.this.getIsLikeable();
				}

				@Override
				public boolean getLikesPlusSign() {
					return FacebookFeedItemDataImpl.this.getLikesPlusSign();
				}


				@Override
				public void setLikesPlusSign(Boolean plusSign) {
					FacebookFeedItemDataImpl.this.setLikesPlusSign(plusSign);
				}

                @Override
                public void getLikesCount(LikesCallback likesCallback) {
                    FacebookFeedItemDataImpl.this.getLikesCount(likesCallback);
                }

                @Override
                public boolean wasLiked() {
                    return FacebookFeedItemDataImpl.this.wasLiked();
                }

                @Override
                public void setWasLiked(boolean wasLiked) {
                    FacebookFeedItemDataImpl.this.setWasLiked(wasLiked);
                }
            };
		}

		@Override
		public IUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getTimeInMilliSeconds() {
            return mTime;
		}

        @Override
        public SocialInfo getShareInfo() {
            return mSocialInfo;
        }

		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public String getPicture() {
			return mPictureUrl;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public String getMessage() {
			return mPostMessage;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public boolean getIsCommentable() {
			// Commenting needs both an object id and the "commentable" flag; a null id turns it
			// off whatever the JSON said.
			return getObjectId() != null && mIsCommentable;
		}

		@Override
		public boolean getIsLikeable() {
			// Liking follows the same rule as commenting, using the "likable" flag.
			return getObjectId() != null && mIsLikable;
		}

		@Override
		public int getCommentsCount() {
			return mCommentsCount;
		}

		@Override
		public void updateComment() {
			// Counts a locally added comment; nothing is sent, and the next comments reply with
			// "total_comments_count" overwrites the value.
			mCommentsCount++;
		}

		@Override
		public boolean getCommentsPlusSign() {
			return mCommentsPlusSign;
		}

		@Override
		public void setCommentsPlusSign(Boolean commentsPlusSign) {
			this.mCommentsPlusSign = commentsPlusSign;
		}

		@Override
		public boolean getLikesPlusSign() {
			return mLikesPlusSign;
		}

		@Override
		public void setLikesPlusSign(Boolean likesPlusSign) {
			this.mLikesPlusSign = likesPlusSign;
		}

        @Override
        public int getLikesCount() {
            return mLikesCount;
        }

        @Override
        public boolean wasLiked() {
            return mWasLiked;
        }

        @Override
        public void setWasLiked(boolean wasLiked) {
            // Sets only the flag; unlike the comment class, mLikesCount is left unchanged here.
            this.mWasLiked = wasLiked;
        }

        /**
         * Asks the likes service for this post's total, run as HIT_AND_RUN_SILENT. On success the
         * count from the "data" object ("total_likes_count", 0 if absent) is stored and passed to
         * the callback. On failure the count is reset to 0 and the callback is not called. An
         * exception from executeService is only logged, again without calling the callback.
         */
        @Override
        public void getLikesCount(final LikesCallback callback) {

            JSONObject params = new JSONObject();
            try {
                // putOpt leaves the key out when the post id is null, so the request then goes
                // without a post id.
                params.putOpt(PARAM_POST_ID, mPostId);
            } catch (JSONException e) {
                // Should never happen
            }

            try {
                Injector.getInstance().inject(IServices.class).executeService(CMS_FACEBOOK_SERVICE_NAME_LIKES_GET, params, new CallBack<JSONObject>() {

                    @Override
                    public void success(JSONObject result) {
                        JSONObject data = result.optJSONObject(KEY_ITEMS_ARR);
                        mLikesCount = data.optInt("total_likes_count");
                        callback.updateLikes(data.optInt("total_likes_count"));
                    }

                    @Override
                    public void fail(String error) {
                        mLikesCount = 0;
                    }


                }, null, IServices.ExecType.HIT_AND_RUN_SILENT, null);
            } catch (Exception e) {
                Utils.Log.e("FacebookPageDataImpl : serviceGetLikesCount", "Error while trying to execute service getLikesCount");

            }
        }

        @Override
		protected void getParams(JSONObject params) throws JSONException {
			// The user name is the author's account name, which for a non-owner author is the same
			// as the display name set in the constructor.
			params.putOpt(PARAM_POST_ID, mPostId);
			params.put(PARAM_USER_NAME, mUser.getAccountName());
		}

		@Override
		public IResponseHandler<IFacebookFeedItemData, IFacebookCommentData> getResponseHandler() {

			// Built on the first call by any post and reused by every later one.
			if(sParseHandler == null) {
				sParseHandler = new IResponseHandler<IFacebookPageData.IFacebookFeedItemData, IFacebookPageData.IFacebookCommentData>() {

					@Override
					protected Pair<IFacebookFeedItemData, List<IFacebookCommentData>> parseResult(JSONObject result, IFacebookFeedItemData data) {
						// Update comments count
						((IFacebookCommentsHeader) data).updateCommentsCount(result.optInt("total_comments_count", data.getCommentsCount()));

						JSONArray itemsArr = result.optJSONArray(KEY_ITEMS_ARR);
						List<IFacebookCommentData> items = null;
						// A reply without a "data" array gives a null list, while an empty array
						// gives an empty list.
						if(itemsArr != null) {
							int size = itemsArr.length();
							items = new LinkedList<IFacebookCommentData>();
							for(int index = 0; index < size; ++index) {
								items.add(new FacebookCommentsItemDataImpl(itemsArr.optJSONObject(index)));
							}
						}
						return new Pair<IFacebookFeedItemData, List<IFacebookCommentData>>(data, items);
					}
				};
			}

			return sParseHandler;
		}

		@Override
		public JSONObject getCustomTranslation() {
			return null;
		}

		@Override
		protected String getServiceMapKey() {
			// The comments service key, so a post's feed loads its comments.
			return CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET;
		}

		@Override
		public boolean isMissingData() {
			return false;
		}
	}

	/*--------------------------------------------------------------------------------------------------*/
	/*----------------------------------------FEED HEADER DATA------------------------------------------*/

	public static class FacebookFeedImpl extends PageFeedImpl<IFacebookHeader, IFacebookFeedItemData> implements IFacebookFeedData {

		/**
		 * The data service key and the request and response field names used by the page feed.
		 */
		private static final String FACEBOOK_SERVICE_NAME_DATA = "CMS_FACEBOOK_DATA_GET";
		private static final String PARAM_USER_NAME = "pageName";
		private static final String KEY_ITEMS_ARR = "data";
		private static final String FEED_USERNAME_KEY = "user";
		private static final String FEED_POST_SOURCE_KEY = "postsSource";
		private static final String PARAM_EXTRA_INFO = "extraInfo";
		private static final String KEY_FEED_NAME = "name";
		private static final String KEY_FEED_PICTURE = "picture";

		/**
		 * Created up front so that getParams and the initial header always have a user object,
		 * even when the JSON is null.
		 */
		private IUser mUser = new FacebookUserImpl();
		private String mPostSource;
		private static IResponseHandler<IFacebookHeader, IFacebookFeedItemData> sParseHandler = null;

		public FacebookFeedImpl(JSONObject json) {
			super(json);
			// With null JSON, the account name and post source stay null.
			if (json != null) {
				((FacebookUserImpl) mUser).setAccountName(ParseUtils.getStringValueNotNull(json, FEED_USERNAME_KEY));
				mPostSource = ParseUtils.getStringValueNotNull(json, FEED_POST_SOURCE_KEY);
			}

			// The first header carries only the user; title, picture and category stay null and
			// likes stay 0 until a response replaces the header.
			FacebookHeaderEntry header = new FacebookHeaderEntry();
			header.mUser = mUser;
			mHeaderData = header;
		}

		@Override
		public IUser getUser() {
			return mUser;
		}

		@Override
		protected String getServiceMapKey() {
			return FACEBOOK_SERVICE_NAME_DATA;
		}

		/**
		 * extraInfo is sent as a JSON string, not as a nested object. Example: account "pageA" and
		 * source "posts" give pageName "pageA" and extraInfo "{\"type\":\"posts\"}"; a null source
		 * gives "{}".
		 */
		@Override
		protected void getParams(JSONObject params) throws JSONException {
			JSONObject extraInfoJSON = new JSONObject();
			params.put(PARAM_USER_NAME, mUser.getAccountName());
			extraInfoJSON.putOpt("type", mPostSource);
			params.put(PARAM_EXTRA_INFO, extraInfoJSON.toString());
		}

		@Override
		public boolean isMissingData() {
			return false;
		}

		@Override
		public IResponseHandler<IFacebookHeader, IFacebookFeedItemData> getResponseHandler() {
			if(sParseHandler == null) {
				sParseHandler = new IResponseHandler<IFacebookPageData.IFacebookHeader, IFacebookPageData.IFacebookFeedItemData>() {

					@Override
					protected Pair<IFacebookHeader, List<IFacebookFeedItemData>> parseResult(JSONObject result, IFacebookHeader headerData) {
						// A fresh header is built on each reply instead of updating the old one.
						FacebookHeaderEntry header = new FacebookHeaderEntry();
						header.mCategory = ParseUtils.getStringValueNotNull(result, "category");
						header.mTitle = ParseUtils.getStringValueNotNull(result, KEY_FEED_NAME);
						header.mPicture = ParseUtils.getStringValueNotNull(result, KEY_FEED_PICTURE,
								"http://graph.facebook.com/" + header.mTitle + "/picture?type=large");
                        header.mLikesCount = result.optInt("likes", 0);
						// The account name is carried over from the previous header's user, while
						// name and picture come from the reply and fall back to that user's
						// values. This needs headerData and its user to be non-null.
						header.mUser = new FacebookUserImpl(headerData.getUser().getAccountName(), ParseUtils.getStringValueNotNull(result, "name", headerData.getUser().getName()), ParseUtils.getStringValueNotNull(result, "picture", headerData.getUser().getImageUrl()));

						JSONArray itemsArr = result.optJSONArray(KEY_ITEMS_ARR);
						List<IFacebookFeedItemData> items = null;
						if(itemsArr != null) {
							int size = itemsArr.length();
							items = new LinkedList<IFacebookPageData.IFacebookFeedItemData>();
							for(int index = 0; index < size; ++index) {
								// Each post gets the new header's user as its fallback author.
								items.add(new FacebookFeedItemDataImpl(itemsArr.optJSONObject(index), header.getUser()));
							}
						}
						return new Pair<IFacebookPageData.IFacebookHeader, List<IFacebookFeedItemData>>(header, items);
					}
				};
			}

			return sParseHandler;
		}

		@Override
		public String getType() {
			// The page type and label reuse the base feed's id and title.
			return getId();
		}

		@Override
		public String getLabel() {
			return getTitle();
		}

		@Override
		public int getContentsNavigation() {
			// These layout, orientation and style getters return fixed zero or null values.
			return 0;
		}

		@Override
		public String getCustomBackground() {
			return null;
		}

		@Override
		public String getIcon() {
			return null;
		}

		@Override
		public int getLayout() {
			return 0;
		}

		@Override
		public int getNumberOfContents() {
			// Each post counts as one content entry.
			return getFeedItemsCount();
		}

		@Override
		public List<IChannel> getContentsTitle() {
			// Builds one channel per post, in the feed's current order, on every call.
			List<IChannel> list = new ArrayList<IChannel>();
			for(int index = 0, size = getFeedItemsCount(); index < size; ++index) {
				list.add(getFeedItem(index).getChannel());
			}
			return list;
		}

		@Override
		public int getOrientationHandset() {
			return 0;
		}

		@Override
		public int getOrientationTablet() {
			return 0;
		}

		@Override
		public String getPageSubType() {
			return null;
		}

		@Override
		public IFacebookFeedItemData getContent(int index) {
			// The content accessors map one to one onto the base feed's item accessors.
			return getFeedItem(index);
		}

		@Override
		public IFacebookFeedItemData getCurrentContent() {
			return getCurrentFeedItem();
		}

		@Override
		public int getCurrentContentIndex() {
			return getCurrentItemIndex();
		}

		@Override
		public void setCurrentContentIndex(int index) {
			setCurrentItemIndex(index);
		}
	}

	/*--------------------------------------------------------------------------------------------------*/
	/*-------------------------------------------USER DATA----------------------------------------------*/


	public static class FacebookUserImpl implements IUser {

		/**
		 * Account name is the identifier sent in requests, display name is returned by getName,
		 * and the icon URL is returned by getImageUrl.
		 */
		private String mAccountName, mDisplayName, mIconUrl;

		FacebookUserImpl() {
			// Every field starts null until the setters fill them.
			mAccountName = mDisplayName = mIconUrl = null;
		}

		FacebookUserImpl(String accountName, String displayName, String iconUrl) {
			mAccountName = accountName;
			mDisplayName = displayName;
			mIconUrl = iconUrl;
		}

		public void setUserName(String name) {
			// Sets the display name only; the account name has its own setter.
			mDisplayName = name;
		}

		@Override
		public String getName() {
			return mDisplayName;
		}

		@Override
		public String getAccountName() {
			return mAccountName;
		}

		public void setAccountName(String accountName) {
			mAccountName = accountName;
		}

		@Override
		public String getImageUrl() {
			return mIconUrl;
		}

		public void setImageUrl(String imageUrl){
			mIconUrl = imageUrl;
		}
	}
}
