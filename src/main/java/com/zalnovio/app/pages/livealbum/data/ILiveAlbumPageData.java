package com.zalnovio.app.pages.livealbum.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A live album page: each content is an album whose photos come through CMS_PHOTOS_GET_NOCACHE,
 * and to which users upload photos.
 */
public interface ILiveAlbumPageData extends IPageData<ILiveAlbumPageData.ILiveAlbumFeedData> {

	/**
	 * An album as the album list shows it: its title, up to five thumbnails and its photo count.
	 */
	public interface ILiveAlbumChannel extends IPageData.IPageContent.IChannel {
		/**
		 * The count shown in the album list. The header also carries a photo count, taken from the
		 * photos response.
		 */
		public int getTotalPhotosNum();
	}

	/**
	 * One album; its type, user name (the album id) and group id go with requests and uploads.
	 */
	public interface ILiveAlbumFeedData extends IPageData.IPageFeedData<ILiveAlbumHeader, ILiveAlbumFeedItemData> {
		public String getType();
		public String getUserName();
		/**
		 * Goes with requests and uploads along with getType and getUserName.
		 */
		public String getGroupID();
	}

	/**
	 * The album's own details, from the photos response.
	 */
	public interface ILiveAlbumHeader {
		public String getAlbumName();
		public String getAlbumDescription();
		public String getCoverPhotoUrl();
		public String getAlbumDisplayName();
		public int getTotalPhotosNum();
		public String getOpeanSearch();
	}

	/**
	 * One photo.
	 */
	public interface ILiveAlbumFeedItemData {
		/**
		 * The photo's id.
		 */
		public String getId();
		public String getTitle();
		public String getLargestImage();
		public String getThumbnailImage();

		/**
		 * Seconds since the epoch, 0 when unknown.
		 */
		public Long getPhotoTime();
		public String getPhotoDescription();

		/**
		 * Who uploaded the photo, or null.
		 */
		public ILiveAlbumFeedItemFromData getFromData();

		/**
		 * Null when the photo can't be shared.
		 */
		public SocialInfo getSocialInfoData();
	}

	/**
	 * The uploader of a photo.
	 */
	public interface ILiveAlbumFeedItemFromData {
		public String getFromId();
		public String getFromImageUrl();
		public String getFromName();
		public String getFromType();
	}
}
