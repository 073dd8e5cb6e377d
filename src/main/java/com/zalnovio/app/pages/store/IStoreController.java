package com.zalnovio.app.pages.store;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.store.data.IStorePageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The store page's controller as its fragments see it: catalog navigation, search, the cart and
 * wishlist (kept in files named by the catalog id), and the screens after a purchase.
 */
public interface IStoreController extends IFragmentListController<IStorePageData, IStorePageData.IStoreFeedData> {

	/**
	 * Opens searchFeed as the results for searchString.
	 */
	public void openSearchFeed(FragmentActivity activity, IStorePageData.IStoreFeedData searchFeed, String searchString);

	/**
	 * Fills holder with up to numberOfItems other products of the active feed; false when there are
	 * none.
	 */
	public boolean getRelatedItems(IStorePageData.IStoreBaseFeedItemData item, View holder, int numberOfItems, FragmentActivity activity);

	public void executeShare(FragmentActivity activity, IStorePageData.IStoreBaseFeedItemData item, boolean isCheckout);

	public void openSuccessFragment(FragmentActivity activity, IStorePageData.IStoreBaseFeedItemData item, boolean isPaypal, IStorePageData.IStoreBaseFeedItemData variant);

	public void openCartSuccessFragment(IStorePageData.IStoreFeedItemData item, FragmentActivity activity);

	public void openDetailsFragment(IStorePageData.IStoreFeedItemData feedItem, FragmentActivity activity);

	/**
	 * options is the text shown for the chosen variant. The wishlist passes buildVariantText's
	 * result, or "" when no variant was picked.
	 */
	public void saveCartItem(IStorePageData.IStoreBaseFeedItemData item, IStorePageData.IStoreItemVariant selectedVariant, int quantity, String options, Context context);

	/**
	 * Clears the cart kept for that catalog id.
	 */
	public void emptyCart(String collectionId, Context context);

	public void openCartFeed(FragmentActivity activity, JSONObject paymentData, String paymentProvider);

	/**
	 * The sum of the cart lines' quantities.
	 */
	public int getCartSize(FragmentActivity activity);

	public boolean hasStockItems(List<ICartItem> items);

	public void updateCartBadge(IPageEnvironment pageEnvironment, FragmentActivity activity);

	/**
	 * Makes a new cart id for the catalog; getCartId returns the one in use.
	 */
	public String generateCartId(String collectionId);

	public String getCartId(String collectionId);

	public void setFeedAsCart(IStorePageData.IStoreFeedData feed);

	/**
	 * The wishlist screen calls this with its active feed each time its view is created.
	 */
	public void setFeedAsWishlist(IStorePageData.IStoreFeedData feed);

	/**
	 * metaData is the product's meta JSON as text, as IWishlistItem keeps it.
	 */
	public void saveWishlistItem(String itemId, String metaData, Context context);

	/**
	 * The wishlist screen calls this on delete, on a move to the cart and after a successful
	 * buy-now.
	 */
	public void removeItemFromWishlist(String id, Context context);

	public boolean isInWishlist(String id, Context context);

	/**
	 * Reads the wishlist stored under wishlistUUID.
	 */
	public ArrayList<IWishlistItem> getWishlist(Context context, String wishlistUUID);

	public int getWishlistSize(FragmentActivity activity);

	public void openWishlistFeed(FragmentActivity activity, JSONObject paymentData, String paymentProvider);

	public void updateWishlistBadge(IPageEnvironment pageEnvironment, FragmentActivity activity);

	/**
	 * Makes a new wishlist id for the catalog; getWishlistUuid returns the one in use.
	 */
	public String generateWishlistId(String collectionId);

	public String getWishlistUuid(String collectionId);

	/**
	 * "Option: value" pairs of the variant, comma separated.
	 */
	public String buildVariantText(IStorePageData.IStoreItemVariant selectedVariant, IStorePageData.IStoreFeedItemData storeFeedItem);
}
