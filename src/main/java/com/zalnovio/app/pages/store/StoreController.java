/*
 * Runs the store screens: it picks which fragment a store feed opens as, moves into sub-catalogs,
 * search results, detail, cart, wishlist and purchase-success screens, and keeps the cart and
 * wishlist on disk. Each move into a new feed clones the page data around that feed and wraps it
 * in a fresh StoreController, so every screen works on its own active feed. Cart and wishlist
 * lists are read and written whole through Utils.FileManager, keyed by the active feed's
 * collection id. Cart and wishlist ids are random UUIDs kept in preferences and created on first
 * request.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.cart.CartItem;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.store.data.IStorePageData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Active-feed state comes from the base class; every cart, wishlist and share call reads
 * getActiveFeed(), so it needs page data whose active feed is set.
 */
public class StoreController extends BaseCmsPageController<IStorePageData, IStorePageData.IStoreFeedData> implements IStoreController, ILoadingWait {

	/**
	 * Preferences key prefix; the stored cart UUID lives under this prefix plus the collection id.
	 */
	static final public String CART_ID_PREFIX = "CartId-";

	/**
	 * Preferences key prefix for the wishlist UUID, paired with the collection id the same way as
	 * the cart prefix.
	 */
	static final public String WISHLIST_ID_PREFIX = "WishlistId-";



	public StoreController(IPageData pageData) {
		super(pageData);
	}

	/**
	 * Chooses the first screen from content 0: no data or no first content gives the empty-store
	 * fragment, and content with zero feed items gives a loading fragment. Otherwise the display
	 * fragment is chosen by item count.
	 */
	@Override
	public Fragment getPageFragment() {
		if (mNewPageData != null && mNewPageData.getContent(0) != null) {
			// The loading fragment gets this controller both as page controller and as the
			// ILoadingWait that is called back once data arrives.
			if (mNewPageData.getContent(0).getFeedItemsCount() == 0) {
				return new LoadingFragment(this, this);
			}
			return getDisplayFragment(mNewPageData.getContent(0));
		} else {
			return new StoreEmptyFragment(this);
		}
	}

	@Override
	protected void doFragmentTransition(FragmentActivity activity, Fragment feedFragment) {
		super.doFragmentTransition(activity, feedFragment);
	}

	/**
	 * Always opens a plain list, even for one-item feeds; getDisplayFragment relies on this to
	 * show a list when a feed has more or fewer than one item.
	 */
	public Fragment getPageFragment(IStoreController controller) {
		return new StoreListFragment(controller, false);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new StoreDetailsFragment(null, this, true);
	}

	/**
	 * Purchasable items go to the base class's click handling; catalog entries open a new list
	 * screen on a child feed built from the clicked entry.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClicked(FragmentActivity activity, int index, boolean replaceFragment) {
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		IStorePageData.IStoreFeedItemData item = (IStorePageData.IStoreFeedItemData)getActiveFeed().getFeedItem(index);
		if (item.isItem()) {
			super.onItemClicked(activity, index, replaceFragment);
		} else {
			// Records the clicked position on the current content before leaving it, so this feed
			// keeps track of where the user went.
			mNewPageData.getCurrentContent().setCurrentItemIndex(index);
			openListFragment(activity, getNextFragment(item), true, activity.getSupportFragmentManager().beginTransaction(), true);
		}
		// The second flag is true for catalog entries and false for items, so usage separates
		// catalog browsing from item views.
		Utils.Usages.sendItemViewUsage(item.getId(), !item.isItem(), null, null);
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
	}

	/**
	 * Results get their own controller over cloned data, so searching never replaces the active
	 * feed of the list the search started from.
	 */
	@Override
	public void openSearchFeed(FragmentActivity activity, IStorePageData.IStoreFeedData searchFeed, String searchString) {
		IStorePageData.IStoreFeedData childSearchFeed = getIPageData().createSearchFeed(
				searchFeed,
				searchString
		);
		IStorePageData freshData = getIPageData().cloneData(childSearchFeed);
		IStoreController controller = new StoreController(freshData);
		openListFragment(activity, new StoreListFragment(controller, true), true, activity.getSupportFragmentManager().beginTransaction(), true);
	}

