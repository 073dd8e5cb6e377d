package com.zalnovio.app.pages.catalogs.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A catalogs page: feeds of a catalog's collections, whose entries are either sub-collections
 * (categories) or items. A category opens a child feed of its entries; a search opens a feed of
 * the entries matching a text.
 */
public interface ICatalogsPageData extends IPageData<ICatalogsPageData.ICatalogsFeedData> {

	/**
	 * The name, description and header image shown above a feed's entries.
	 */
	public interface ICatalogHeader {
		public String getName();
		public String getDescription();
		public String getHeaderImage();
	}

	/**
	 * The entries of a collection, of a category within it, or of a search in either.
	 */
	public interface ICatalogsFeedData extends IPageData.IPageFeedData<ICatalogHeader, ICatalogsFeedItemData> {
		/**
		 * A copy of this feed (same collection, parent and header) that searches for searchStr.
		 */
		public ICatalogsFeedData clone(String searchStr);
		/**
		 * The collection the feed's entries belong to. Search feeds keep it, so a search stays
		 * within one collection.
		 */
		public String getCollectionId();
		/**
		 * Sets the text the feed's search matches.
		 */
		public void setSearchString(String str);
		public String getSearchString();
	}

	/**
	 * One entry of a feed: a category, or an item with its images, details, links and price.
	 */
	public interface ICatalogsFeedItemData {
		public String getId();
		public String getName();
		public String getDescription();
		public String getType();
		public String getCollectionId();
		public String getParentId();
		public String getMainImage();
		public String getHeaderImage();
		/**
		 * False means a category, which createFeed opens as a child feed.
		 */
		public boolean isItem();
		public String getMain1Image();
		public String getMain2Image();
		public String getMain3Image();
		public String getDetails();
		/**
		 * The price as text for display. Compare prices with getPriceValue, and test that with
		 * Double.isNaN, because NaN compares unequal even to itself.
		 */
		public String getPrice();
		public String getStoreLink();
		public String getWebLink();
		public String getEmail();
		public String getCurrencySign();
		/**
		 * NaN when the entry has no numeric price.
		 */
		public double getPriceValue();
	}

	/**
	 * The feed of a category's entries, or null for a null item.
	 */
	public ICatalogsFeedData createFeed(ICatalogsFeedItemData item);

	/**
	 * A feed of feedData's entries matching searchText.
	 */
	public ICatalogsFeedData createSearchFeed(ICatalogsFeedData feedData, String searchText);

	/**
	 * A copy of this page holding only the given feed.
	 */
	public ICatalogsPageData cloneData(ICatalogsFeedData content);
}
