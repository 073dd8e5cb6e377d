/*
 * Turns each content of a photos page into an album feed. The feed sends its type and userName as
 * request parameters to the CMS_PHOTOS_GET service. Its response handler turns each reply into a
 * fresh header plus a list of PhotoItemImpl. Each photo keeps three image sizes, and its thumbnail
 * and largest-image getters fall back through them in opposite orders.
 */
package com.zalnovio.app.pages.photo.data;

import android.text.TextUtils;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos page data: each content is an album ("type", "userName") whose photos come from
 * CMS_PHOTOS_GET.
 */
public class PhotoPageDataImpl extends PageDataImpl<IPhotoPageData.IPhotosFeedData> implements IPhotoPageData {

	public PhotoPageDataImpl(JSONObject page) {
		super(page);
	}

	@Override
	protected IPhotosFeedData buildContentData(JSONObject contentJson) {
		return contentJson != null ? new PhotosFeedImpl(contentJson) : null;
	}

	/**
	 * An album not fetched yet counts no photos; a response without a count gives -1 (unknown).
	 */
	private static class PhotosHeader implements IPhotosHeader {
		private int mTotalPhotos = 0;

		@Override
		public int getTotalPhotosNum() {
			return mTotalPhotos;
		}
	}

	private static class PhotoItemImpl implements IPhotosFeedItemData {
		private String mId;
		private String mTitle;
		private String mSmallImage;
		private String mMediumImage;
		private String mLargeImage;
		private long mPhotoTime;
		private SocialInfo mSocialInfo;

		/**
		 * A null photo gives time 0 and no social info. optLong also yields 0 when "photoTime" is
		 * missing, and SocialInfo is built only when a "socialInfo" object is present, so the
		 * getter returns null otherwise.
		 */
		PhotoItemImpl(JSONObject photo) {
			mId = ParseUtils.getStringValueNotNull(photo, "id");
			mTitle = ParseUtils.getStringValueNotNull(photo, "title");
			mSmallImage = ParseUtils.getStringValueNotNull(photo, "smallImage");
			mMediumImage = ParseUtils.getStringValueNotNull(photo, "mediumImage");
			mLargeImage = ParseUtils.getStringValueNotNull(photo, "largeImage");
			mPhotoTime = photo != null ? photo.optLong("photoTime") : 0;
			JSONObject socialInfo = photo != null ? photo.optJSONObject("socialInfo") : null;
			mSocialInfo = socialInfo != null ? SocialInfo.build(socialInfo) : null;
		}

		@Override
		public String getPhotoId() {
			return mId;
		}

		@Override
		public String getPhotoTitle() {
			return mTitle;
		}

		/**
		 * Tries medium, then small, then large. For example, medium "" and small "s.jpg" give
		 * "s.jpg"; with medium and small both empty, the large image is returned whatever it
		 * holds.
		 */
		@Override
		public String getThumbnailImage() {
			if (!TextUtils.isEmpty(mMediumImage)) {
				return mMediumImage;
			}
			return !TextUtils.isEmpty(mSmallImage) ? mSmallImage : mLargeImage;
		}

		@Override
		public String getLargestImage() {
			// The reverse order of getThumbnailImage: large, then medium, then small.
			if (!TextUtils.isEmpty(mLargeImage)) {
				return mLargeImage;
			}
			return !TextUtils.isEmpty(mMediumImage) ? mMediumImage : mSmallImage;
		}

		@Override
		public long getPhotoTime() {
			return mPhotoTime;
		}

		@Override
		public SocialInfo getPhotoSocialInfo() {
			return mSocialInfo;
		}
	}

	public static class PhotosFeedImpl extends PageFeedImpl<IPhotosHeader, IPhotosFeedItemData> implements IPhotosFeedData {
		private static final String PHOTOS_SERVICE_NAME = "CMS_PHOTOS_GET";

		private String mType;
		private String mUserName;

		public PhotosFeedImpl(JSONObject feed) {
			super(feed);
			mType = ParseUtils.getStringValueNotNull(feed, "type");
			mUserName = ParseUtils.getStringValueNotNull(feed, "userName");
			// Set here so the feed has a header that counts zero photos before any response
			// arrives.
			mHeaderData = new PhotosHeader();
		}

		@Override
		protected void getParams(JSONObject serviceRequestParams) throws JSONException {
			// These are the only parameters this feed adds to the service request.
			serviceRequestParams.put("type", mType);
			serviceRequestParams.put("userName", mUserName);
		}

		@Override
		public IResponseHandler<IPhotosHeader, IPhotosFeedItemData> getResponseHandler() {
			return new IResponseHandler<IPhotosHeader, IPhotosFeedItemData>() {
				@Override
				protected Pair<IPhotosHeader, List<IPhotosFeedItemData>> parseResult(JSONObject response, IPhotosHeader oldHeader) {
					// oldHeader is ignored: every response builds a new header, so the count
					// always reflects the latest reply and is -1 when "totalPhotos" is absent.
					PhotosHeader header = new PhotosHeader();
					header.mTotalPhotos = response.optInt("totalPhotos", -1);
					List<IPhotosFeedItemData> photos = new LinkedList<IPhotosFeedItemData>();
					JSONArray items = response.optJSONArray("photos");
					// A missing "photos" array yields an empty list. An element that is not an
					// object reaches PhotoItemImpl as null.
					if (items != null) {
						for (int i = 0; i < items.length(); i++) {
							photos.add(new PhotoItemImpl(items.optJSONObject(i)));
						}
					}
					return new Pair<IPhotosHeader, List<IPhotosFeedItemData>>(header, photos);
				}
			};
		}

		@Override
		protected String getServiceMapKey() {
			return PHOTOS_SERVICE_NAME;
		}
	}
}