	/**
	 * Scans the active feed in order and gathers items (not catalogs) other than the given one,
	 * stopping once numberOfItems are found. With 5 items in the feed, one of them the shown item,
	 * and numberOfItems 3, the first three others are used. With numberOfItems 0 the size check
	 * never matches after an add, so every other item is taken.
	 */
	@Override
	public boolean getRelatedItems(IStorePageData.IStoreBaseFeedItemData item, View holder, int numberOfItems, FragmentActivity activity) {
		List<IStorePageData.IStoreFeedItemData> relatedItems = new ArrayList<>();
		int i = 0;
		int count = getActiveFeed().getFeedItemsCount();
		while (i < count) {
			IStorePageData.IStoreFeedItemData relatedItem = (IStorePageData.IStoreFeedItemData)getActiveFeed().getFeedItem(i);
			// The match uses equals on the feed item, so the shown item is left out only when the
			// two objects compare equal.
			if (relatedItem.isItem() && !relatedItem.equals(item)) {
				relatedItems.add(relatedItem);
				if (relatedItems.size() == numberOfItems) {
					break;
				}
			}
			i++;
		};

		// The view is filled only when something was found; the return value tells the caller
		// whether related items were shown.
		if (relatedItems.size() > 0) {
			StoreUtils.populateRelatedItemsView(holder, relatedItems, this, activity);
			return true;
		}
		return false;
	}

	/**
	 * Builds the share texts from localized templates, fills them with the app name, app link and
	 * product name, and packs them into a SocialInfo for the share intent. isCheckout picks the
	 * before-purchase templates; otherwise the after-purchase ones are used.
	 */
	@Override
	public void executeShare(FragmentActivity activity, IStorePageData.IStoreBaseFeedItemData item, boolean isCheckout) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		String appName = appData.getApplicationLabel();
		String appLink = appData.getApplicationLink();

		/* create param map */
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		// These three entries are the values the localization step can put into the templates; the
		// keys are the LMS_PARAM constants at the end of the class.
		params.put(LMS_PARAM_APP_NAME, appName);
		params.put(LMS_PARAM_APP_LINK, appLink);
		params.put(LMS_PARAM_PRODUCT_NAME, item.getName());

		JSONObject socialObj = new JSONObject();

