/*
 * Parses live-album page JSON into a feed that loads album photos from a service, along with value
 * types for the album header, each photo and the photo's sender. LiveAlbumPageDataImpl builds its
 * content through LiveAlbumFeedDataImpl, which reads type, userName and params.groupId and sends
 * type and userName as request parameters. Each response is parsed into a header and a list of
 * photo items, and the latest header is also kept on the feed for getHeader. The feed's channel
 * gives up to five thumbnail URLs, taken from items already loaded when there are any, and
 * otherwise fetched without cache and then remembered.
 */
package com.zalnovio.app.pages.livealbum.data;

import android.text.TextUtils;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveAlbumPageDataImpl extends PageDataImpl<ILiveAlbumPageData.ILiveAlbumFeedData> implements ILiveAlbumPageData {

	public LiveAlbumPageDataImpl(final JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	protected ILiveAlbumFeedData buildContentData(final JSONObject jsonObject) {
		// A null JSON object yields null content and no feed object.
		return (jsonObject != null ? new LiveAlbumFeedDataImpl(jsonObject) : null);
	}


public static class LiveAlbumFeedDataImpl extends PageFeedImpl<ILiveAlbumHeader, ILiveAlbumFeedItemData> implements ILiveAlbumFeedData {



	private ILiveAlbumHeader mHeader;
	private String mType;
	private String mUserName;
	private JSONObject mParams;
	private String mGroupID;

	private static final String LIVE_ALBUM_SERVICE_NAME = "CMS_PHOTOS_GET_NOCACHE";
	private static final String PARAMS_KEY = "params";
	private static final String GROUP_ID_KEY = "groupId";
	private static final String TYPE_KEY = "type";
	private static final String USER_NAME_KEY = "userName";
	protected static final String KEY_ITEMS_ARR = "photos";

	/**
	 * Built lazily by getResponseHandler and held per feed instance, so one handler serves every
	 * response for this feed.
	 */
	private IResponseHandler<ILiveAlbumHeader, ILiveAlbumFeedItemData> sParseHandler = null;

	
	public LiveAlbumFeedDataImpl(JSONObject jsonObject) {
		super(jsonObject);
		mType = ParseUtils.getStringValueNotNull(jsonObject, TYPE_KEY);
		mUserName = ParseUtils.getStringValueNotNull(jsonObject, USER_NAME_KEY);
		// params is optional; when it is absent, mGroupID stays null.
		mParams = jsonObject.optJSONObject(PARAMS_KEY);
		if (mParams != null) {
			mGroupID = ParseUtils.getStringValueNotNull(mParams, GROUP_ID_KEY);
		}		
	}

	@Override
	protected void getParams(JSONObject params) throws JSONException {
		params.put(TYPE_KEY, mType);
		params.put(USER_NAME_KEY, mUserName);
		// An empty extraInfo object is sent with every request next to type and userName.
		params.put("extraInfo", new JSONObject());
	}

	@Override
	public IResponseHandler<ILiveAlbumHeader, ILiveAlbumFeedItemData> getResponseHandler() {
		if (sParseHandler == null) {
			sParseHandler = new PageFeedImpl.IResponseHandler<ILiveAlbumHeader,ILiveAlbumFeedItemData>() {

				@Override
				protected Pair<ILiveAlbumHeader, List<ILiveAlbumFeedItemData>> parseResult(
						JSONObject jsonObject, ILiveAlbumHeader currentHeader) {
					List<ILiveAlbumFeedItemData> items = new LinkedList<ILiveAlbumFeedItemData>();				
					LiveAlbumHeaderImpl header = new LiveAlbumHeaderImpl();										
					    header.mTitle = ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumHeaderImpl.ALBUM_NAME_KEY);
						header.mAlbumDisplayName = ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumHeaderImpl.ALBUM_DISPLAY_NAME_KEY);
						header.mCoverPhotoUrl = ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumHeaderImpl.COVER_PHOTO_URL_KEY);
						header.mAlbumDescription = ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumHeaderImpl.DESCRIPTION_KEY);
						// totalPhotos is read as a string and parsed; a non-numeric value makes
						// parseInt throw NumberFormatException. This count is what the list row
						// uses to choose its tile arrangement.
						header.mTotalPhotos = Integer.parseInt(ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumHeaderImpl.TOTAL_PHOTOS_KEY));
						header.mOpeanSearch = ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumHeaderImpl.OPEN_SEARCH_KEY);
										
					// Storing the header on the feed is a side effect of parsing, so getHeader
					// returns the header from the most recent parsed response.
					mHeader = header;
					final JSONArray jsonArray = jsonObject.optJSONArray(KEY_ITEMS_ARR);
					if (jsonArray != null) {
						final int length = jsonArray.length();
						for (int index = 0; index < length; index++) {
							// A null entry in the array still adds an item, because parseItem
							// returns an empty item for null input.
							JSONObject itemObject = jsonArray.optJSONObject(index);
							ILiveAlbumFeedItemData item = parseItem(itemObject, ParseUtils.getStringValueNotNull(jsonObject, LiveAlbumFeedItemDataImpl.TITLE_KEY));
							items.add(item);							
						}
					}

					return new Pair<ILiveAlbumPageData.ILiveAlbumHeader, List<ILiveAlbumFeedItemData>>(header, items);
				}
			};
		}
		return sParseHandler;
	}

	/**
	 * Builds one photo item; with null JSON it returns an item whose fields are all unset and not
	 * null.
	 */
	private ILiveAlbumFeedItemData parseItem(JSONObject itemJson, final String headerTitle) {
		final LiveAlbumFeedItemDataImpl itemData = new LiveAlbumFeedItemDataImpl();
		if (itemJson != null) {
			itemData.mId = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.ID_KEY);
			itemData.mTitle = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.TITLE_KEY);
			itemData.mSmallImage = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.SMALL_IMAGE_KEY);
			itemData.mLargeImage = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.LARGE_IMAGE_KEY);
			itemData.mMediumImage = ParseUtils.getStringValueNotNull(itemJson,LiveAlbumFeedItemDataImpl.MEDIUM_IMAGE_KEY);
			// optLong returns 0 when photoTime is absent, and that value is boxed into the Long
			// field.
			itemData.mPhotoTime = itemJson.optLong(LiveAlbumFeedItemDataImpl.PHOTO_TIME_KEY);
			itemData.mPhotoDescription = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.DESCRIPTION_KEY);
			
			// Only the presence of a socialInfo object is checked; it decides whether
			// getSocialInfoData returns a new SocialInfo or null.
			if (itemJson.optJSONObject(LiveAlbumFeedItemDataImpl.SOCIAL_INFO_KEY) != null) {
				itemData.mSocialInfoData = new SocialInfo();
			}

			// The optional from block becomes a sender record; without it getFromData returns
			// null.
			final JSONObject fromJson = itemJson.optJSONObject("from");
			if (fromJson != null) {
				final LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl from = new LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl();
				from.mFromId = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_ID_KEY);
				from.mFromImageUrl = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_IMAGE_URL_KEY);
				from.mFromName = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_NAME_KEY);
				from.mFromType = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_TYPE_KEY);
				itemData.mFromData = from;
			}
		}
		return itemData;
	}


	@Override
	protected String getServiceMapKey() {		
		// The service key under which the base feed looks up the request endpoint.
		return LIVE_ALBUM_SERVICE_NAME;
	}

	@Override
	protected IPageData.IPageContent.IChannel createChannel() {
		// The channel keeps its own photo count and its last image list, shared between the
		// immediate path and the fetch callback.
		return new ILiveAlbumChannel() {

			private int mPhotosCount = 0;
			private String[] mImages = null;

			@Override
			public int getTotalPhotosNum() {
				return mPhotosCount;
			}

			@Override
			public String getTitle() {
				// Returns the title field inherited by the feed, so every channel from one feed
				// shows that feed's title.
				return mTitle;
			}

			@Override
			public void getImage(final IPageData.IPageContent.IChannel.ImageCallback callback) {
				String[] images = null;
				// Items already loaded give up to five URLs, taken in feed order: 8 items yield 5
				// URLs and 3 items yield 3.
				final int itemCount = getFeedItemsCount();
				if (itemCount > 0) {
					int requestItems = (itemCount > 5 ? 5 : itemCount);
					images = new String[requestItems];
					for (int index = 0; index < requestItems; index++) {
						ILiveAlbumFeedItemData item = (ILiveAlbumFeedItemData)getFeedItem(index);
						images[index] = item.getThumbnailImage();
					}
					mImages = images;
				} else {
					// With no loaded items, the list saved by an earlier call is reused, which
					// avoids a second fetch.
					images = (mImages != null ? mImages : null);
				}

				if (images != null) {
					callback.success(images);
				} else {
					// Fetches with caching turned off; the callback keeps the header's photo count
					// and saves the first five thumbnails.
					getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<ILiveAlbumHeader, ILiveAlbumFeedItemData>() {

						@Override
						public void getFeedItemsResult(
								final ILiveAlbumHeader header,
								final List<ILiveAlbumFeedItemData> resultItems,
								boolean fromServer, boolean inCache) {
							
							if (header != null) {
								// The photo count changes only on this fetch path; when the
								// loaded-items path answers, getTotalPhotosNum returns whatever
								// was set before, 0 at first.
								mPhotosCount =  header.getTotalPhotosNum();
							}
							
							String[] images = null;
							if (resultItems != null) {
								final int itemCount = resultItems.size();
								if (itemCount > 0) {
									int requestItems = (itemCount > 5 ? 5 : itemCount);
									images = new String[requestItems];
									for (int index = 0; index < requestItems; index++) {
										images[index] = resultItems.get(index).getThumbnailImage();									
									}
								}
							}
							// The saved list is replaced even with null, so an empty result passes
							// null to callback.success and the next call fetches again.
							mImages = images;
							callback.success(images);
						}
					}, 0, 6, false, false, CacheMethod.NoCache);
				}
			}
		};
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getUserName() {
		return mUserName;
	}

	@Override
	public String getGroupID() {
		return mGroupID;
	}

	@Override
	public ILiveAlbumHeader getHeader() {  		
		return mHeader;
	}


}

