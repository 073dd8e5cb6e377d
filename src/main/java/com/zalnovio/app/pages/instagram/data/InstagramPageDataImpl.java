/*
 * Turns a page's JSON into Instagram feeds, and builds each feed's request parameters and its
 * response parser. The page class hands each content object to InstagramFeedDataImpl, and it makes
 * copies of itself that carry one extra feed. A feed works in one of two modes. It is in users
 * mode once setRelationType gives it a non-null value: it then calls the users service and parses
 * a relations list. Otherwise it calls the photos service and parses an album header plus photo
 * items. Both parsers are created lazily and kept in static fields that all feeds share, and photo
 * likes and comments stay raw JSON until parseLikes or parseComments is called.
 */
package com.zalnovio.app.pages.instagram.data;

import android.text.TextUtils;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose feeds are InstagramFeedDataImpl instances; PageDataImpl drives parsing and
 * copying and calls the hooks below.
 */
public class InstagramPageDataImpl extends PageDataImpl<IInstagramPageData.IInstagramFeedData> implements IInstagramPageData {

    private static final String TAG = "InstagramPageDataImpl";

    public InstagramPageDataImpl(JSONObject json){
        super(json);
    }

    public InstagramPageDataImpl (InstagramPageDataImpl data){
        super(data);
    }

    @Override
    protected IInstagramFeedData buildContentData(final JSONObject json){
        // A null content object gives no feed at all, not an empty one.
        return json != null ? new InstagramFeedDataImpl(json) : null;
    }

    @Override
    public IInstagramFeedData createFeed(IInstagramFeedData feed){
        // Copies title, type, user name and extra info through the copy constructor; a null feed
        // gives null, which also keeps that constructor from dereferencing null.
        return feed != null ? new InstagramFeedDataImpl(feed) : null;
    }

    @Override
    public IInstagramPageData cloneData(IInstagramFeedData feed){
        // The new feed is added to the copy made by the copy constructor, not to this page.
        InstagramPageDataImpl copy = new InstagramPageDataImpl(this);
        copy.addFeed(feed);
        return copy;
    }

    /**
     * One feed: it keeps the request inputs (type, user name, relation type, extra info) and picks
     * the service key, the parameters and the parser that match the current mode.
     */
    private static class InstagramFeedDataImpl extends PageFeedImpl<IInstagramHeader, IInstagramFeedItemData> implements IInstagramFeedData{

        private static final String TITLE_KEY = "title";
        private static final String AMS_TITLE_KEY = "title";
        private static final String AMS_TYPE_KEY = "type";
        private static final String AMS_USERNAME_KEY = "userName";
        private static final String EXTRA_INFO_KEY = "extraInfo";
        private static final String ALBUM_NAME_KEY = "albumName";
        private static final String TOTAL_PHOTOS_KEY = "totalPhotos";
        private static final String OWNER_KEY = "owner";
        private static final String PROFILE_PICTURE_URL = "profilePictureUrl";
        private static final String DISPLAY_NAME_KEY = "displayName";
        private static final String USERNAME_KEY = "username";
        private static final String META_KEY = "meta";
        private static final String TOTAL_FOLLOWERS_KEY = "totalFollowers";
        private static final String TOTAL_FOLLOWS_KEY = "totalFollows";
        private static final String PHOTOS_KEY = "photos";
        private static final String LARGE_IMAGE_KEY = "largeImage";
        private static final String MEDIUM_IMAGE_KEY = "mediumImage";
        private static final String SMALL_IMAGE_KEY = "smallImage";
        private static final String PHOTO_TIME_KEY = "photoTime";
        private static final String ADDITIONAL_INFO_KEY = "additionalInfo";
        private static final String COMMENTS_KEY = "comments";
        private static final String TOTAL_COMMENTS_KEY = "totalComments";
        private static final String LIKES_KEY = "likes";
        private static final String ID_KEY = "id";
        private static final String DESCRIPTION_KEY = "description";
        private static final String SOCIAL_INFO_KEY = "socialInfo";
        private static final String LIKE_USERS_KEY = "likeUsers";
        private static final String USER_KEY = "user";
        private static final String RELATIONS_KEY = "relations";
        private static final String VALUE_KEY = "Value";

