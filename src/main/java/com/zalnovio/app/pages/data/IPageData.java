package com.zalnovio.app.pages.data;

import com.zalnovio.app.pages.data.ComparableList.CompareMethod;
import com.zalnovio.app.pages.data.ComparableList.Filter;

import java.util.List;

import org.json.JSONObject;

/**
 * One page of the app definition: its id, type, label and icon, and its contents (the page's
 * tabs or feeds).
 */
public interface IPageData {

	/**
	 * One content of a page.
	 */
	public interface IPageContent {

		/**
		 * How a content presents itself in a feed selector: a title and, when it has one, images.
		 */
		public interface IChannel {

			public interface ImageCallback {
				public void success(String[] imageUrls);
			}

			public String getTitle();

			public void getImage(ImageCallback callback);
		}

		public String getId();

		public String getTitle();

		/**
		 * Translation overrides of this content, or null.
		 */
		public JSONObject getCustomTranslation();

		public IChannel getChannel();
	}

	/**
	 * A content whose items come page by page from a service: a header H and items I.
	 */
	public interface IPageFeedData<H, I> extends IPageContent {

		public interface IPageFeedCallback<H, I> {
			/**
			 * @param items       the items this request brought, or null
			 * @param hasNextPage whether getFeedNextItems can bring more
			 * @param succeeded   false when the request failed
			 */
			public void getFeedItemsResult(H header, List<I> items, boolean hasNextPage, boolean succeeded);
		}

		/**
		 * An order of the items; the type tells orders apart.
		 */
		public interface ComparatorFeed<I> extends CompareMethod<I> {
			public int getType();
		}

		/**
		 * Which items show; the type tells filters apart.
		 */
		public interface FilterFeed<I> extends Filter<I> {
			public int getType();
		}

		public H getHeader();
		public int getFeedItemsCount();
		public I getFeedItem(int index);
		public I getCurrentFeedItem();
		public int getCurrentItemIndex();
		public void setCurrentItemIndex(int index);
		public void getFeedInitialItems(IPageFeedCallback<H, I> callback);
		public void refreshFeedItems(IPageFeedCallback<H, I> callback);
		public void getFeedNextItems(IPageFeedCallback<H, I> callback);
		public boolean isMissingData();
		public int getItemIndex(I item);
		public void deleteFeedItem(int index);
		public int getFilterType();
		public void setFeedFilter(FilterFeed<I> filter);
		public int getSortType();
		public void setFeedSort(ComparatorFeed<I> comparator);
		public void refreshFeedSorting();
	}

	public String getId();
	public String getType();
	public String getLabel();
	public String getIcon();
	public String getPageSubType();
	public String getCustomBackground();

	/**
	 * Translation overrides of the page, or null.
	 */
	public JSONObject getCustomTranslation();

	public int getNumberOfContents();

	/**
	 * Null for an index out of range.
	 */
	public IPageContent getContent(int index);
}
