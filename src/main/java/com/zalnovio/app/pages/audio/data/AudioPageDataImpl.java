/*
 * Builds an audio page's albums from its JSON and parses each album's tracks from a service
 * response. Each content becomes an AudioFeedImpl that stores the album address from "params.url"
 * along with a provisional header. getParams puts that address into the service request, and
 * getServiceMapKey names the service. The handler from getResponseHandler parses the reply into a
 * new header and a track list.
 */
package com.zalnovio.app.pages.audio.data;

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
 * Audio page data: each content is an album whose header and tracks come from CMS_MEDIA_AUDIO_GET
 * for the album's "params.url".
 */
public class AudioPageDataImpl extends PageDataImpl<IAudioPageData.IAudioFeedData> implements IAudioPageData {

	public AudioPageDataImpl(JSONObject page) {
		super(page);
	}

	@Override
	protected IAudioFeedData buildContentData(JSONObject contentJson) {
		// A null content JSON yields no feed.
		return contentJson != null ? new AudioFeedImpl(contentJson) : null;
	}

	private static class AudioFeedHeader implements IAudioFeedHeader {
		private String mTitle;
		private String mAuthor;
		private String mImageUrl;

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getAuthor() {
			return mAuthor;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}
	}

	private static class AudioFeedItemImpl implements IAudioFeedItemData {
		private String mId;
		private String mTitle;
		private String mLink;
		private String mTrackImage;
		private String mDescription;
		private String mBuyLink;

		AudioFeedItemImpl(JSONObject track) {
			mId = ParseUtils.getStringValueNotNull(track, "id");
			mTitle = ParseUtils.getStringValueNotNull(track, "title");
			mLink = ParseUtils.getStringValueNotNull(track, "link");
			mTrackImage = ParseUtils.getStringValueNotNull(track, "imageUrl");
			mDescription = ParseUtils.getStringValueNotNull(track, "description");
			mBuyLink = ParseUtils.getStringValueNotNull(track, "buyLink");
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
		public String getLink() {
			return mLink;
		}

		@Override
		public String getTrackImage() {
			return mTrackImage;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getBuyLink() {
			return mBuyLink;
		}
	}

	public static class AudioFeedImpl extends PageFeedImpl<IAudioFeedHeader, IAudioFeedItemData> implements IAudioFeedData {
		private static final String AUDIO_SERVICE_NAME = "CMS_MEDIA_AUDIO_GET";

		private String mUrl;

		public AudioFeedImpl(JSONObject feed) {
			super(feed);
			// Without a "params" object mUrl stays null. getParams then calls put with a null
			// value, which in org.json removes "url" rather than storing it.
			JSONObject params = feed.optJSONObject("params");
			if (params != null) {
				mUrl = ParseUtils.getStringValueNotNull(params, "url");
			}
			// Until the album is fetched its header is the content's own title and cover.
			AudioFeedHeader header = new AudioFeedHeader();
			header.mTitle = mTitle;
			header.mImageUrl = mImageUrl;
			// The author stays null in this provisional header, since the constructor reads no
			// author.
			mHeaderData = header;
		}

		@Override
		protected void getParams(JSONObject serviceRequestParams) throws JSONException {
			// Overwrites any "url" already in the request params; JSONException is declared
			// because put can throw it.
			serviceRequestParams.put("url", mUrl);
		}

		@Override
		public IResponseHandler<IAudioFeedHeader, IAudioFeedItemData> getResponseHandler() {
			// A new handler object is made on each call, and it keeps no state of its own.
			return new IResponseHandler<IAudioFeedHeader, IAudioFeedItemData>() {
				@Override
				protected Pair<IAudioFeedHeader, List<IAudioFeedItemData>> parseResult(JSONObject response, IAudioFeedHeader oldHeader) {
					AudioFeedHeader header = new AudioFeedHeader();
					// The old header's title and cover are passed as the defaults, so a response
					// lacking them keeps the values taken from the content JSON; author has no
					// default.
					header.mTitle = ParseUtils.getStringValueNotNull(response, "title", oldHeader.getTitle());
					header.mAuthor = ParseUtils.getStringValueNotNull(response, "author");
					header.mImageUrl = ParseUtils.getStringValueNotNull(response, "imageUrl", oldHeader.getImageUrl());
					List<IAudioFeedItemData> tracks = new LinkedList<IAudioFeedItemData>();
					// A missing "items" array gives an empty track list; otherwise there is one
					// track per entry, in array order.
					JSONArray items = response.optJSONArray("items");
					if (items != null) {
						for (int i = 0; i < items.length(); i++) {
							tracks.add(new AudioFeedItemImpl(items.optJSONObject(i)));
						}
					}
					return new Pair<IAudioFeedHeader, List<IAudioFeedItemData>>(header, tracks);
				}
			};
		}

		@Override
		protected String getServiceMapKey() {
			return AUDIO_SERVICE_NAME;
		}
	}
}
