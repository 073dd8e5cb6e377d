package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A blog page: each content is a feed of posts fetched through CMS_FEEDS_GET.
 */
public interface IBlogPageData extends IPageData<IBlogPageData.IBlogFeedData> {

	/**
	 * The header type is Void, so blog feeds carry no header.
	 */
	public interface IBlogFeedData extends IPageData.IPageFeedData<Void, IBlogFeedItemData> {
	}

	/**
	 * One post.
	 */
	public interface IBlogFeedItemData {
		public String getId();
		public String getTitle();
		public String getDescription();

		/**
		 * The post's content as HTML, shown in its details.
		 */
		public String getManipulatedHtml();
		/**
		 * A blank url hides the image in the list row.
		 */
		public String getImageUrl();
		public String getLink();

		/**
		 * Seconds since the epoch (UTC).
		 */
		public long getDateTime();

		/**
		 * Null when the post can't be shared.
		 */
		public SocialInfo getShareInfo();

		/**
		 * Null when the post has no place.
		 */
		public IGeoLocation getGeo();
	}
}