        /**
         * Photo mode sends only type and userName; users mode sends provider, userId and
         * relationType; both send extraInfo.
         */
        private static final String PARAMS_TYPE_KEY = "type";
        private static final String PARAMS_USERNAME_KEY = "userName";
        private static final String PARAMS_PROVIDER_KEY = "provider";
        private static final String PARAMS_USERID_KEY = "userId";
        private static final String PARAMS_RELATION_TYPE_KEY = "relationType";

        /**
         * Keys that getServiceMapKey returns to pick the backend call.
         */
        private static final String PHOTOS_SERVICE_NAME = "CMS_PHOTOS_GET";
        private static final String INSTAGRAM_USERS_SERVICE_NAME = "CMS_USERS_GET";

        /**
         * mType goes out as "type" in photo mode and as "provider" in users mode; mUserName goes
         * out as "userName" or as "userId".
         */
        private String mType;
        /**
         * Null selects photo mode; it is only set through setRelationType and is never read from
         * JSON or copied.
         */
        private String mRelationType;
        private String mUserName;
        /**
         * Sent as serialized text, so it must be non-null by the time getParams runs.
         */
        private JSONObject mExtraInfo;

        public InstagramFeedDataImpl(JSONObject json) {
            super(json);
            // With null JSON the title, type, user name and extra info are left unset; only the
            // header is filled in.
            if (json != null) {
                mTitle = ParseUtils.getStringValueNotNull(json, TITLE_KEY);
                mType = ParseUtils.getStringValueNotNull(json, AMS_TYPE_KEY);
                mUserName = ParseUtils.getStringValueNotNull(json, AMS_USERNAME_KEY);
                mExtraInfo = json.optJSONObject(EXTRA_INFO_KEY);
                // A missing or non-object "extraInfo" becomes an empty object, so getParams sends
                // "{}" instead of failing on null.
                if (mExtraInfo == null) {
                    mExtraInfo = new JSONObject();
                }
            }
            // Starts with an empty header; the photo parser later returns a new filled one.
            mHeaderData = new InstagramHeaderImpl();
        }

        /**
         * Passes null to the base class and copies four values. The relation type is not copied,
         * so the copy always starts in photo mode. When the source is this class, the same
         * extra-info JSONObject is shared, because getExtraInfo returns the field itself.
         */
        public InstagramFeedDataImpl(IInstagramFeedData feed) {
            super(null);
            mTitle = feed.getTitle();
            mType = feed.getType();
            mUserName = feed.getUserName();
            mExtraInfo = feed.getExtraInfo();
        }

        @Override
        protected String getServiceMapKey() {
            // Relation type set gives the users service key; otherwise the photos key.
            return isUsersContent() ? INSTAGRAM_USERS_SERVICE_NAME : PHOTOS_SERVICE_NAME;
        }

        @Override
        protected void getParams(JSONObject json) throws JSONException {
            // Example in users mode: type "x", user "u", relation "r" and empty extra info put
            // {"provider":"x","userId":"u","relationType":"r","extraInfo":"{}"} into json.
            if (isUsersContent()) {
                json.put(PARAMS_PROVIDER_KEY, mType);
                json.put(PARAMS_USERID_KEY, mUserName);
                json.put(PARAMS_RELATION_TYPE_KEY, mRelationType);
            }
            else {
                json.put(PARAMS_TYPE_KEY, mType);
                json.put(PARAMS_USERNAME_KEY, mUserName);
            }
            // Extra info is put in as its JSON text, a string value, not as a nested object.
            json.put(EXTRA_INFO_KEY, mExtraInfo.toString());
        }

