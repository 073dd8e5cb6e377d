package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * An audio page: its feeds are albums, each a header (title, author, cover) and its tracks.
 */
public interface IAudioPageData extends IPageData<IAudioPageData.IAudioFeedData> {

	/**
	 * Until the album is fetched, the title and cover are the content's own and the author is
	 * null.
	 */
	public interface IAudioFeedHeader {
		public String getTitle();
		public String getAuthor();
		public String getImageUrl();
	}

	public interface IAudioFeedItemData {
		public String getId();
		public String getTitle();
		/**
		 * The address the track plays from.
		 */
		public String getLink();
		/**
		 * The track's own cover, blank when it has none.
		 */
		public String getTrackImage();
		public String getDescription();
		/**
		 * Where the track can be bought, blank when it can't.
		 */
		public String getBuyLink();
	}

	/**
	 * Adds no members; it fixes the feed's header and item types for audio.
	 */
	public interface IAudioFeedData extends IPageData.IPageFeedData<IAudioFeedHeader, IAudioFeedItemData> {
	}
}
