package com.zalnovio.app.pages.photo.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A photos page: its feeds are albums, each a header (total number of photos) and its photos.
 */
public interface IPhotoPageData extends IPageData<IPhotoPageData.IPhotosFeedData> {

	public interface IPhotosHeader {
		/**
		 * Negative when unknown.
		 */
		public int getTotalPhotosNum();
	}

	public interface IPhotosFeedItemData {
		public String getPhotoId();
		public String getPhotoTitle();
		/**
		 * In PhotoPageDataImpl both image getters fall back to the other sizes when their own is
		 * empty.
		 */
		public String getThumbnailImage();
		public String getLargestImage();
		/**
		 * Seconds since the epoch, 0 when unknown.
		 */
		public long getPhotoTime();
		/**
		 * Null when the photo has no share texts.
		 */
		public SocialInfo getPhotoSocialInfo();
	}

	/**
	 * One album: a header with its photo count, plus its photos as fetched.
	 */
	public interface IPhotosFeedData extends IPageData.IPageFeedData<IPhotosHeader, IPhotosFeedItemData> {
	}
}
