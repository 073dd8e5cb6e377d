/*
 * Parses a page's JSON into video feeds, the video items of each feed, and a header that holds a
 * title and a total count. buildContentData turns a content object into a VideoFeedImpl. The feed
 * reads its request URL and open-search flag from its own JSON and sends them through getParams to
 * the service named by getServiceMapKey. A shared handler turns each response into a new header
 * and a list of VideoFeedItemDataImpl. The channel made by createChannel takes thumbnails from the
 * items the feed has already loaded, and when none are loaded and none were kept it fetches items
 * itself.
 */
package com.zalnovio.app.pages.video.data;

import android.util.Pair;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPageDataImpl extends PageDataImpl<IVideoPageData.IVideoFeedData> implements IVideoPageData {

	public VideoPageDataImpl(JSONObject page) {
		super(page);
	}

	@Override
	protected IVideoFeedData buildContentData(JSONObject contentJson) {
		// A missing content object yields no feed, so no feed is built from null JSON.
		return contentJson != null ? new VideoFeedImpl(contentJson) : null;
	}

	@Override
	protected int getDefaultFeedNavigation() {
		return 3;
	}
	
	/**
	 * Holds one video from a response item, with values fixed at construction; text fields are
	 * read with ParseUtils.getStringValueNotNull and numeric fields fall back to JSON defaults.
	 */
	private static class VideoFeedItemDataImpl implements IVideoFeedItemData {
		private static final String ID_KEY = "id";
		
		private String mId;
		private String mVideoImage;
		private String mVideoTitle;
		private String mVideoDescription;
		private String mVideoUrl;
		private String mVideoDuration;
		private String mVideoUploader;
		private int mVideoDurationInt;
		private long mVideoTime;
		/**
		 * Stays 0 when the item has no info.stats object, and becomes -1 when stats exists but has
		 * no view count.
		 */
		private int mVideoNumOfViews = 0;
		private SocialInfo mSocialInfo;

		public VideoFeedItemDataImpl(JSONObject video) {

			mId = ParseUtils.getStringValueNotNull(video,ID_KEY);
			mVideoImage = ParseUtils.getStringValueNotNull(video, "mediumThumbnail");
			mVideoTitle = ParseUtils.getStringValueNotNull(video,"title");
			mVideoDescription = ParseUtils.getStringValueNotNull(video,"description");
			// A missing duration is stored as -1 and is still passed through secondsToString.
			mVideoDurationInt = video.optInt("duration", -1);
			mVideoDuration = secondsToString(mVideoDurationInt);
			mVideoTime = video.optLong("time",0);
			mVideoUrl = ParseUtils.getStringValueNotNull(video,"link");
			mVideoUploader = ParseUtils.getStringValueNotNull(video,"author");

			// The direct link takes priority; only a blank link falls back to stream.url, and the
			// URL stays blank when there is no stream object.
			if (Utils.Strings.isBlankString(mVideoUrl)) {
				JSONObject stream = video.optJSONObject("stream");
				if (stream != null) {
					mVideoUrl = ParseUtils.getStringValueNotNull(stream,"url");

				}
			}

			JSONObject info = video.optJSONObject("info");
			if(info != null) 
			{
				JSONObject stats = info.optJSONObject("stats");
				if(stats != null) {
					mVideoNumOfViews = stats.optInt("view", -1);
				}
			}

			mSocialInfo = SocialInfo.build(video.optJSONObject("socialInfo"));
		}

		/**
		 * Splits whole seconds into minutes and zero-padded seconds, so 125 becomes 2:05; minutes
		 * never roll over into hours, so 3725 becomes 62:05.
		 */
		public String secondsToString(int videoDurInSeconds)
		{
			int minutes = videoDurInSeconds/60;
			int seconds = videoDurInSeconds%60;
			return String.format("%d:%02d",minutes,seconds);

		}

		@Override
		public String getVideoImage() {
			return mVideoImage;
		}


		@Override
		public String getVideoTitle() {
			return mVideoTitle;
		}

		@Override
		public String getVideoDescription() {
			return mVideoDescription;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public String getVideoDuration() {
			return mVideoDuration;
		}
		@Override
		public String getVideoUploader() {
			return mVideoUploader;
		}


		@Override
		public int getVideoDurationInt()
		{
			return mVideoDurationInt;
		}

		@Override
		public long getVideoTime()
		{
			return mVideoTime;
		}

		@Override
		public int getNumberOfViews() {
			return mVideoNumOfViews;
		}


		@Override
		public SocialInfo getSocialInfo() {
			return mSocialInfo;
		}
		
		@Override
		public String getId() {
			return mId;
		}
	}

	/**
	 * The feed constructor creates one of these with a count of 0, and each parsed response
	 * replaces it with a new one.
	 */
	private static class VideoFeedHeader implements IVideoHeader {		
		private String mTitle;
		private int mNumberOfVideo;


		@Override
		public String getTitle() {
			return mTitle;
		}
		
		@Override
		public int getNumberOfVideos()
		{
			return mNumberOfVideo;
		}
	}

	public static class VideoFeedImpl extends PageFeedImpl<IVideoHeader, IVideoFeedItemData> implements IVideoFeedData {

		private static final String PARAM_PARAMS = "params";
		private static final String PARAM_URL = "url";
		private static final String VIDEO_SERVICE_NAME = "CMS_MEDIA_VIDEO_GET";

		/**
		 * Created on the first getResponseHandler call and then shared by every VideoFeedImpl; it
		 * keeps no state for any one feed, since the title comes from the old header passed in.
		 */
		private static IResponseHandler<IVideoHeader, IVideoFeedItemData> sParseHandler;
		private String mUrl;
		private boolean mIsOpenSearch;

		public VideoFeedImpl(JSONObject feed) {
			super(feed);

			// The feed JSON nests "params" twice: the outer object holds the request url and the
			// inner one the isOpenSearch flag, which stays false when either level is absent.
			JSONObject params = feed.optJSONObject(PARAM_PARAMS);
			if (params != null) {
				mUrl = ParseUtils.getStringValueNotNull(params,PARAM_URL);
				JSONObject data = params.optJSONObject(PARAM_PARAMS);
				if (data != null){
					mIsOpenSearch = data.optBoolean("isOpenSearch");
				}
			}
			VideoFeedHeader header = new VideoFeedHeader();
			// Copies the title inherited from the superclass; the count stays 0 until a response
			// supplies "total".
			header.mTitle = mTitle;
			mHeaderData = header;
			header.mNumberOfVideo = 0;

		}

		@Override
		protected void getParams(JSONObject serviceRequestParams)
				throws JSONException {

			serviceRequestParams.put("deviceType", DeviceSettings.DEVICE_TYPE_ANDROID);
			serviceRequestParams.put("url", mUrl);
			JSONObject params = new JSONObject();
			params.put("isOpenSearch",mIsOpenSearch);
			// The inner params are sent as a JSON string, not a nested object, for example
			// {"isOpenSearch":false}; a null mUrl leaves the url key out, because org.json drops
			// keys put with null.
			serviceRequestParams.put("params", params.toString());
		}
		

		@Override
		public boolean isMissingData() {
			/*
			 * Missing data to display the page.
			 */

			return false;
		}

		@Override
		public IResponseHandler<IVideoHeader, IVideoFeedItemData> getResponseHandler() {

			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<IVideoHeader, IVideoFeedItemData>() {
					@Override
					protected Pair<IVideoHeader, List<IVideoFeedItemData>> parseResult(
							JSONObject response, IVideoHeader oldHeader) {
						VideoFeedHeader header = new VideoFeedHeader();
						header.mTitle = oldHeader.getTitle();
						// The new header keeps the previous title but takes the server's "total",
						// which defaults to 0.
						header.mNumberOfVideo = response.optInt("total",0);
						JSONArray videosArray = response.optJSONArray("items");
						List<IVideoFeedItemData> videoListItems = null;
						// Without an "items" array the list stays null rather than empty; each
						// array entry becomes one item, in the same order.
						if(videosArray !=null ) {

							int numOfVideos = videosArray.length();
							videoListItems = new LinkedList<IVideoFeedItemData>();

							for(int i=0; i<numOfVideos; ++i) {
								videoListItems.add(
										new VideoFeedItemDataImpl(videosArray.optJSONObject(i)));
							}
						}
						return new Pair<IVideoHeader, List<IVideoFeedItemData>>(header, videoListItems);
						
					}

					@Override
					protected boolean isResponsePagingValid(IVideoHeader header,
							List<IVideoFeedItemData> data) {
						// Paging continues only when this list has items and the total is larger
						// than its size: a total of 50 with 20 items gives true, while an empty
						// list or a total of 20 gives false.
						boolean ret;
						//in case there are videos and the header is valid, check if we need to paginate
						if(data != null && data.size() != 0 && header.getNumberOfVideos()>data.size())
						{
							ret = true;
						}
						else
						{
							ret = false;
						}
						return ret;
					}

				};
			}
			return sParseHandler;
		}

		@Override
		protected IPageData.IPageContent.IChannel createChannel() {

			return new IPageData.IPageContent.IChannel() {

				private String[] mImages = null;

				@Override
				public String getTitle() {
					/*
					 * Get the channel title.
					 */
					return mTitle;
				}

				@Override
				public void getImage(final IPageData.IPageContent.IChannel.ImageCallback callback) {
					final int feedSize = getFeedItemsCount();
					if (feedSize > 0) {
						// Takes at most six thumbnails from the items already loaded: 4 items give
						// 4 images and 10 items give 6.
						final int noOf = feedSize < 6 ? feedSize : 6;
						String[] images = new String[noOf];
						for (int i = 0; i < images.length; i++) {
							IVideoFeedItemData item = getFeedItem(i);
							images[i] = item.getVideoImage();
						}
						mImages = images;
					} else if (mImages == null) {
						mImages = null;
					}
					// When nothing is loaded, images from an earlier call are reused, and a fetch
					// with caching disabled happens only when there are none.
					if (mImages != null) {
						callback.success(mImages);
					} else {
						getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<IVideoHeader, IVideoFeedItemData>() {

							@Override
							public void getFeedItemsResult(
									IVideoHeader header,
									List<IVideoFeedItemData> data,
									boolean isLastFeedItems, boolean isRefreshing) {
								
								// The fetched list is cut to six thumbnails the same way; an empty
								// or null list passes null to the callback, so callers must handle
								// a null array.
								if (data != null) {
									final int feedSize2 = data.size();
									if (feedSize2 > 0) {
										final int noOf2 = feedSize2 < 6 ? feedSize2 : 6;
										String[] images2 = new String[noOf2];
										for (int i = 0; i < images2.length; i++) {
											images2[i] = data.get(i).getVideoImage();
										}
										mImages = images2;
									} else {
										mImages = null;
									}
								} else {
									mImages = null;
								}
								callback.success(mImages);
								
							}
						}, 0, 1, false, false, CacheMethod.NoCache);
					} 
				}

			};
		}

		@Override
		protected String getServiceMapKey() {
			return VIDEO_SERVICE_NAME;
		}

	}
}