		String facebookMessage, normalEmailSubject, normalEmailText, twitterMessage, twitterMessageFB;
		// Every template is looked up with the active feed's custom translation, so a feed can
		// override the default wording.
		if (isCheckout) {
			facebookMessage = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), params);
			normalEmailSubject = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), params);
			normalEmailText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), params);
			twitterMessage = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), params);
			twitterMessageFB = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), params);
		} else {
			facebookMessage = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), params);
			normalEmailSubject = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), params);
			normalEmailText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), params);
			twitterMessage = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), params);
			twitterMessageFB = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), params);	
		}
		
		try {
			socialObj.put("url", appLink);
			socialObj.put("title", facebookMessage);
			socialObj.put("twitterTitle", twitterMessageFB);
			socialObj.put("fbDesc", twitterMessage);
			socialObj.put("emailSubject", normalEmailSubject);
			socialObj.put("emailBody", normalEmailText);
		} catch (JSONException ignore) {}

		// Any field the JSON step failed to set is missing from socialObj when SocialInfo is built
		// from it.
		SocialInfo socialInfo = SocialInfo.build(socialObj);
		Utils.UI.openShareIntent(socialInfo, null, activity, getActiveFeed().getCustomTranslation(), item.getId());
	}

	/**
	 * The transaction is begun before any pop. For non-PayPal purchases the top back-stack entry
	 * is popped at once, so the success screen takes its place; for PayPal the back stack is left
	 * as it is.
	 */
	@Override
	public void openSuccessFragment(FragmentActivity activity, IStorePageData.IStoreBaseFeedItemData item, boolean isPaypal, IStorePageData.IStoreBaseFeedItemData variant) {
		StoreSuccessBuyFragment fragment = new StoreSuccessBuyFragment(this, item, isPaypal, variant);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (!isPaypal) {
			activity.getSupportFragmentManager().popBackStackImmediate();
		}
		openListFragment(activity, fragment, true, ft, false);
	}

	/**
	 * Called when loading ends; it picks the screen for the loaded feed the same way
	 * getPageFragment does for loaded content.
	 */
	@Override
	public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData feed, boolean changeDirection) {
		Fragment newFragment = getDisplayFragment((IStorePageData.IStoreFeedData)feed);
		if (newFragment == null) {
			return;
		}
		doFragmentTransition(activity, newFragment);
	}


	/* helper methods */
	private Fragment getNextFragment(IStorePageData.IStoreFeedItemData feedItem) {
		// Builds a child feed from a catalog entry and returns a list screen run by a new
		// controller over cloned data, so the current controller's feed is left unchanged.
		IStorePageData.IStoreFeedData catalogFeed = getIPageData().createFeed(feedItem);
		IStorePageData freshData = getIPageData().cloneData(catalogFeed);
		IStoreController controller = new StoreController(freshData);
		return getPageFragment(controller);
	}

	/**
	 * A feed with exactly one entry skips the one-row list: a single catalog opens its child list
	 * directly, and a single item opens the detail screen. A null feed, an empty feed or a feed
	 * with two or more entries gets this controller's list.
	 */
	private Fragment getDisplayFragment(IStorePageData.IStoreFeedData feed) {
		Fragment newFragment;
		if (feed != null && feed.getFeedItemsCount() == 1) {
			IStorePageData.IStoreFeedItemCatalogData item = (IStorePageData.IStoreFeedItemCatalogData)feed.getFeedItem(0);
			if (!item.isItem()) {
				newFragment = getNextFragment(((IStorePageData.IStoreFeedItemData)item));
			} else {
				newFragment = getPageDetailFragment();
			}
		} else {
			newFragment = getPageFragment(this);
		}
		return newFragment;
	}

	/**
	 * Builds a cart entry from the chosen variant, or from the item when no variant is chosen,
	 * then merges it into the cart file for the active collection and reports an add-to-cart
	 * usage.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void saveCartItem(IStorePageData.IStoreBaseFeedItemData item, IStorePageData.IStoreItemVariant selectedVariant, int quantity, String options, Context context) {
		CartItem cartItem = new CartItem();
		cartItem.setId(item.getId());
		cartItem.setCollectionId(item.getCollectionId());
		cartItem.setQuantity(quantity);
		cartItem.setVariants(options);


		// With a variant, name, id, price, shipping, tax and option selection all come from the
		// variant; only the image falls back to the item when the variant has no thumbnail.
		if (selectedVariant != null) {
			cartItem.setVariantMeta(selectedVariant.getMeta().toString());

			cartItem.setName(selectedVariant.getName());
			cartItem.setVariantId(selectedVariant.getId());

			if (!Utils.Strings.isBlankString(selectedVariant.getThumbnailImage())) {
				cartItem.setImageUrl(selectedVariant.getThumbnailImage());
			} else {
				cartItem.setImageUrl(item.getThumbnailImage());
			}
			cartItem.setPrice(selectedVariant.getPriceValue());
			if (selectedVariant.isShippingPriceFixed()) {
				cartItem.setShipping(selectedVariant.getShippingPrice());
			} else {
				// A shipping value that is not fixed is a percentage of the price: shipping 10
				// with price 20 gives 10 * 20 / 100 = 2. Tax below follows the same rule.
				cartItem.setShipping(selectedVariant.getShippingPrice() * selectedVariant.getPriceValue() / 100);
			}

			if (selectedVariant.isTaxPriceFixed()) {
				cartItem.setTax(selectedVariant.getTaxPrice());
			} else {
				cartItem.setTax(selectedVariant.getTaxPrice() * selectedVariant.getPriceValue() / 100);
			}
			cartItem.setOptionSelection(selectedVariant.getOptionSelect());

		} else {
			cartItem.setVariantMeta(item.getMeta().toString());

			cartItem.setVariantId(null);
			cartItem.setName(item.getName());
			cartItem.setImageUrl(item.getThumbnailImage());
			cartItem.setPrice(item.getPriceValue());
			if (item.isShippingPriceFixed()) {
				cartItem.setShipping(item.getShippingPrice());
			} else {
				cartItem.setShipping(item.getShippingPrice() * item.getPriceValue() / 100);
			}

			if (item.isTaxPriceFixed()) {
				cartItem.setTax(item.getTaxPrice());
			} else {
				cartItem.setTax(item.getTaxPrice() * item.getPriceValue() / 100);
			}
		}

		// Only true when no cart file existed yet, so usage can mark the first add to a new cart.
		boolean initialCall = false;
		// The cart file is named by the collection id alone, so each collection keeps its own
		// cart.
		ArrayList<ICartItem> cartList = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(getActiveFeed().getCollectionId(), context);
		if (cartList == null) {
			initialCall = true;
			cartList = new ArrayList<>();
			cartList.add(cartItem);
		} else if (cartList.contains(cartItem)) {
			// An entry equal to the new one gets the new quantity added instead of a second row: 2
			// stored plus 3 added leaves one entry with 5.
			for (ICartItem tempCartItem : cartList) {
				if (tempCartItem.equals(cartItem)) {
					tempCartItem.setQuantity(tempCartItem.getQuantity() + cartItem.getQuantity());
					break;
				}
			}
		} else {
			cartList.add(cartItem);
		}

		// The whole list is written back each time, so the file always holds the merged result.
		Utils.FileManager.saveObjectToFile(getActiveFeed().getCollectionId(), cartList, context);
		// 1 = add-to-cart interaction
		Utils.Usages.sendCartInteractionUsage(1, getCartId(getActiveFeed().getCollectionId()), getActiveFeed().getParentId(), cartItem.getId(), null, initialCall, false, 1);
	}

	/**
	 * Deleting the file makes the next read return null, so the next saveCartItem starts a new
	 * list and reports it as the first add.
	 */
	@Override
	public void emptyCart(String collectionId, Context context) {
		Utils.FileManager.deleteObjectFile(collectionId, context);
	}

	/**
	 * The cart screen gets a new controller over a cart feed built for the active collection, plus
	 * the header's payment provider JSON, currency sign and taxable flag.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void openCartFeed(FragmentActivity activity, JSONObject paymentData, String paymentProvider) {
		List<ICartItem> items = (List<ICartItem>) Utils.FileManager.getObjectFromFile(getActiveFeed().getCollectionId(), activity);
		IStorePageData.IStoreFeedData newFeed = getIPageData().createCartFeed(getActiveFeed(), getActiveFeed().getCollectionId(), activity);
		IStorePageData freshData = getIPageData().cloneData(newFeed);
		IStoreController controller = new StoreController(freshData);
		IStorePageData.IStoreHeader header = getActiveFeed().getHeader();
		openListFragment(activity, new StoreCartListFragment(controller, getActiveFeed().getCollectionId(), activity, getActiveFeed().getCollectionId(), header.getPaymentProviderJson(), header.getCurrencySign(), header.getTaxable()), true, activity.getSupportFragmentManager().beginTransaction(), false);
	}

	/**
	 * Counts units, not entries: stored quantities 2 and 3 give 5. A missing or empty cart file
	 * gives 0, which clears the cart badge.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getCartSize(FragmentActivity activity) {
		List<ICartItem> items = (List<ICartItem>) Utils.FileManager.getObjectFromFile(getActiveFeed().getCollectionId(), activity);
		int sum = 0;
		if (items != null && items.size() > 0) {
			for (ICartItem item : items) {
				sum += item.getQuantity();
			}
		}
		return sum;
	}

	/**
	 * Builds the wishlist file key by putting "wishlist-" before the given value; callers pass the
	 * collection id, so the wishlist file stays apart from the cart file, which is named by the
	 * bare id.
	 */
	String getWishlistId(String prefix) {
		return "wishlist-" + prefix;
	}

	@Override
	public boolean hasStockItems(List<ICartItem> items) {
		boolean hasStockItems = false;
		for (int x = 0; x < items.size(); x++) {
			IStorePageData.IStoreFeedItemData cartItemData = (IStorePageData.IStoreFeedItemData)getActiveFeed().getFeedItem(x);
			if (cartItemData.isInStock()) {
				hasStockItems = true;
				break;
			}
		}
		return hasStockItems;
	}

	/**
	 * Removes the first entry with the given id and rewrites the file; a missing file or an id
	 * that is not found leaves the file untouched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void removeItemFromWishlist(String id, Context context) {
		ArrayList<IWishlistItem> items = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
		if (items == null) {
			return;
		}
		// An explicit iterator is used so the entry can be removed while walking the list without
		// a ConcurrentModificationException.
		for (Iterator<IWishlistItem> iterator = items.iterator(); iterator.hasNext();) {
			IWishlistItem item = iterator.next();
			if (item.getId().equals(id)) {
				iterator.remove();
				Utils.FileManager.saveObjectToFile(getWishlistId(getActiveFeed().getCollectionId()), items, context);
				return;
			}
		}
	}

	/**
	 * True only if the wishlist file exists and holds an entry whose id equals the given id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean isInWishlist(String id, Context context) {
		ArrayList<IWishlistItem> items = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
		if (items == null) {
			return false;
		}
		for (IWishlistItem item : items) {
			if (item.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateWishlistBadge(IPageEnvironment pageEnvironment, FragmentActivity activity) {
		int badgeNum = getWishlistSize(activity);
		// 17 = wishlist unibar item
		if (badgeNum != 0) {
			pageEnvironment.setBadge(17, String.valueOf(badgeNum));
		} else {
			pageEnvironment.clearBadge(17);
		}
	}

	/**
	 * Adds an entry holding the id and metadata. When an equal entry is already stored, nothing is
	 * added and the file is not rewritten.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void saveWishlistItem(String itemId, String metaData, Context context) {
		ArrayList<IWishlistItem> items = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
		if (items == null) {
			items = new ArrayList<>();
		}
		WishlistItem item = new WishlistItem();
		item.setId(itemId);
		item.setMeta(metaData);
		if (!items.contains(item)) {
			items.add(item);
			Utils.FileManager.saveObjectToFile(getWishlistId(getActiveFeed().getCollectionId()), items, context);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<IWishlistItem> getWishlist(Context context, String wishlistUUID) {
		return (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void openWishlistFeed(FragmentActivity activity, JSONObject paymentData, String paymentProvider) {
		IStorePageData.IStoreFeedData newFeed = getIPageData().createCartFeed(getActiveFeed(), getActiveFeed().getCollectionId(), activity);
		newFeed.setIsWishlistRequest();
		IStorePageData freshData = getIPageData().cloneData(newFeed);
		IStoreController controller = new StoreController(freshData);
		openListFragment(activity, new StoreWishlistFragment(controller, getActiveFeed().getCollectionId(), activity, getActiveFeed().getCollectionId(), paymentProvider, paymentData), true, activity.getSupportFragmentManager().beginTransaction(), false);
	}

	/**
	 * Counts stored entries, so a missing file gives 0 and the wishlist badge is cleared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getWishlistSize(FragmentActivity activity) {
		ArrayList<IWishlistItem> items = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), activity);

		return items == null ? 0 : items.size();
	}
	
	/**
	 * Builds text such as "Size: M, Color: Red" by pairing the i-th option name with the i-th
	 * selection. It requires the option map's key order to match the order of getOptionSelect(),
	 * and at least as many option names as selections.
	 */
	@Override
	public String buildVariantText(IStorePageData.IStoreItemVariant selectedVariant, IStorePageData.IStoreFeedItemData storeFeedItem) {
		StringBuilder sb = new StringBuilder();
		String[] keysArray = storeFeedItem.getOptions().keySet().toArray(new String[0]);
		for (int i = 0; i < selectedVariant.getOptionSelect().size(); i++) {
			// The separator is added only once the builder holds text, so the first pair has no
			// leading comma.
			if (!Utils.Strings.isBlankString(sb.toString())) {
				sb.append(", ");
			}
			// The option's own values are looked up with the selection, so the text shows the
			// option value and not the raw selection.
			sb.append(keysArray[i] + ": " + storeFeedItem.getOptions().get(keysArray[i]).get(selectedVariant.getOptionSelect().get(i)));
		}
		return sb.toString();
	}

	/**
	 * Opens the cart success screen on a new controller whose feed is built from the item, after
	 * popping the top back-stack entry so the success screen replaces it.
	 */
	@Override
	public void openCartSuccessFragment(IStorePageData.IStoreFeedItemData item, FragmentActivity activity) {
		IStorePageData.IStoreFeedData catalogFeed = getIPageData().createFeed(item);
		// The new feed's catalog id is set to its own collection id.
		catalogFeed.setCatalogId(catalogFeed.getCollectionId());

		IStorePageData freshData = getIPageData().cloneData(catalogFeed);
		IStoreController controller = new StoreController(freshData);

		CartSuccessBuyFragment fragment = new CartSuccessBuyFragment(controller, item);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		activity.getSupportFragmentManager().popBackStackImmediate();
		openListFragment(activity, fragment, true, ft, true);
	}

	/**
	 * Each call makes a new random UUID and stores it, replacing any cart id saved before for that
	 * collection.
	 */
	@Override
	public String generateCartId(String collectionId) {
		String cartId = UUID.randomUUID().toString();
		PreferencesWrapper.saveString(CART_ID_PREFIX + collectionId, cartId, true);
		return cartId;
	}

	/**
	 * Returns the saved cart id, creating and saving one when none is stored or the stored value
	 * is blank, so repeat calls give the same id until generateCartId runs again.
	 */
	@Override
	public String getCartId(String collectionId) {
		String cartId = PreferencesWrapper.getStringValue(CART_ID_PREFIX + collectionId);
		// A blank stored value is treated as missing.
		if (Utils.Strings.isBlankString(cartId)) {
			cartId = generateCartId(collectionId);
		}
		return cartId;
	}

	/**
	 * Like generateCartId but under WISHLIST_ID_PREFIX, so cart and wishlist ids for one
	 * collection are kept apart.
	 */
	@Override
	public String generateWishlistId(String collectionId) {
		String wishlistId = UUID.randomUUID().toString();
		PreferencesWrapper.saveString(WISHLIST_ID_PREFIX + collectionId, wishlistId, true);
		return wishlistId;
	}

	/**
	 * Returns the saved wishlist id, creating one when none is stored or the stored value is
	 * blank.
	 */
	@Override
	public String getWishlistUuid(String collectionId) {
		String wishlistId = PreferencesWrapper.getStringValue(WISHLIST_ID_PREFIX + collectionId);
		if (Utils.Strings.isBlankString(wishlistId)) {
			wishlistId = generateWishlistId(collectionId);
		}
		return wishlistId;
	}

	@Override
	public void updateCartBadge(IPageEnvironment pageEnvironment, FragmentActivity activity) {
		int itemCount = getCartSize(activity);
		// 14 = shop unibar item
		if (itemCount != 0) {
			pageEnvironment.setBadge(14, String.valueOf(itemCount));
		} else {
			pageEnvironment.clearBadge(14);
		}
	}

	@Override
	public void openDetailsFragment(
			IStorePageData.IStoreFeedItemData feedItem,
			FragmentActivity activity) {
		openListFragment(activity, new StoreDetailsFragment(feedItem, this, false), true,
				activity.getSupportFragmentManager().beginTransaction(), true);
	}

	/**
	 * The cart sorts on isInStock, while the wishlist below sorts on hasStock.
	 */
	@Override
	public void setFeedAsCart(IStorePageData.IStoreFeedData feed) {
		feed.setFeedSort(new CartOutOfStockComparator());
	}

	@Override
	public void setFeedAsWishlist(IStorePageData.IStoreFeedData feed) {
		feed.setFeedSort(new WishlistOutOfStockComparator());
	}

	/**
	 * Orders by isInStock: an in-stock item compares greater than an out-of-stock one, so an
	 * ascending sort lists out-of-stock items first. Two items in the same state compare as 0.
	 */
	private static class CartOutOfStockComparator implements IPageData.IPageFeedData.ComparatorFeed<IStorePageData.IStoreFeedItemData> {

		@Override
		public int compare(
			IStorePageData.IStoreFeedItemData feedItem1,
			IStorePageData.IStoreFeedItemData feedItem2
		) {
			if (feedItem1.isInStock()) {
				if (feedItem2.isInStock()) {
					return 0;
				} else {
					return 1;
				}
			} else {
				if (feedItem2.isInStock()) {
					return -1;
				}
				return 0;
			}
		}

		@Override
		public int getType() {
			return 1;
		}
	}

	/**
	 * Same ordering as the cart comparator but tested with hasStock: items without stock sort
	 * first, and equal states compare as 0.
	 */
	private static class WishlistOutOfStockComparator implements IPageData.IPageFeedData.ComparatorFeed<IStorePageData.IStoreFeedItemData> {

		@Override
		public int compare(
			IStorePageData.IStoreFeedItemData feedItem1,
			IStorePageData.IStoreFeedItemData feedItem2
		) {
			if (feedItem1.hasStock()) {
				if (feedItem2.hasStock()) {
					return 0;
				} else {
					return 1;
				}
			} else {
				if (feedItem2.hasStock()) {
					return -1;
				}
				return 0;
			}
		}

		@Override
		public int getType() {
			return 1;
		}
	}

	/**
	 * Parameter names passed to localization in executeShare, matching the app name, app link and
	 * product name values put in the map there.
	 */
	static final public String LMS_PARAM_APP_LINK = "appLink";
	static final public String LMS_PARAM_APP_NAME = "appName";
	static final public String LMS_PARAM_PRODUCT_NAME = "productName";
	/**
	 * Localization keys for the share texts; executeShare chooses the before-purchase or
	 * after-purchase set from its isCheckout flag.
	 */
	static final public String LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_FACEBOOK = "{$StoreBeforePurchaseShareFacebook}";
	static final public String LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_TWITTER = "{$StoreBeforePurchaseShareTwitter}";
	static final public String LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_FACEBOOK = "{$StoreAfterPurchaseShareFacebook}";
	static final public String LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_TWITTER = "{$StoreAfterPurchaseShareTwitter}";
	
	static final public String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$StoreBeforePurchaseShareEmailTitle}";
	static final public String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$StoreBeforePurchaseShareEmailBody}";
	static final public String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$StoreAfterPurchaseShareEmailTitle}";
	static final public String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$StoreAfterPurchaseShareEmailBody}";
	
}
