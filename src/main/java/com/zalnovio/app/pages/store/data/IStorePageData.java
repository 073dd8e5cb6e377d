package com.zalnovio.app.pages.store.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.VariationLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A store page: its contents are catalog feeds, whose rows are sub-catalogs or products (items),
 * and from which search, cart and wishlist feeds are derived.
 */
public interface IStorePageData extends IPageData<IStorePageData.IStoreFeedData> {

	/**
	 * What catalogs, products and product variants share.
	 */
	public interface IStoreBaseFeedItemData {
		public String getId();
		public String getName();
		public String getDescription();
		public String getType();
		public String getCollectionId();
		public String getParentId();
		/**
		 * True for a product, false for a catalog.
		 */
		public boolean isItem();
		public String getMainImage();
		public String getThumbnailImage();
		public String getHeaderImage();
		public String getDetails();
		public double getPriceValue();
		public String getCurrencySign();
		public int getTotalItems();
		/**
		 * A fixed amount or a percentage of the price, as isShippingPriceFixed says.
		 */
		public double getShippingPrice();
		/**
		 * A fixed amount or a percentage of the price, as isTaxPriceFixed says.
		 */
		public double getTaxPrice();
		/**
		 * False when the shipping price is a percentage of the price.
		 */
		public boolean isShippingPriceFixed();
		/**
		 * False when the tax price is a percentage of the price.
		 */
		public boolean isTaxPriceFixed();
		public JSONObject getPaymentProviderJson();
		public List<String> getImageGallery();
		public JSONObject getMeta();
		/**
		 * 0 means available.
		 */
		public int getInventoryStatus();
		/**
		 * Below zero means the stock isn't tracked.
		 */
		public int getInventoryStock();
	}

	/**
	 * A row of a catalog feed as the list first sees it, before it knows a catalog from a product.
	 */
	public interface IStoreFeedItemCatalogData extends IStoreBaseFeedItemData {
		/**
		 * Per-catalog flags for the search, counters and sort controls.
		 */
		public boolean getHideSearch();
		public boolean getHideCounters();
		public boolean getHideSort();
	}

	/**
	 * A row of a catalog feed, with the variant and quantity the user picked for it.
	 */
	public interface IStoreFeedItemData extends IStoreFeedItemCatalogData {
		/**
		 * Each variant is one combination of the values in getOptions.
		 */
		public List<IStoreItemVariant> getVariants();
		/**
		 * Option name to its values, in the order variants' option selections index them.
		 */
		public Map<String, List<String>> getOptions();
		public void setCartItemStatus(int status);
		public int getCartItemStatus();
		public void setCollectionId(String collectionId);
		/**
		 * One index per option, each into that option's value list in getOptions.
		 */
		public void setOptionSelection(List<Integer> optionSelection);
		public List<Integer> getOptionSelection();
		/**
		 * Takes the id of a variant from getVariants.
		 */
		public void setSelectedVariant(String variantId);
		public String getSelectedVariant();
		public IStoreItemVariant getSelectedVariantObject();
		/**
		 * Whether the selected variant (or the product) has the selected quantity.
		 */
		public boolean isInStock();
		/**
		 * Whether anything of the product can be bought at all.
		 */
		public boolean hasStock();
		/**
		 * The quantity that isInStock checks against.
		 */
		public void setSelectedQuantity(int quantity);
		public int getSelectedQuantity();
	}

	/**
	 * One combination of a product's options.
	 */
	public interface IStoreItemVariant extends IStoreBaseFeedItemData, VariationLayout.IVariant {
		public boolean isDefault();
		public boolean isDisabled();
		public int getStatus();
	}

	/**
	 * The header of a catalog feed.
	 */
	public interface IStoreHeader {
		public String getName();
		public String getDescription();
		public String getHeaderImage();
		public String getSubtitle();
		public int getTotalItems();
		/**
		 * "1" for the root catalog.
		 */
		public String getType();
		public String getCurrencySign();
		public boolean getHideSort();
		public boolean getHideCounters();
		public boolean getHideSearch();
		public JSONObject getPaymentProviderJson();
		public boolean getTaxable();
	}

	/**
	 * One catalog feed; its search, sort, catalog and cart settings shape the request it sends.
	 */
	public interface IStoreFeedData extends IPageData.IPageFeedData<IStoreHeader, IStoreFeedItemData> {
		/**
		 * The same catalog, searched for newSearchString.
		 */
		public IStoreFeedData clone(String newSearchString);
		/**
		 * The same catalog, as the cart (or wishlist) kept under cartId.
		 */
		public IStoreFeedData createCartFeedData(String cartId, Context context);
		public String getCollectionId();
		public String getParentId();
		public void setSearchString(String searchString);
		public String getSearchString();
		public void setCatalogId(String catalogId);
		public String getCatalogId();
		public void setIsCartRequest(String cartId, Context context, JSONObject provider);
		public void setIsWishlistRequest();
		/**
		 * Adds the request's body fields to params rather than returning a new map.
		 */
		public void getPostParams(Map<String, Object> params);
		/**
		 * Adds the request's headers to headers rather than returning a new map.
		 */
		public void getHeaders(Map<String, String> headers);
		public void setSortParams(String sortField, int sortOrder);
		public String getSortField();
		public int getSortOrder();
	}

	/**
	 * A catalog feed for a sub-catalog row.
	 */
	public IStoreFeedData createFeed(IStoreFeedItemData item);

	/**
	 * oldFeedData's catalog searched for searchString; see IStoreFeedData.clone.
	 */
	public IStoreFeedData createSearchFeed(IStoreFeedData oldFeedData, String searchString);

	/**
	 * oldFeedData's catalog as the cart or wishlist kept under id; see
	 * IStoreFeedData.createCartFeedData.
	 */
	public IStoreFeedData createCartFeed(IStoreFeedData oldFeedData, String id, Context context);

	/**
	 * A copy of this page whose only content is newFeedData.
	 */
	public IStorePageData cloneData(IStoreFeedData newFeedData);
}