/**
 * Holds album-level fields read from a feed response; the parse handler writes its private fields
 * directly.
 */
public static class LiveAlbumHeaderImpl implements ILiveAlbumHeader {
	
	private static final String ALBUM_NAME_KEY = "albumName";
	private static final String ALBUM_DISPLAY_NAME_KEY = "albumDisplayName";
	private static final String COVER_PHOTO_URL_KEY = "coverPhotoUrl";
	private static final String DESCRIPTION_KEY = "description";
	private static final String TOTAL_PHOTOS_KEY = "totalPhotos";
	/**
	 * The JSON key is used exactly as spelled, so it must match the server field name.
	 */
	private static final String OPEN_SEARCH_KEY = "opeanSearch";


	private String mTitle;	
	private String mAlbumDisplayName;
	private String mCoverPhotoUrl;
	private String mAlbumDescription;
	/**
	 * Stays 0 until the parse handler sets it from totalPhotos.
	 */
	private int    mTotalPhotos=0;
	private String mOpeanSearch;	
	
	@Override
	public String getAlbumName() {		
		return mTitle;
	}

	@Override
	public String getAlbumDescription() {
		return mAlbumDescription;
	}

	@Override
	public String getCoverPhotoUrl() {
		return mCoverPhotoUrl;
	}

