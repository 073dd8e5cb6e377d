package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import org.json.JSONObject;

/**
 * One content of a page, read from its JSON ("id", "title", "imageUrl", "translation"); a null
 * JSON gives an empty content.
 */
public class PageContentImpl implements IPageData.IPageContent {
	protected static final String KEY_ID = "id";
	protected static final String KEY_TITLE = "title";
	protected static final String KEY_IMAGE_URL = "imageUrl";
	/**
	 * The keys a content's JSON is read by.
	 */
	protected static final String KEY_TRANSLATION = "translation";

	protected String mId;
	protected String mTitle;
	protected String mImageUrl;
	protected JSONObject mCustomTranslation;
	/**
	 * The next page of a feed's items, null when there is none.
	 */
	protected String mPagingNextUrl;
	/**
	 * Built on the first getChannel and reused afterwards, so createChannel runs at most once per
	 * content.
	 */
	private IChannel mChannel;

	public PageContentImpl(JSONObject json) {
		mId = ParseUtils.getStringValueNotNull(json, KEY_ID);
		mTitle = ParseUtils.getStringValueNotNull(json, KEY_TITLE);
		mImageUrl = ParseUtils.getStringValueNotNull(json, KEY_IMAGE_URL, null);
		mCustomTranslation = json != null ? json.optJSONObject(KEY_TRANSLATION) : null;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}

	@Override
	public IChannel getChannel() {
		if (mChannel == null) {
			mChannel = createChannel();
		}
		return mChannel;
	}

	/**
	 * The content's title, and its image when it has one.
	 */
	protected IChannel createChannel() {
		// Reads mTitle and mImageUrl each time it is asked. A subclass that changes them later is
		// seen by the same channel.
		return new IChannel() {
			@Override
			public String getTitle() {
				return mTitle;
			}

			@Override
			public void getImage(ImageCallback callback) {
				// Null rather than an empty array when the content has no image.
				callback.success(mImageUrl != null ? new String[] { mImageUrl } : null);
			}
		};
	}
}
