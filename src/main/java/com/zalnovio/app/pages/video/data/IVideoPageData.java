package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A video page: its feeds are video channels, each a header (title and total number of videos)
 * and the videos fetched page by page.
 */
public interface IVideoPageData extends IPageData<IVideoPageData.IVideoFeedData> {

	/**
	 * A channel's header.
	 */
	public interface IVideoHeader {
		public String getTitle();
		public int getNumberOfVideos();
	}

	/**
	 * One video of a channel.
	 */
	public interface IVideoFeedItemData {
		public String getId();
		public String getVideoImage();
		public String getVideoTitle();
		public String getVideoDescription();
		/**
		 * The address the video plays from, handed to the system to play.
		 */
		public String getVideoUrl();
		/**
		 * The duration as text, e.g. "2:05".
		 */
		public String getVideoDuration();
		public String getVideoUploader();
		/**
		 * The duration in seconds, -1 when unknown.
		 */
		public int getVideoDurationInt();
		/**
		 * Seconds since the epoch, 0 when unknown.
		 */
		public long getVideoTime();
		/**
		 * Negative when unknown.
		 */
		public int getNumberOfViews();
		public SocialInfo getSocialInfo();
	}

	/**
	 * A channel: its header is an IVideoHeader and each row is a video.
	 */
	public interface IVideoFeedData extends IPageData.IPageFeedData<IVideoHeader, IVideoFeedItemData> {
	}
}
