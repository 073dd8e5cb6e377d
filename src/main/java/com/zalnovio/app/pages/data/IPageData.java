package com.zalnovio.app.pages.data;

import com.zalnovio.app.pages.data.ComparableList.CompareMethod;
import com.zalnovio.app.pages.data.ComparableList.Filter;

import java.util.List;

import org.json.JSONObject;

/**
 * One page of the app definition: its id, type, label and icon, and its contents F (the page's
 * tabs or feeds).
 */
public interface IPageData<F extends IPageData.IPageContent> {

	/**
	 * One content of a page.
	 */
	public interface IPageContent {

		/**
		 * How a content presents itself in a feed selector: a title and, when it has one, images.
		 */
		public interface IChannel {

			/**
			 * PageContentImpl calls success at once, before getImage returns, with null when there
			 * is no image. Callers must handle a call that comes at once as well as one that comes
			 * later.
			 */
			public interface ImageCallback {
				public void success(String[] imageUrls);
			}

			public String getTitle();

			/**
			 * The images arrive through the callback, not as a return value.
			 */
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

		/**
		 * Null for feeds whose header type is Void.
		 */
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

	/**
	 * Contents that could not be built are not counted, so this can be less than the definition's
	 * array.
	 */
	public int getNumberOfContents();

	/**
	 * Null for an index out of range.
	 */
	public F getContent(int index);

	/**
	 * How the contents are switched: 0 none, 1 tabs, 2 spinner, 3 pager, 4 thumbnails, 5 none
	 * without pull to refresh.
	 */
	public int getContentsNavigation();

	/**
	 * The row layout type of the page's lists.
	 */
	public int getLayout();

	/**
	 * The channel of each content, in content order.
	 */
	public List<IPageContent.IChannel> getContentsTitle();

	/**
	 * PageDataImpl gives 0 when the definition names no orientation.
	 */
	public int getOrientationHandset();
	public int getOrientationTablet();

	/**
	 * The content picked through setCurrentContentIndex (the first one until then), or null.
	 */
	public F getCurrentContent();

	/**
	 * True when the page lacks data it needs to be shown.
	 */
	public boolean isMissingData();
	/**
	 * PageDataImpl starts at 0 and stores any index without a range check. An index out of range
	 * makes getCurrentContent null.
	 */
	public int getCurrentContentIndex();
	public void setCurrentContentIndex(int index);
}
