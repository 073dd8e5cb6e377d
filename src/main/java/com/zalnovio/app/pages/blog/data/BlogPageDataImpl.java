/*
 * Turns blog page JSON into a feed object and, once the feed's service responds, into a list of
 * blog items. buildContentData wraps the page JSON in a BlogFeedImpl, which keeps the feed url and
 * an optional params object. It supplies them as feedUrl and extraInfo request parameters under
 * the CMS_FEEDS_GET service key used by the PageFeedImpl base. The response's items array is
 * parsed by a handler held in a static field and shared by every feed instance. That handler
 * builds one BlogFeedItemDataImpl per entry, reading strings through ParseUtils and falling back
 * between alternative keys for share info and HTML content.
 */
package com.zalnovio.app.pages.blog.data;

import android.util.Pair;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogPageDataImpl extends PageDataImpl<IBlogPageData.IBlogFeedData> implements IBlogPageData {

	/*
	 * STATIC
	 */
	private static final String FEED_URL_KEY = "url";
	/**
	 * These two keys are read from the feed's own JSON in the BlogFeedImpl constructor.
	 */
	private static final String FEED_PARAMS_KEY = "params";

	/*
	 * PRIVATE CLASSES
	 */
	private static class BlogFeedItemDataImpl implements IBlogFeedItemData {

		/*
		 * FIELDS
		 */
		private String mTitle;
		private String mImageUrl;
		private String mDescription;
		private String mManipulatedHtml;
		private long mDateTime;
		private String mLink;
		private SocialInfo mShareInfo;
		/**
		 * Null when the item JSON has no geo object.
		 */
		private BlogFeedItemGeoDataImpl mGeo;
		/**
		 * Public, and written directly by parseItem like the private fields.
		 */
		public String mId;

		/*
		 * IBlogFeedItemData INTERFACE
		 */
		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getManipulatedHtml() {
			return mManipulatedHtml;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public long getDateTime() {
			return mDateTime;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}

		@Override
		public IGeoLocation getGeo() {
			return mGeo;
		}

		@Override
		public String getId() {
			return mId;
		}

		/*
		 * CLASSES
		 */
		private static class BlogFeedItemGeoDataImpl implements IGeoLocation {

			/*
			 * FIELDS
			 */
			private double mLatitude;
			/**
			 * Both coordinates default to 0 when their key is missing from the geo object.
			 */
			private double mLongitude;

			/*
			 * IGeoLocation INTERFACE
			 */
			@Override
			public double getLatitude() {
				return mLatitude;
			}

			@Override
			public double getLongitude() {
				return mLongitude;
			}
		}
	}

	private static class BlogFeedImpl extends PageFeedImpl<Void, IBlogFeedItemData> implements IBlogFeedData {

		/*
		 * CONSTANTS
		 */
		private static final String BLOG_SERVICE_NAME = "CMS_FEEDS_GET";

		/**
		 * Request parameter names written by getParams.
		 */
		private static final String PARAM_FEED_URL = "feedUrl";
		private static final String PARAM_EXTRA_INFO = "extraInfo";

		private static final String KEY_ITEMS_ARR = "items";
		private static final String KEY_IMG_URL = "imageUrl";
		private static final String KEY_LINK = "link";
		private static final String KEY_DATE_TIME = "datetime";
		private static final String KEY_CONTENT_IMG_URL = "contentImageUrl";
		private static final String KEY_CONTENT_WITH_HTML = "contentWithHtml";
		private static final String KEY_DESCRIPTION_WITH_HTML = "descriptionWithHtml";
		private static final String KEY_DESCRIPTION = "description";
		private static final String KEY_SOCIAL_INFO = "socialInfo";
		private static final String KEY_GEO = "geo";
		private static final String KEY_GEO_LAT = "lat";
		private static final String KEY_GEO_LONG = "long";
		private static final String KEY_SHARE_INFO = "shareInfo";
		private static final String KEY_SHARE_INFO_SHORT_DESC = "shortDesc";
		private static final String KEY_SHARE_INFO_TITLE = "title";
		private static final String KEY_SHARE_INFO_URL = "url";

		/*
		 * FIELDS
		 */
		private String mUrl;
		private JSONObject mParams;

		/*
		 * STATIC
		 */
		private static IResponseHandler<Void, IBlogFeedItemData> sParseHandler;

		/*
		 * METHODS
		 */
		public BlogFeedImpl(JSONObject data) {
			super(data);
			// With null data, mUrl and mParams stay null.
			if (data != null) {
				mUrl = ParseUtils.getStringValueNotNull(data, FEED_URL_KEY);
				mParams = data.optJSONObject(FEED_PARAMS_KEY);
			}
		}

		/*
		 * OVERRIDEN METHODS
		 */
		@Override
		protected String getServiceMapKey() {
			return BLOG_SERVICE_NAME;
		}

		@Override
		public boolean isMissingData() {
			// Always false.
			return false;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// feedUrl is always put. extraInfo is sent as a JSON string only when the feed had a
			// params object.
			params.put(PARAM_FEED_URL, mUrl);
			if (mParams != null) {
				params.put(PARAM_EXTRA_INFO, mParams.toString());
			}
		}

		@Override
		public IResponseHandler<Void, IBlogFeedItemData> getResponseHandler() {
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<Void, IBlogFeedItemData>() {
					@Override
					@SuppressWarnings("synthetic-access")
					protected Pair<Void, List<IBlogFeedItemData>> parseResult(JSONObject data, Void arg) {
						// A response without an items array yields a null list, not an empty one.
						JSONArray itemsArr = data.optJSONArray(KEY_ITEMS_ARR);

						List<IBlogFeedItemData> contentData = null;

						if (itemsArr != null) {
							int size = itemsArr.length();
							contentData = new LinkedList<IBlogFeedItemData>();
							for (int i = 0; i < size; ++i) {
								// An entry that is not a JSON object gives null here, and
								// parseItem then returns an item whose fields are all unset.
								JSONObject itemArr = itemsArr.optJSONObject(i);
								// The feed title comes from the response root's "title" key and is
								// used only for the share email subject.
								IBlogFeedItemData itemData = parseItem(itemArr,
										ParseUtils.getStringValueNotNull(data, "title"));
								contentData.add(itemData);
							}
						}
						// The first element of the pair is always null, since the feed has no
						// metadata type.
						return new Pair<Void, List<IBlogFeedItemData>>(null, contentData);
					}
				};
			}

			return sParseHandler;
		}

		/*
		 * PRIVATE METHODS
		 */
		private IBlogFeedItemData parseItem(JSONObject itemJson, String feedTitle) {
			// An item is returned even for null JSON, so the list keeps one entry per array index.
			BlogFeedItemDataImpl itemData = new BlogFeedItemDataImpl();

			if (itemJson != null) {
				itemData.mId = ParseUtils.getStringValueNotNull(itemJson, "id");
				itemData.mTitle = ParseUtils.getStringValueNotNull(itemJson, "title");
				itemData.mImageUrl = ParseUtils.getStringValueNotNull(itemJson, KEY_IMG_URL);
				itemData.mDescription = ParseUtils.getStringValueNotNull(itemJson, KEY_DESCRIPTION);
				itemData.mLink = ParseUtils.getStringValueNotNull(itemJson, KEY_LINK);
				// A missing datetime becomes 0.
				itemData.mDateTime = itemJson.optLong(KEY_DATE_TIME, 0);
				JSONObject geoJson = itemJson.optJSONObject(KEY_GEO);
				if (geoJson != null) {
					itemData.mGeo = new BlogFeedItemDataImpl.BlogFeedItemGeoDataImpl();
					itemData.mGeo.mLongitude = geoJson.optDouble(KEY_GEO_LONG, 0);
					itemData.mGeo.mLatitude = geoJson.optDouble(KEY_GEO_LAT, 0);
				}
				// The shareInfo key is tried first.
				JSONObject shareInfo = itemJson.optJSONObject(KEY_SHARE_INFO);
				if (shareInfo == null) { // fall back to the older key
					shareInfo = itemJson.optJSONObject(KEY_SOCIAL_INFO);
				}
				if (shareInfo != null) {
					SocialInfo socialInfo = new SocialInfo();

					HashMap<String, String> attributes = new HashMap<String, String>();
					// Supplies the title attribute for the share email subject template.
					attributes.put("title", feedTitle);

					socialInfo.setEmailSubject(Injector.getInstance().inject(ILocalization.class)
							.getTranslatedString("{$SRssShareEmailSubject}", getCustomTranslation(), attributes));

					// The short description must be set before the email body, because the body
					// reads it back through getShortDesc. For example, title "Spring sale" with
					// shortDesc "Up to 30% off" gives the body "Spring sale", a blank line, then
					// "Up to 30% off".
					socialInfo.setShortDesc(ParseUtils.getStringValueNotNull(shareInfo, KEY_SHARE_INFO_SHORT_DESC));
					socialInfo.setEmailBody(ParseUtils.getStringValueNotNull(shareInfo, KEY_SHARE_INFO_TITLE) + "\n\n"
							+ socialInfo.getShortDesc());
					socialInfo.setTitle(ParseUtils.getStringValueNotNull(shareInfo, KEY_SHARE_INFO_TITLE));
					socialInfo.setUrl(ParseUtils.getStringValueNotNull(shareInfo, KEY_SHARE_INFO_URL));

					itemData.mShareInfo = socialInfo;
				}
				// contentWithHtml is preferred. When it is blank or missing, descriptionWithHtml
				// is used instead.
				String descriptionContent = ParseUtils.getStringValueNotNull(itemJson, KEY_CONTENT_WITH_HTML, null);
				if (Utils.Strings.isBlankString(descriptionContent)) {
					descriptionContent = ParseUtils.getStringValueNotNull(itemJson, KEY_DESCRIPTION_WITH_HTML);
				}
				itemData.mManipulatedHtml = descriptionContent;
			}

			return itemData;
		}
	}

	/*
	 * METHODS
	 */
	public BlogPageDataImpl(JSONObject data) {
		super(data);
	}

	/*
	 * OVERRIDDEN METHODS
	 */
	@Override
	protected IBlogFeedData buildContentData(JSONObject data) {
		// Null page JSON produces no feed at all.
		return data != null ? new BlogFeedImpl(data) : null;
	}
}
