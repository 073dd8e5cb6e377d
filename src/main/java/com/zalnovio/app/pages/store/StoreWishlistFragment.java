/*
 * Shows a store catalog's wishlist as a list of products with name, price or sold-out mark,
 * thumbnail and delete button. Deleting removes the id from the wishlist, updates the badge and
 * reloads the list. Tapping a row opens a VerificationDialog: the positive button buys at once
 * through the buy-now checkout in the internal browser, the negative one saves the product to the
 * cart and drops it from the wishlist. The checkout's result comes back through ECommerceManager
 * to sendInternalMessage, which on success removes the bought entry and opens the success screen
 * now if resumed or at the next onResume.
 */
package com.zalnovio.app.pages.store;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreItemVariant;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

/**
 * The wishlist of a store catalog: the products kept in its wishlist file, as the catalog service
 * describes them now. A row opens the product's dialog, to buy it at once or move it to the cart;
 * its delete button takes it off the list.
 */
public class StoreWishlistFragment extends BaseListFragment<IStoreFeedData, IStoreFeedItemData>
		implements ECommerceManager.ECommerceImplementer {

	/**
	 * One key serves both the ECommerceManager registration and the key_name parameter of the
	 * result URLs, so a result URL names this fragment's registration.
	 */
	private static final String WISHLIST_RESPONDER = "wishlist";
	private static final String STORE_CHECKOUT_BUYNOW = "STORE_CHECKOUT_BUYNOW";
	private static final String LMS_KEY_STORE_WISHLIST_IS_EMPTY = "{$StoreWishlistIsEmpty}";
	private static final String LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";

	private final String mCurrencySign;
	private final JSONObject mPaymentProviderJson;
	/**
	 * The product or variant being bought, and below it the wishlist entry it came from; set in
	 * startBuyProcess and read when the result arrives, when the entry's id is removed.
	 */
	private IStoreBaseFeedItemData mBoughtItem;
	private IStoreFeedItemData mBoughtEntry;
	/**
	 * Toggled by onResume and onPause; a success that arrives while paused sets
	 * mNeedToOpenSuccessFragment instead, and onResume opens the success screen then.
	 */
	private boolean mResumed = false;
	private boolean mNeedToOpenSuccessFragment = false;

	public StoreWishlistFragment(IStoreController controller, String pageId, FragmentActivity context, String collectionId,
			String currencySign, JSONObject paymentProviderJson) {
		super(controller);
		mCurrencySign = currencySign;
		mPaymentProviderJson = paymentProviderJson;
	}

	private IStoreController getController() {
		return (IStoreController) mController;
	}

	@Override
	protected int getStubId() {
		return mIsRTL ? R.layout.cart_feed_display_list_rtl : R.layout.cart_feed_display_list;
	}

	@Override
	public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int numberOfItems) {
		// Whatever count the caller passes, the base class is always asked with 5.
		return super.getFeedNavigation(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after super.onCreateView, so it marks as wishlist the feed that is active once the
		// base view is built.
		getController().setFeedAsWishlist(mController.getActiveFeed());
		return view;
	}

	@Override
	protected void buildActions(IPageEnvironment environment, IStoreFeedData activeFeed) {
		// The wishlist has no page actions; any the environment held are cleared.
		environment.emptyActions();
	}

	@Override
	public boolean isRefreshable() {
		// Not marked refreshable; the list reloads itself through refreshData(false) when a
		// product is removed.
		return false;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> viewTypeMap = new SparseArray<Pair<Integer, Integer>>();
		// A single row type, 0, reusing the cart item layouts as an LTR and RTL pair.
		viewTypeMap.put(0, new Pair<Integer, Integer>(R.layout.store_cart_item, R.layout.store_cart_item_rtl));
		return viewTypeMap;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Cart parts the wishlist does not use are hidden once per new row; bindRow never shows
		// them again.
		rowView.findViewById(R.id.add_to_wishlist_layout).setVisibility(View.GONE);
		rowView.findViewById(R.id.catalog_item_qty).setVisibility(View.GONE);
		rowView.findViewById(R.id.catalog_item_variants).setVisibility(View.GONE);
	}

	@Override
	public void bindRow(View rowView, int rowType, final IStoreFeedItemData item, int position, ViewGroup parent) {
		((TextView) rowView.findViewById(R.id.catalog_name)).setText(item.getName());
		TextView price = (TextView) rowView.findViewById(R.id.catalog_item_price);
		// The item's own currency sign before the localized number, e.g. sign "$" and price 12.5
		// give "$" followed by 12.5 as formatNumber writes it.
		price.setText(item.getCurrencySign() + Injector.getInstance().inject(ILocalization.class).formatNumber((float) item.getPriceValue()));
		ImageView image = (ImageView) rowView.findViewById(R.id.catalog_item_image);
		// A blank thumbnail shows the default image instead; exactly one of the two views is
		// visible.
		boolean noImage = Utils.Strings.isBlankString(item.getThumbnailImage());
		image.setVisibility(noImage ? View.GONE : View.VISIBLE);
		rowView.findViewById(R.id.catalog_item_default_image).setVisibility(noImage ? View.VISIBLE : View.GONE);
		if (!noImage) {
			ImageLoader.getInstance().loadImage(image, item.getThumbnailImage());
		}
		// A product nothing of which can be bought shows sold out instead of its price.
		boolean soldOut = !item.hasStock();
		price.setVisibility(soldOut ? View.GONE : View.VISIBLE);
		rowView.findViewById(R.id.cart_item_out_of_stock_layout).setVisibility(soldOut ? View.VISIBLE : View.GONE);
		Utils.Strings.setTranslatedString((TextView) rowView.findViewById(R.id.cart_item_out_of_stock_text),
				LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK, getFeedOverrideTranslation());
		// Replaced on every bind, so a recycled row deletes the product currently bound to it.
		rowView.findViewById(R.id.delete_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFromWishlist(item);
			}
		});
		LayoutApplier.getInstance().applyColors(rowView);
	}

	/**
	 * Order matters: the file changes first, the badge is then counted from it, and the reload
	 * makes the row disappear.
	 */
	private void removeFromWishlist(IStoreFeedItemData item) {
		getController().removeItemFromWishlist(item.getId(), getActivity());
		getController().updateWishlistBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());
		refreshData(false);
	}

	@Override
	public void onItemClicked(int parentId, AdapterView<?> parent, View clickedView, int position, long id) {
		// The click position indexes the active feed directly.
		final IStoreFeedItemData item = mController.getActiveFeed().getFeedItem(position);
		// A product with a nonempty options list needs a picked variant before it can be bought or
		// moved.
		final boolean hasOptions = item.getOptions() != null && item.getOptions().size() > 0;
		new VerificationDialog(getActivity(), R.style.verificationDialogStyle, item, null, getFeedOverrideTranslation(), 1,
				mPaymentProviderJson, VerificationDialog.VerificationDialogType.WishlistToCart, mCurrencySign,
				new VerificationDialog.VerificationButtonsListener() {
					@Override
					public void OnPositiveButtonClicked(IStoreItemVariant variant, int quantity) {
						// With options and no variant nothing happens; without options the product
						// itself is bought.
						if (variant != null || !hasOptions) {
							startBuyProcess(item, variant != null ? variant : item, quantity);
						}
					}

					@Override
					public void OnNegativeButtonClicked(IStoreItemVariant variant, int quantity) {
						// Moves the product (the picked variant, when it has options) to the cart.
						if (variant == null && hasOptions) {
							return;
						}
						// Options text is empty when no variant was picked, else the variant's
						// "Option: value" text.
						getController().saveCartItem(item, variant, quantity,
								variant == null ? "" : getController().buildVariantText(variant, item), getActivity());
						// Removed after saving, so the product moves to the cart rather than being
						// copied.
						removeFromWishlist(item);
					}
				}).show();
	}

	/**
	 * Buys quantity of the product or variant at once through the buy-now checkout, as the product
	 * page does.
	 */
	private void startBuyProcess(IStoreFeedItemData entry, IStoreBaseFeedItemData item, int quantity) {
		try {
			mBoughtEntry = entry;
			mBoughtItem = item;
			// Registered before the browser opens so the checkout's result can reach
			// sendInternalMessage.
			ECommerceManager.getInstance().setImplementer(WISHLIST_RESPONDER, this);
			IServiceMap.IServiceMapEntry serviceEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(STORE_CHECKOUT_BUYNOW);
			JSONObject purchaseParams = new JSONObject();
			purchaseParams.put("quantity", quantity);
			purchaseParams.put("successUrl", resultUrl("success"));
			purchaseParams.put("failureUrl", resultUrl("fail"));
			JSONObject urlParams = new JSONObject();
			urlParams.put("productId", item.getId());
			urlParams.put("globalAppId", AppEngine.getInstance().getAppId());
			// The variant's own payment provider when it has one, else the product's.
			urlParams.put("provider", item.getPaymentProviderJson() == null ? entry.getPaymentProviderJson() : item.getPaymentProviderJson());
			urlParams.put("purchaseParams", purchaseParams);
			Utils.Navigation.openInternalBrowser(getActivity(), UrlGenerator.getInstance().generateUrl(serviceEntry.getUrl(), urlParams),
					true, null, item.getId());
		} catch (Exception e) {
			Utils.Log.e("StoreWishlistFragment", "startBuyProcess", e);
		}
	}

	private static String resultUrl(String result) {
		return new Uri.Builder().scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", WISHLIST_RESPONDER)
				.appendQueryParameter("result", result).build().toString();
	}

	@Override
	public boolean sendInternalMessage(String message) {
		try {
			// Only result=success acts; a fail or any other result removes nothing, yet true is
			// still returned.
			if ("success".equals(Uri.parse(message).getQueryParameter("result"))) {
				// Removes the wishlist entry's id, not the variant's, since the entry is what the
				// wishlist holds.
				getController().removeItemFromWishlist(mBoughtEntry.getId(), getActivity());
				if (mResumed) {
					getController().openSuccessFragment(getActivity(), mBoughtItem, true, mBoughtEntry);
				} else {
					mNeedToOpenSuccessFragment = true;
				}
			}
			return true;
		} finally {
			// Unregistered after any message, so one registration handles one result; each
			// startBuyProcess registers again.
			ECommerceManager.getInstance().setImplementer(WISHLIST_RESPONDER, null);
		}
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mResumed = true;
		ECommerceManager.getInstance().refresh();
		// Opens a success that arrived while paused, clearing the flag first so it opens only
		// once.
		if (mNeedToOpenSuccessFragment) {
			mNeedToOpenSuccessFragment = false;
			getController().openSuccessFragment(getActivity(), mBoughtItem, true, mBoughtEntry);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		View result = inflater.inflate(R.layout.store_no_items, parent, false);
		StoreUtils.setTranslatedString((TextView) result.findViewById(R.id.no_items_title), LMS_KEY_STORE_WISHLIST_IS_EMPTY,
				getFeedOverrideTranslation());
		result.findViewById(R.id.no_items_description).setVisibility(View.GONE);
		FrameLayout keepShopping = (FrameLayout) result.findViewById(R.id.keep_shopping_layout);
		StoreUtils.setTranslatedString((TextView) result.findViewById(R.id.keep_shopping_text), "{$StoreErrorKeepShopping}",
				getFeedOverrideTranslation());
		keepShopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the empty wishlist by popping the back stack.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		ImageLoader.getInstance().loadImage((ImageView) result.findViewById(R.id.no_items_image), R.drawable.wishlist_navigation_bar);
		LayoutApplier.getInstance().applyColors(result);
		return result;
	}
}