	@Override
	public String getAlbumDisplayName() {
		 return mAlbumDisplayName;
	}

	@Override
	public int getTotalPhotosNum() {
		return mTotalPhotos;
	}	
	
	@Override
	public String getOpeanSearch() {
		return mOpeanSearch;
	}
}

public static class LiveAlbumFeedItemDataImpl implements ILiveAlbumFeedItemData {

	private static final String ID_KEY = "id";
	private static final String TITLE_KEY = "title";
	private static final String SMALL_IMAGE_KEY = "smallImage";
	private static final String MEDIUM_IMAGE_KEY = "mediumImage";
	private static final String LARGE_IMAGE_KEY = "largeImage";
	private static final String PHOTO_TIME_KEY = "photoTime";
	private static final String DESCRIPTION_KEY = "description";
	private static final String SOCIAL_INFO_KEY = "socialInfo";

	private String mId;
	private String mTitle;
	private String mSmallImage;
	private String mLargeImage;
	private String mMediumImage;
	private Long mPhotoTime;
	private String mPhotoDescription;
	
	private ILiveAlbumFeedItemFromData mFromData;
	private SocialInfo mSocialInfoData;
	
	@Override
	public String getId() {		
		return mId;
	}
	

	@Override
	public String getTitle() {
		return mTitle;

	}

	/**
	 * Picks the largest non-empty URL: with large empty and medium set, medium is returned; if all
	 * are empty, small is returned as it stands.
	 */
	@Override
	public String getLargestImage() {			
		if (!TextUtils.isEmpty(mLargeImage)) {
			return mLargeImage;
		}
		if (!TextUtils.isEmpty(mMediumImage)) {
			return mMediumImage;
		}			
		return mSmallImage;
	}	

	/**
	 * Prefers the medium URL for thumbnails, then large, then small, so a photo with only small
	 * and large set shows the large one.
	 */
	@Override
	public String getThumbnailImage() {		
		if (!TextUtils.isEmpty(mMediumImage)) {
			return mMediumImage;
		}
		 if (!TextUtils.isEmpty(mLargeImage)) {
			return mLargeImage;
		         }		
		
		return mSmallImage;
	}

	@Override
	public Long getPhotoTime() {
		return mPhotoTime;
	}

	@Override
	public String getPhotoDescription() {		
		return mPhotoDescription;
	}
	
	@Override
	public ILiveAlbumFeedItemFromData getFromData() {
		return mFromData;
	}

	@Override
	public SocialInfo getSocialInfoData() {
		return mSocialInfoData;
	}
		
	/**
	 * Holds the sender fields from an item's from object; parseItem fills them, and a missing key
	 * leaves its field as the parser returns it.
	 */
	public static class LiveAlbumFromDataImpl implements ILiveAlbumFeedItemFromData {

		private static final String FROM_ID_KEY = "id";
		private static final String FROM_IMAGE_URL_KEY = "imageUrl";
		private static final String FROM_NAME_KEY = "name";
		private static final String FROM_TYPE_KEY = "type";

		private String mFromId;
		private String mFromImageUrl;
		private String mFromName;
		private String mFromType;

		@Override
		public String getFromId() {
			return mFromId;
		}

		@Override
		public String getFromImageUrl() {
			return mFromImageUrl;
		}

		@Override
		public String getFromName() {
			return mFromName;
		}

		@Override
		public String getFromType() {
			return mFromType;
		}
	}
		
}

}