        @Override
        public IResponseHandler<IInstagramHeader, IInstagramFeedItemData> getResponseHandler() {
            // Each handler is built on first use and then reused by every feed of this class, so
            // it must not keep any per-feed state.
            if (isUsersContent()) {
                if (sUsersParseHandler == null) {
                    sUsersParseHandler = new IResponseHandler<IInstagramHeader, IInstagramFeedItemData>() {
                        @Override
                        protected Pair<IInstagramHeader, List<IInstagramFeedItemData>> parseResult(final JSONObject json, final IInstagramHeader headerData) {
                            // Only the first relation entry is read; its "Value" array holds the
                            // users, and any later relations are ignored.
                            JSONArray relationsArray = json.optJSONArray(RELATIONS_KEY);
                            JSONArray usersArray = null;
                            if (relationsArray != null && relationsArray.length() > 0) {
                                JSONObject relationJSON = relationsArray.optJSONObject(0);
                                if (relationJSON != null) {
                                    usersArray = relationJSON.optJSONArray(VALUE_KEY);
                                }
                            }

                            // The list stays null when no users array is found. An empty array
                            // gives a list holding one blank item whose fields are all unset.
                            List<IInstagramFeedItemData> itemsList = null;
                            if (usersArray != null) {
                                int usersArraySize = usersArray.length();
                                itemsList = new LinkedList<IInstagramFeedItemData>();
                                if (usersArraySize > 0) {
                                    for (int i = 0; i < usersArraySize; ++i) {
                                        // parseItem never returns null, so each array entry adds
                                        // one item, even an entry that is not an object.
                                        itemsList.add(parseItem(usersArray.optJSONObject(i)));
                                    }
                                }
                                else {
                                    itemsList.add(new InstagramFeedItemData());
                                }
                            }

                            // Users mode returns no header; the headerData argument is not used
                            // here.
                            return new Pair<IInstagramHeader, List<IInstagramFeedItemData>>(null, itemsList);
                        }

                        private IInstagramFeedItemData parseItem(JSONObject userJSON) {
                            InstagramFeedItemData instagramUserItem = new InstagramFeedItemData();
                            if (userJSON != null) {
                                // The user name is stored as the item title, which getTitle
                                // returns.
                                instagramUserItem.mTitle = ParseUtils.getStringValueNotNull(userJSON, USERNAME_KEY);
                                instagramUserItem.mProfilePictureUrl = ParseUtils.getStringValueNotNull(userJSON, PROFILE_PICTURE_URL);
                                instagramUserItem.mId = ParseUtils.getStringValueNotNull(userJSON, ID_KEY);
                            }
                            return instagramUserItem;
                        }
                    };
                }
                return sUsersParseHandler;
            }
            else {
                if (sParseHandler == null) {
                    sParseHandler = new IResponseHandler<IInstagramHeader, IInstagramFeedItemData>() {
                        @Override
                        protected Pair<IInstagramHeader, List<IInstagramFeedItemData>> parseResult(final JSONObject json, final IInstagramPageData.IInstagramHeader headerData) {
                            // A new header is built for each response; the headerData passed in is
                            // ignored.
                            InstagramHeaderImpl header = new InstagramHeaderImpl();

                            header.mAlbumName = ParseUtils.getStringValueNotNull(json, ALBUM_NAME_KEY);
                            // Missing counts read as 0 through optInt.
                            header.mTotalPhotos = json.optInt(TOTAL_PHOTOS_KEY);

                            JSONObject owner = json.optJSONObject(OWNER_KEY);
                            if (owner != null) {
                                header.mProfilePictureUrl = ParseUtils.getStringValueNotNull(owner, PROFILE_PICTURE_URL);
                                header.mDisplayName = ParseUtils.getStringValueNotNull(owner, DISPLAY_NAME_KEY);
                                header.mUsername = ParseUtils.getStringValueNotNull(owner, USERNAME_KEY);

                                // Follower counts are read only when both "owner" and its "meta"
                                // object are present; otherwise they stay 0.
                                JSONObject meta = owner.optJSONObject(META_KEY);
                                if (meta != null) {
                                    header.mTotalFollowers = meta.optInt(TOTAL_FOLLOWERS_KEY);
                                    header.mTotalFollows = meta.optInt(TOTAL_FOLLOWS_KEY);
                                }
                            }

                            // Same null and empty rules as users mode, but null results from
                            // parseItem are dropped. For example, three photos where one has no
                            // image URL give a list of two items.
                            JSONArray photos = json.optJSONArray(PHOTOS_KEY);
                            List<IInstagramFeedItemData> itemsList = null;
                            if (photos != null) {
                                int photosArraySize = photos.length();
                                itemsList = new LinkedList<IInstagramFeedItemData>();
                                if (photosArraySize > 0) {
                                    for (int i = 0; i < photosArraySize; ++i) {
                                        IInstagramFeedItemData itemData = parseItem(photos.optJSONObject(i));
                                        if (itemData != null) {
                                            itemsList.add(itemData);
                                        }
                                    }
                                }
                                else {
                                    itemsList.add(new InstagramFeedItemData());
                                }
                            }

                            return new Pair<IInstagramHeader, List<IInstagramFeedItemData>>(header, itemsList);
                        }

                        private IInstagramFeedItemData parseItem(JSONObject photoJSON) {
                            InstagramFeedItemData instagramFeedItemData = new InstagramFeedItemData();
                            if (photoJSON != null) {
                                instagramFeedItemData.mId = ParseUtils.getStringValueNotNull(photoJSON, ID_KEY);
                                instagramFeedItemData.mTitle = ParseUtils.getStringValueNotNull(photoJSON, TITLE_KEY);
                                instagramFeedItemData.mDescription = ParseUtils.getStringValueNotNull(photoJSON, DESCRIPTION_KEY);
                                instagramFeedItemData.mPhotoLargeImage = ParseUtils.getStringValueNotNull(photoJSON, LARGE_IMAGE_KEY);
                                instagramFeedItemData.mPhotoMediumImage = ParseUtils.getStringValueNotNull(photoJSON, MEDIUM_IMAGE_KEY);
                                instagramFeedItemData.mPhotoSmallImage = ParseUtils.getStringValueNotNull(photoJSON, SMALL_IMAGE_KEY);

                                // Photos without any image are skipped
                                if (instagramFeedItemData.mPhotoLargeImage.length() == 0 &&
                                    instagramFeedItemData.mPhotoMediumImage.length() == 0 &&
                                    instagramFeedItemData.mPhotoSmallImage.length() == 0) {
                                    // Returning null signals the caller to leave this photo out of
                                    // the list.
                                    return null;
                                }

                                // A missing photo time reads as 0 milliseconds.
                                instagramFeedItemData.mPhotoTimeInMilliseconds = photoJSON.optLong(PHOTO_TIME_KEY, 0);

								// Comments and like users are kept as raw arrays; parseComments
								// and parseLikes turn them into items later. The like count sits
								// at additionalInfo.likes.likes, next to the "likeUsers" array.
								JSONObject additionalInfoJSON = photoJSON.optJSONObject(ADDITIONAL_INFO_KEY);
								if (additionalInfoJSON != null) {
									instagramFeedItemData.mCommentsObject = additionalInfoJSON.optJSONArray(COMMENTS_KEY);
									instagramFeedItemData.mTotalComments = additionalInfoJSON.optInt(TOTAL_COMMENTS_KEY);
									JSONObject likesTotalObject = additionalInfoJSON.optJSONObject(LIKES_KEY);
									if (likesTotalObject != null) {
										instagramFeedItemData.mTotalLikes = likesTotalObject.optInt(LIKES_KEY);
										instagramFeedItemData.mLikesObject = likesTotalObject.optJSONArray(LIKE_USERS_KEY);
									}
								}

								// getJSONObject throws when "socialInfo" is missing or not an
								// object. The error is logged, mSocialInfo stays null, and the
								// item is still returned.
								try {
									JSONObject socialInfoJSON = photoJSON.getJSONObject(SOCIAL_INFO_KEY);
									instagramFeedItemData.mSocialInfo = SocialInfo.build(socialInfoJSON);
								}
								catch (JSONException e) {
									Utils.Log.e(TAG, "Failed to build SocialInfo object", e);
								}
                            }
                            return instagramFeedItemData;
                        }
                    };
                }
            }
            return sParseHandler;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public JSONObject getExtraInfo() {
            return mExtraInfo;
        }

        @Override
        public String getUserName() {
            return mUserName;
        }

        @Override
        public void setRelationType(String relationType) {
            mRelationType = relationType;
        }

        @Override
        public void setUserName(String userName) {
            mUserName = userName;
        }

        /**
         * The only mode switch; getServiceMapKey, getParams and getResponseHandler all read it.
         */
        private boolean isUsersContent() {
            return mRelationType != null;
        }

        @Override
        public boolean isMissingData() {
            // Feeds of this class always report that no data is missing.
            return false;
        }

        /**
         * Shared by every feed: one handler for photo responses and one for users responses.
         */
        private static IResponseHandler<IInstagramHeader, IInstagramFeedItemData> sParseHandler;
        private static IResponseHandler<IInstagramHeader, IInstagramFeedItemData> sUsersParseHandler;

        /**
         * Album header filled only by the photo parser; any field it does not find keeps its
         * default, null or 0.
         */
        private static class InstagramHeaderImpl implements IInstagramHeader{

            private String mDisplayName;
            private String mUsername;
            private String mProfilePictureUrl;
            private String mAlbumName;
            private int mTotalPhotos;
            private int mTotalFollowers;
            private int mTotalFollows;

            @Override
            public String getDisplayName() {
                return mDisplayName;
            }

            @Override
            public String getUsername() {
                return mUsername;
            }

            @Override
            public String getAlbumName() {
                return mAlbumName;
            }

            @Override
            public String getProfilePictureUrl() {
                return mProfilePictureUrl;
            }

            @Override
            public int getTotalPhotos() {
                return mTotalPhotos;
            }

            @Override
            public int getTotalFollowers() {
                return mTotalFollowers;
            }

            @Override
            public int getTotalFollows() {
                return mTotalFollows;
            }
        }

		/**
		 * Item type used for photos, listed users, like users and comments; which fields are set
		 * depends on which parser built the item.
		 */
		private static class InstagramFeedItemData implements IInstagramFeedItemData {

            private static final String TEXT_KEY = "text";

            private String mDisplayName;
            private String mUsername;
			private String mProfilePictureUrl;
			private String mId;
			private String mTitle;
			private String mDescription;
			private String mPhotoLargeImage;
			private String mPhotoMediumImage;
			private String mPhotoSmallImage;
            private String mComment;
			private long mPhotoTimeInMilliseconds;
			private int mTotalComments;
			private int mTotalLikes;
			private JSONArray mLikesObject;
			private JSONArray mCommentsObject;
            private LinkedList<IInstagramFeedItemData> mLikesItemsList;
            private LinkedList<IInstagramFeedItemData> mCommentsItemsList;
			private SocialInfo mSocialInfo;
			
			public InstagramFeedItemData() {
				// A missing photo time reads as 0 here too, the same default optLong uses in the
				// photo parser.
				mPhotoTimeInMilliseconds = 0;
			}

			@Override
			public void parseLikes() {
				// Converts the raw array once and then drops it, so later calls do nothing. The
				// list stays null when no like users came with the photo.
				if (mLikesObject != null) {
					int likesArraySize = mLikesObject.length();
					mLikesItemsList = new LinkedList<IInstagramFeedItemData>();
					for (int i = 0; i < likesArraySize; ++i) {
						// Each like becomes a user item carrying display name, picture, user name
						// and id.
						IInstagramFeedItemData likeData = parseUserItem(mLikesObject.optJSONObject(i));
                        mLikesItemsList.add(likeData);
					}
					mLikesObject = null;
				}
			}

			@Override
			public void parseComments() {
				// Runs once like parseLikes; each entry's nested "user" object gives the author,
				// and its "text" gives the comment body.
				if (mCommentsObject != null) {
					int likesArraySize = mCommentsObject.length();
					mCommentsItemsList = new LinkedList<IInstagramFeedItemData>();
					for (int i = 0; i < likesArraySize; ++i) {
						JSONObject commentsJSONData = mCommentsObject.optJSONObject(i);
						IInstagramFeedItemData commentData = parseUserItem(commentsJSONData.optJSONObject(USER_KEY));
						((InstagramFeedItemData) commentData).mComment = ParseUtils.getStringValueNotNull(commentsJSONData, TEXT_KEY);
						mCommentsItemsList.add(commentData);
					}
					mCommentsObject = null;
				}
			}

			/**
			 * Builds a new user item from the shared user keys; no photo fields are set.
			 */
			private InstagramFeedItemData parseUserItem(JSONObject userJSON) {
				InstagramFeedItemData userItemData = new InstagramFeedItemData();
                userItemData.mDisplayName = ParseUtils.getStringValueNotNull(userJSON, DISPLAY_NAME_KEY);
                userItemData.mProfilePictureUrl = ParseUtils.getStringValueNotNull(userJSON, PROFILE_PICTURE_URL);
                userItemData.mUsername = ParseUtils.getStringValueNotNull(userJSON, USERNAME_KEY);
				userItemData.mId = ParseUtils.getStringValueNotNull(userJSON, ID_KEY);

				return userItemData;
			}

            @Override
            public LinkedList<IInstagramFeedItemData> getLikesItemsList() {
                return mLikesItemsList;
            }

            @Override
            public LinkedList<IInstagramFeedItemData> getCommentsItemsList() {
                return mCommentsItemsList;
            }

            @Override
            public String getUsername() {
                return mUsername;
            }

            @Override
            public String getDisplayName() {
                return mDisplayName;
            }

			@Override
			public SocialInfo getSocialInfo() {
				return mSocialInfo;
			}

			@Override
			public String getDescription() {
				return mDescription;
			}

			@Override
			public String getProfilePictureUrl() {
				return mProfilePictureUrl;
			}

			@Override
			public long getTimeInMilliSeconds() {
				return mPhotoTimeInMilliseconds;
			}

            @Override
            public String getTitle() {
                return mTitle;
            }

			@Override
			public String getLargestImage() {
				// Prefers large, then medium, then small. For example, an empty large URL and a
				// medium URL "m" return "m"; when large and medium are both empty, small is
				// returned even if it is empty too.
				if (!TextUtils.isEmpty(mPhotoLargeImage)) {
					return mPhotoLargeImage;
				}
				else if (!TextUtils.isEmpty(mPhotoMediumImage)) {
					return mPhotoMediumImage;
				}
				else {
					return mPhotoSmallImage;
				}
			}

			@Override
			public String getThumbnailImage() {
				// Prefers medium, then large, then small, so thumbnails use the mid-size image
				// when it exists.
				if (!TextUtils.isEmpty(mPhotoMediumImage)) {
					return mPhotoMediumImage;
				}
				else if (!TextUtils.isEmpty(mPhotoLargeImage)) {
					return mPhotoLargeImage;
				}
				else {
					return mPhotoSmallImage;
				}
			}

			@Override
			public String getId() {
				return mId;
			}

			@Override
			public int getTotalLikes() {
				return mTotalLikes;
			}

			@Override
			public int getTotalComments() {
				return mTotalComments;
			}

            @Override
            public String getComment() {
                return mComment;
            }
        }
    }
}
