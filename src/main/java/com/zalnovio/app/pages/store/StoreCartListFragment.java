/*
 * Shows the shopping cart as a list of store feed items, keeps that list in step with a cart saved
 * to a file named by the page id, and runs checkout. The data handler matches newly loaded feed
 * items against the saved cart entries, copies each entry's variant, quantity and options onto its
 * feed item, rewrites the file with the matched entries and recomputes the totals. Tapping a row
 * opens a dialog to change variant or quantity, and the swipe actions delete a row or move it to
 * the wishlist; each of these saves the file and refreshes the list. The buy button posts the
 * in-stock entries to get a token, opens an in-app browser on the checkout URL, and the result
 * comes back through sendInternalMessage while this fragment is registered as the cart responder.
 * Cart entries and feed items are looked up by the same index throughout.
 */
package com.zalnovio.app.pages.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.e_commerce.ECommerceManager.ECommerceImplementer;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreItemVariant;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.SwipeLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart list fragment that also implements the e-commerce callback, so the checkout flow can report
 * its result back to it.
 */
public class StoreCartListFragment extends BaseListFragment<IStoreFeedData, IStoreFeedItemData>
	implements ECommerceImplementer {

/**
 * Members
 */
	private static final String 						CART_RESPONDER = "cart";
	/**
	 * Saved cart entries, read from the file named by mPageId in onCreate, in onResume and in the
	 * data handler; the data handler treats a null list the same as an empty one.
	 */
	private ArrayList<ICartItem> 						mCartArray;
	/**
	 * When false, onCreateView hides the subtotal, shipping and tax footer and shows the total
	 * padding instead.
	 */
	private boolean 									mTaxable = true;
	/**
	 * Set when a successful checkout result arrives while the fragment is paused; onResume then
	 * opens the success screen and clears the flag.
	 */
	private boolean 									mNeedToOpenSuccessFragment = false;
	/**
	 * True between onResume and onPause; sendInternalMessage uses it to decide whether the success
	 * screen can open at once or must wait.
	 */
	private boolean 									mResumed = false;
	private String 										mPageId;
	/**
	 * Running sums that populateTotals resets to zero and rebuilds on every call.
	 */
	private double 										mItemsTotalValue = 0;
	private double 										mShippingValue = 0;
	private double 										mTaxValue = 0;
	/**
	 * Cleared at the end of the first onResume, so only later resumes call refreshData.
	 */
	private boolean 									mFirstTimeResume = true;
	private final Context 								mContext;
	private TextView									mItemsTotal;
	private TextView									mItemsShipping;
	private TextView									mItemsTax;
	private TextView									mTotal;
	/**
	 * Starts hidden; the data handler shows it once the cart has entries, and deleteCartItem makes
	 * it invisible when the last entry is removed.
	 */
	private View										mListFooter;
	private IPageEnvironment.Action						mWishlistAction;
	private ImageView									mPaypalImage;
	private LinearLayout								mBuyButton;
	private View										mBuyNowPadding;
	private TextView 									mBuyNowText;
	/**
	 * Progress dialog shown while the checkout token request runs; null whenever no dialog is
	 * showing.
	 */
	private ProgressDialog 								mSubmitReportDlg;		
	private LinearLayout 								mFooter;
	private final String 								mCollectionId;
	/**
	 * Payment provider settings: null hides the buy button, its type field picks the button text
	 * and tags, and the whole object is sent with both checkout requests and read for the
	 * analytics records.
	 */
	private final JSONObject 							mPaymentProviderJson;	
	private final String 								mCurrencySign;				
	
/**
 * Consts
 */ 
	private static final String 						KEY_CATALOG_ID = "catalogId";
	private static final String 						KEY_DEVICE_TYPE = "deviceType";
	private static final String 						KEY_APP_VERSION = "appVersion";
	private static final String 						KEY_GLOBAL_APP_ID = "globalAppId";
	private static final String 						KEY_DATA = "data";
	private static final String 						KEY_TOKEN = "token";
	private static final String 						KEY_META = "meta";
	private static final String 						KEY_QUANTITY = "quantity";
	private static final String 						KEY_ID = "id";
	private static final String 						KEY_ITEMS = "items";
	private static final String 						STORE_CHECKOUT_CART = "STORE_CHECKOUT_CART";
	private static final String 						STORE_CHECKOUT_CART_TOKEN_POST = "STORE_CHECKOUT_CART_TOKEN_POST";
	private static final String 						PROVIDER_KEY = "provider";
	private static final String 						PROVIDER_ID_KEY = "providerId";
	private static final String 						TYPE_KEY = "type";
	private static final int 							PAYPAL_PROVIDER_TYPE = 0;
	private static final String 						PURCHASE_PARAMS_KEY = "purchaseParams";
	private static final String 						SUCCESS_URL_KEY = "successUrl";
	private static final String 						FAIL_URL_KEY = "failureUrl";
	private static final String 						SUCCESS_KEY = "success";
	private static final String 						FAIL_KEY = "fail";
	/**
	 * Tag strings set on the buy button and its text by populateBuyNowButton; one pair is used for
	 * provider type 0 and the other pair for every other type.
	 */
	private static String 								TAG_BUY_NOW_PAYPAL_TEXT = "clr_donation_btn_hdlTxt";
	private static String 								TAG_BUY_NOW_PAYPAL = "clr_donation_btn_bg round_edges_4_4_4_4";
	private static String 								TAG_BUY_NOW = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
	private static String 								TAG_BUY_NOW_TEXT = "clr_contTypeA_actBtn_hdlTxt";
	
	/**
	 * Localization keys, resolved against getFeedOverrideTranslation wherever text is shown.
	 */
	private static final String 						LMS_KEY_STORE_CART_IS_EMPTY = "{$StoreCartIsEmpty}";
	private static final String 						LMS_KEY_STORE_CART_SHIPPING = "{$StoreCartShipping}";
	private static final String 						LMS_KEY_STORE_CART_TAX = "{$StoreCartTax}";
	private static final String 						LMS_KEY_STORE_CART_SUBTOTAL = "{$StoreCartSubtotal}";	
	private static final String 						LMS_KEY_STORE_CART_TOTAL = "{$StoreCartTotal}";	
	private static final String 						LMS_KEY_PLEASE_WAIT = "{$StoreCartCheckoutPleaseWait}";
	private static final String 						LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";
	private static final String 						LMS_KEY_STORE_QUANTITY = "{$StoreQuantity}";
	private static final String 						LMS_STORE_BUY_NOW_WITH_KEY = "{$StoreBuyNowWith}";
	private static final String 						LMS_STORE_BUY_NOW_KEY = "{$CollectionsBuyNow}";
	private static final String 						LMS_KEY_STORE_CHECKOUT_FAIL = "{$StoreCheckoutFail}";

/**
 * Public methods
 */	
	
	public StoreCartListFragment(IStoreController controller, String pageId, FragmentActivity context, String collectionId, JSONObject paymentProviderObject, String currencySign, boolean taxable){
		// Stores the page id that names the cart file and the checkout settings passed in by the
		// caller; the view fields stay null until onCreateView.
		super(controller);
		mPageId = pageId;
		mContext = context;
		mCollectionId = collectionId;
		mPaymentProviderJson = paymentProviderObject;
		mCurrencySign = currencySign;
		mTaxable = taxable;
	}
	
	@Override
	protected int getStubId() {
		// Right-to-left locales get a mirrored stub layout.
		return mIsRTL ? R.layout.cart_feed_display_list_rtl : R.layout.cart_feed_display_list;
	}
	
	@Override
	public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int numberOfItems) {
		// Ignores numberOfItems and always asks the base class for navigation built for 5 items.
		return super.getFeedNavigation(5);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the saved cart before the views or the data handler need it; the cast expects the
		// file to hold an ArrayList of ICartItem.
		mCartArray = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(mPageId, mContext);
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		// Adds a toolbar action that opens the wishlist feed with the same provider and currency
		// sign, then refreshes the wishlist badge.
		mWishlistAction = new IPageEnvironment.Action.Builder()
				.setActionResponder(new IPageEnvironment.Action.ActionResponder() {

					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						getController().openWishlistFeed(getActivity(), mPaymentProviderJson, mCurrencySign);	
					}
				})
				.setActionTitle("wishlist" , getFeedOverrideTranslation())
				.setActionId(17)
				.setActionIcon(R.drawable.wishlist_navigation_bar)
				.setActionPriority(1)
				.build();
		pageEnvironment.addAction(mWishlistAction);
		//update wishlist badge
		getController().updateWishlistBadge(pageEnvironment, getActivity());
	}
	
	/**
	 * mController is declared in the base class; this fragment needs the store-specific methods,
	 * so it casts.
	 */
	private IStoreController getController() {
		return (IStoreController) mController;
	}

	@Override 
	public void onItemClicked(int parentId, final AdapterView<?> parent, View clickedView, final int position, long id) {
		final IStoreFeedItemData realObject = mController.getActiveFeed().getFeedItem(position);
		// The dialog gets an option selection only when the item has one and the selected variant,
		// or the item itself when no variant is selected, has inventory status 0 and a nonzero
		// stock; otherwise it gets null.
		int[] optionSelection = null;
		IStoreItemVariant selectedVariant = realObject.getSelectedVariantObject();
		if(selectedVariant == null){
			if(realObject.getOptionSelection() != null && 							
					realObject.getInventoryStatus() == 0 && 
					realObject.getInventoryStock() != 0){
				optionSelection = getOptionSelect(realObject.getOptionSelection());
			}
		}
		else {
			if(realObject.getOptionSelection() != null && 							
				selectedVariant.getInventoryStatus() == 0 && 
				selectedVariant.getInventoryStock() != 0){
			optionSelection = getOptionSelect(realObject.getOptionSelection());
			}
		}
		
		// The dialog opens in cart-item mode with the current quantity; its positive button
		// updates the entry at this position and its negative button deletes it.
		VerificationDialog verificationDialog = new VerificationDialog(getActivity(), R.style.verificationDialogStyle, realObject,
				optionSelection, getFeedOverrideTranslation() , realObject.getSelectedQuantity(), mPaymentProviderJson, VerificationDialog.VerificationDialogType.CartItem,
				mCurrencySign, new VerificationDialog.VerificationButtonsListener() {
	
					@Override
					public void OnPositiveButtonClicked(IStoreItemVariant variant, int quantity) {	
						// Becomes true when another cart entry already holds the chosen variant;
						// that entry takes on this entry's quantity and this entry is removed.
						boolean merged = false; 
						// The new quantity is written before any merge, so the merged sum uses it:
						// an entry changed to 2 that merges into an entry holding 3 leaves one
						// entry with 5.
						ICartItem cartItem = mCartArray.get(position);
						cartItem.setQuantity(quantity);
						// The usage report names the item by default; with a variant, the
						// collection id becomes the cart entry id and the item id becomes the
						// variant id.
						String collectionId = realObject.getId();
						String itemId = realObject.getId();
						if (variant != null) {
							collectionId = cartItem.getId();
							itemId = variant.getId();
							// The duplicate search runs only when the chosen variant differs from
							// the one the feed item already had selected.
							if(!realObject.getSelectedVariant().equals(variant.getId())){
								//make sure we don't have the same variant twice in cart
								for (ICartItem item : mCartArray){
									String variantId = item.getVariantId();
									if(Utils.Strings.isBlankString(variantId) || !variantId.equals(variant.getId())){
										continue;
									}
									item.setQuantity(item.getQuantity() + cartItem.getQuantity());
									// The break right after this removal ends the for-each loop,
									// so the list is not iterated again after it changes.
									mCartArray.remove(cartItem);
									merged = true;
									break;
								}
							}
							// Without a merge the entry takes on the variant's id, description
							// text, meta, name, options, image and prices.
							if(!merged){
								String text = getController().buildVariantText(variant, realObject);
								cartItem.setVariantId(variant.getId());
								cartItem.setVariants(text);
								cartItem.setVariantMeta(variant.getMeta().toString());
								cartItem.setName(variant.getName());
								cartItem.setOptionSelection(variant.getOptionSelect());
								
								//use original item image when the variant has none
								if(!Utils.Strings.isBlankString(variant.getThumbnailImage())){
									cartItem.setImageUrl(variant.getThumbnailImage());
								}
								else{
									cartItem.setImageUrl(realObject.getThumbnailImage());
								}
								cartItem.setPrice(variant.getPriceValue());
								// A non-fixed shipping price is a percentage of the variant price:
								// shipping 10 on a price of 50 stores 10 * 50 / 100 = 5.
								if (variant.isShippingPriceFixed()){
									cartItem.setShipping(variant.getShippingPrice());
								}
								else {
									cartItem.setShipping((variant.getShippingPrice() * variant.getPriceValue()) / 100);
								}
								// Tax follows the same rule as shipping: fixed values are stored
								// as they are, other values are taken as a percentage of the
								// price.
								if (variant.isTaxPriceFixed()){
									cartItem.setTax(variant.getTaxPrice());
								}
								else {
									cartItem.setTax((variant.getTaxPrice() * variant.getPriceValue()) / 100);
								}
							}
							// The buy button is enabled only while some cart entry is in stock;
							// this check runs only on the variant path.
							if(!getController().hasStockItems(mCartArray)){
								mBuyButton.setEnabled(false);
							}
							else {
								mBuyButton.setEnabled(true);
							}
						}
						//save objects
						Utils.FileManager.saveObjectToFile(mPageId, mCartArray, getActivity());
						refreshData(false);
						//usage report
						Utils.Usages.sendCartInteractionUsage(3, getController().getCartId(mPageId),
								mPageId, itemId, collectionId, false, false, 1);
					}
					
					@Override
					public void OnNegativeButtonClicked(IStoreItemVariant variant, int quantity) {
						// The dialog's negative button removes the whole entry rather than
						// lowering its quantity.
						deleteCartItem(position);
					}

				});
		verificationDialog.show();
	}
	
	/**
	 * Removes the entry at a list position, deletes the cart file when nothing is left (and hides
	 * the footer) or rewrites it otherwise, refreshes the list and the wishlist badge, and sends a
	 * usage report that says whether the cart is now empty.
	 */
	private void deleteCartItem(int position){
		//remove from cart objects and save
		ICartItem cartItem = mCartArray.get(position);
		// The id is read before removal so the usage report can still name the deleted entry.
		String cartItemId = cartItem.getId();
		mCartArray.remove(position);
		if (mCartArray.size() == 0){
			Utils.FileManager.deleteObjectFile(mPageId, mContext);
			mListFooter.setVisibility(View.INVISIBLE);
			refreshData(false);	
		}
		else {
			Utils.FileManager.saveObjectToFile(mPageId, mCartArray, getActivity());
			refreshData(false);				
		}
		getController().updateWishlistBadge(Injector.getInstance().inject(IPageEnvironment.class),
				getActivity());	
		Utils.Usages.sendCartInteractionUsage(2, getController().getCartId(mPageId),
				mPageId, cartItemId, null, false, mCartArray.isEmpty(), 2);
	}
	
	/**
	 * Copies the list into an int array of the same length and order; an empty list gives an empty
	 * array.
	 */
	private int[] getOptionSelect(List<Integer> optionSelectionList) {
		int[] optionSelection = new int[optionSelectionList.size()];
		for (int i = 0; i < optionSelectionList.size(); i++){
			optionSelection[i] = optionSelectionList.get(i);
		}
		return optionSelection;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class inflates the layout; the cart footer, totals and buy button views are
		// then taken from it.
		View itemView = super.onCreateView(inflater, container, savedInstanceState);
		mListFooter = itemView.findViewById(R.id.list_footer);
		// Stays hidden until the data handler finds saved cart entries.
		mListFooter.setVisibility(View.GONE);
		mItemsTotal = (TextView) itemView.findViewById(R.id.cart_items_total);
		mItemsShipping = (TextView) itemView.findViewById(R.id.cart_items_shipping);
		mFooter = (LinearLayout) itemView.findViewById(R.id.cart_list_footer_layout);
		mItemsTax = (TextView) itemView.findViewById(R.id.cart_items_tax);
		mTotal = (TextView) itemView.findViewById(R.id.cart_total);
		TextView totalTitle = (TextView) itemView.findViewById(R.id.cart_total_title);
		TextView itemsTotalTitle = (TextView) itemView.findViewById(R.id.item_total_title);
		TextView itemsTaxTitle = (TextView) itemView.findViewById(R.id.item_tax_title);
		TextView itemsShippingTitle = (TextView) itemView.findViewById(R.id.item_shipping_title);
		View totalPadding = itemView.findViewById(R.id.total_padding);
		// Untaxed stores show only the grand total, with padding in place of the breakdown footer.
		if(!mTaxable){
			mFooter.setVisibility(View.GONE);
			totalPadding.setVisibility(View.VISIBLE);
		}
		//strings
	 	Utils.Strings.setTranslatedString(totalTitle, LMS_KEY_STORE_CART_TOTAL,
	 			getFeedOverrideTranslation());
	 	Utils.Strings.setTranslatedString(itemsTotalTitle , LMS_KEY_STORE_CART_SUBTOTAL,
	 			getFeedOverrideTranslation());
	 	Utils.Strings.setTranslatedString(itemsTaxTitle , LMS_KEY_STORE_CART_TAX,
	 			getFeedOverrideTranslation());
	 	Utils.Strings.setTranslatedString(itemsShippingTitle, LMS_KEY_STORE_CART_SHIPPING, 
	 			getFeedOverrideTranslation());
	 	mPaypalImage = (ImageView) itemView.findViewById(R.id.store_item_details_paypal_icon);
	 	mBuyNowText = (TextView) itemView.findViewById(R.id.store_item_details_buynow_text);
	 	mBuyButton = (LinearLayout) itemView.findViewById(R.id.buy_button_layout);
	 	mBuyNowPadding = itemView.findViewById(R.id.buy_now_padding);
	 	// Checkout is two calls: this POST returns a token, which startBuyProcess turns into a
	 	// browser URL. getParams gives the request parameters and postParams the JSON body, always
	 	// fetched from the network.
	 	mBuyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The progress dialog opens before the request and is dismissed at the start
					// of both callbacks.
					startProgressDialog();
					Map<String, String> headers = new ArrayMap<String, String>();
					headers.put("Content-Type", "application/json");
					Injector.getInstance().inject(IServices.class).executeService(STORE_CHECKOUT_CART_TOKEN_POST, getParams(), 
							new CallBack<JSONObject>() {
						
							@Override
							public void success(JSONObject data) {
								dismissProgressDialog();
								// A missing data object or a blank token is handled like a failed
								// request, with a translated failure toast and a log entry.
								JSONObject responseData = data.optJSONObject(KEY_DATA);
								String token = "";
								if (responseData != null){
									token = ParseUtils.getStringValueNotNull(responseData, KEY_TOKEN, null);
								}
								if (!Utils.Strings.isBlankString(token)){
									startBuyProcess(token);
								}
								else{
									String failureString = Utils.Strings.getTranslatedText(LMS_KEY_STORE_CHECKOUT_FAIL,
											getFeedOverrideTranslation(), null);
									Toast.makeText(mContext, failureString, Toast.LENGTH_LONG).show();
									Utils.Log.e(this.getClass().getSimpleName(), "onCreateView - onClick - success - token is empty");
								}
							}
							
							@Override
							public void fail(String message) {
								dismissProgressDialog();
								String failureString = Utils.Strings.getTranslatedText(LMS_KEY_STORE_CHECKOUT_FAIL,
										getFeedOverrideTranslation(), null);
								Toast.makeText(mContext, failureString, Toast.LENGTH_LONG).show();
								Utils.Log.e(this.getClass().getSimpleName(), "onCreateView - onClick - fail - " + message);
							}
						}, postParams(), IServices.ExecType.FORCE_NETWORK, null, headers);
				} catch (Exception e) {
				}
				
			}
		});
		// Marks the active feed as the cart feed before the totals are computed from it.
		getController().setFeedAsCart(mController.getActiveFeed());
	 	// Totals here cover whatever feed items are already loaded; the data handler recomputes
	 	// them after matching the cart.
	 	populateTotals();
	 	populateBuyNowButton();
		// The footer consumes every touch, so touches on it are not handled by anything else.
		mFooter.setOnClickListener(null);
		mFooter.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		// Colors are applied to the root and again to the footer.
		LayoutApplier.getInstance().applyColors(itemView);
		LayoutApplier.getInstance().applyColors(mFooter);
		return itemView;
	}
	
	@Override
	protected int getLayoutRes() {
		// Right-to-left locales get a mirrored list layout.
		return mIsRTL ? R.layout.cart_list_view_rtl : R.layout.cart_list_view;
	}

	/**
	 * Child views of one cart row, cached on the row view so bindRow need not look them up again.
	 */
	private static class CartViewHolder {
		EllipsizingTextView itemName;
		TextView itemPrice;
		TextView quantity;
		TextView cartVariants;
		ImageView itemImage;
		ImageView itemDefaultImage;
		LinearLayout outOfStockLayout;
		TextView outOfStockText;
		
	}
	
	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		// Empty-cart view whose keep-shopping button pops the back stack, returning to the
		// previous screen.
		View result = inflater.inflate(R.layout.store_no_items, parent, false);
		ImageView noItemImage = ((ImageView)result.findViewById(R.id.no_items_image));
		TextView noItemTitle = ((TextView)result.findViewById(R.id.no_items_title));
		TextView noItemDescription = ((TextView)result.findViewById(R.id.no_items_description));
		FrameLayout keepShoppingLayout = (FrameLayout)result.findViewById(R.id.keep_shopping_layout);
		keepShoppingLayout.setVisibility(View.VISIBLE);
		keepShoppingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();	
			}
		});
		StoreUtils.setTranslatedString(noItemTitle, LMS_KEY_STORE_CART_IS_EMPTY, getFeedOverrideTranslation());
		noItemDescription.setVisibility(View.GONE);
		int noItemImageRes = R.drawable.cart_empty;
		ImageLoader.getInstance().loadImage(noItemImage, noItemImageRes);
		
		LayoutApplier.getInstance().applyColors(result);
		return result;
	}
	
	/**
	 * Without a provider the button is hidden and padding takes its place; provider type 0 gets
	 * the buy-now-with text and the provider icon, and every other type gets the plain buy-now
	 * text with the icon hidden.
	 */
	private void populateBuyNowButton() {
		if (mPaymentProviderJson == null){
			mBuyButton.setVisibility(View.GONE);
			mBuyNowPadding.setVisibility(View.VISIBLE);
		}
		else {
			// optInt returns 0 when the type key is missing, so a provider without a type is
			// treated as type 0.
			if (mPaymentProviderJson.optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE){
				//PayPal provider
				StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_WITH_KEY,getFeedOverrideTranslation());
				mBuyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
				mPaypalImage.setVisibility(View.VISIBLE);
				mBuyButton.setTag(TAG_BUY_NOW_PAYPAL);
			}
			else {
				StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_KEY,getFeedOverrideTranslation());
				mBuyNowText.setTag(TAG_BUY_NOW_TEXT);
				mPaypalImage.setVisibility(View.GONE);
				mBuyButton.setTag(TAG_BUY_NOW);
			}
		}
	}
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> viewTypeMap = new SparseArray<Pair<Integer, Integer>>();
		// A single row type, 0, with its left-to-right and right-to-left layouts; getRowType
		// always returns it.
		viewTypeMap.put(0, new Pair<Integer, Integer>(R.layout.store_cart_item, R.layout.store_cart_item_rtl));
		return viewTypeMap;
	}
	
	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Runs once for each newly inflated row and stores the holder under VIEW_HOLDER_TAG for
		// bindRow to read.
		CartViewHolder holder = new CartViewHolder();
		holder.itemName = (EllipsizingTextView) rowView.findViewById(R.id.catalog_name);
		holder.itemImage = (ImageView) rowView.findViewById(R.id.catalog_item_image);
		holder.itemDefaultImage = (ImageView) rowView.findViewById(R.id.catalog_item_default_image);
		holder.itemPrice = (TextView) rowView.findViewById(R.id.catalog_item_price);
		holder.quantity = (TextView) rowView.findViewById(R.id.catalog_item_qty);
		holder.cartVariants = (TextView) rowView.findViewById(R.id.catalog_item_variants);
		holder.outOfStockLayout = (LinearLayout) rowView.findViewById(R.id.cart_item_out_of_stock_layout);
		holder.outOfStockText = (TextView) rowView.findViewById(R.id.cart_item_out_of_stock_text);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int rowType, IStoreFeedItemData item, final int position, ViewGroup adapterLayout) {
		CartViewHolder holder = (CartViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		// The row reads the feed item at position from the active feed rather than using the item
		// argument.
		final IStoreFeedItemData realObject = mController.getActiveFeed().getFeedItem(position);
		final ViewGroup itemRootLayout = (ViewGroup) rowView.findViewById(R.id.cart_item_root_layout);
		SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.cart_item_swipe_layout);
		// Right-to-left rows drag from the right edge and others from the left, so the hidden
		// buttons appear on the matching side.
		swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
		if (mIsRTL){
			swipeLayout.setLeftSwipeEnabled(true);
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper));
		}
		else {
			swipeLayout.setRightSwipeEnabled(true);
			swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
		}
		swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
		
			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
			}
		
			@Override
			public void onStartOpen(SwipeLayout layout) {
			}
		
			@Override
			public void onStartClose(SwipeLayout layout) {
			}
		
			// While the row is swiped open its root consumes every touch, so the row content
			// cannot be tapped; onClose removes that listener.
			@Override
			public void onOpen(SwipeLayout layout) {
				itemRootLayout.setOnTouchListener(new View.OnTouchListener() {
				
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return true;
					}
				});
			}
		
			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
			}
		
			@Override
			public void onClose(SwipeLayout layout) {
				itemRootLayout.setOnTouchListener(null);	
			}
		});
		
		ViewGroup deleteLayout = (ViewGroup) rowView.findViewById(R.id.delete_layout);
		// Deleting uses the position captured at bind time to choose both the cart entry and the
		// list row.
		deleteLayout.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				deleteCartItem(position);
				
			}
		});
		
		final IStoreItemVariant selectedVariant = realObject.getSelectedVariantObject();
		
		ViewGroup saveFavoriteButton = (ViewGroup) rowView.findViewById(R.id.add_to_wishlist_layout);
		// Saves the item's id and meta to the wishlist and then removes it from the cart;
		// firstAdding is read before saving, so it reflects the wishlist before this add.
		saveFavoriteButton.setOnClickListener(new View.OnClickListener(){
			
		@Override
		public void onClick(View v) {
			 //first time adding to wishlist
			boolean firstAdding = getController().getWishlistSize(getActivity()) == 0;
			IStoreFeedData activeFeed = mController.getActiveFeed();
			IStoreFeedItemData currentItem = activeFeed.getFeedItem(position);		
			getController().saveWishlistItem(currentItem.getId(), currentItem.getMeta().toString(), getActivity()); 
			deleteCartItem(position);
			Utils.Usages.sendListInteractionUsage(1, currentItem.getId(),
					getController().getWishlistUuid(mController.getActiveFeed().getCollectionId()), 0, 2,
					0, getController().getCartId(mPageId), firstAdding, false);
		}});

			if(realObject == null){
				return;
			}
			
			String itemImage = null;
			String itemName = null;
			Double price = null;
			String variantText = null;
			int inventoryStatus = 0;
			int inventoryStock = 0;
			// Variant values take priority, but a blank variant name or image and a variant price
			// of 0 fall back to the item's own value: a variant priced 0 on an item priced 20
			// shows 20.
			if(selectedVariant != null){
				if (Utils.Strings.isBlankString(selectedVariant.getName())){
					itemName = realObject.getName();
				}
				else{
					itemName = selectedVariant.getName();
				}
				if (selectedVariant.getPriceValue() != 0){
					price = selectedVariant.getPriceValue();
				}
				else{
					price = realObject.getPriceValue();
				}
				if (Utils.Strings.isBlankString(selectedVariant.getThumbnailImage())){
					itemImage = realObject.getThumbnailImage();
				}
				else{
					itemImage = selectedVariant.getThumbnailImage();
				}
				variantText = getController().buildVariantText(selectedVariant, realObject);
				inventoryStatus = selectedVariant.getInventoryStatus();
				inventoryStock = selectedVariant.getInventoryStock();
			}
			else {
				itemName = realObject.getName();
				price = realObject.getPriceValue();
				itemImage = realObject.getThumbnailImage();
				inventoryStatus = realObject.getInventoryStatus();
				inventoryStock = realObject.getInventoryStock();
			}
			holder.itemName.setText(itemName);
			// The price is passed to formatNumber as a float and prefixed with the currency sign.
			holder.itemPrice.setText(mCurrencySign + 
					Injector.getInstance().inject(ILocalization.class).formatNumber(price.floatValue()));
			// A blank image URL shows the default placeholder image instead of loading one.
			if (Utils.Strings.isBlankString(itemImage)){
				holder.itemDefaultImage.setVisibility(View.VISIBLE);
				holder.itemImage.setVisibility(View.GONE);
			}
			else{
				holder.itemDefaultImage.setVisibility(View.GONE);
				holder.itemImage.setVisibility(View.VISIBLE);
				//load main image
				ImageLoader.getInstance().loadImage((ImageView)rowView.findViewById(R.id.catalog_item_image), itemImage, 
						new ImageLoaderCallbackWrapper() {

							@Override
							public void success(String url, ImageView targetView, Bitmap bitmap, int sampleSize) {
								targetView.setImageBitmap(bitmap);
								
							}
						});
			}
		
		holder.itemName.setText(itemName);
		// The quantity label is the translated text followed by a space and the selected quantity.
		holder.quantity.setText(Utils.Strings.getTranslatedText(LMS_KEY_STORE_QUANTITY, getFeedOverrideTranslation() , null) + " " + 
				String.valueOf(realObject.getSelectedQuantity()));
		// The variant line is hidden for items with no selected variant, whose variantText stays
		// null.
		if(Utils.Strings.isBlankString(variantText)){
			holder.cartVariants.setVisibility(View.GONE);
		}
		else {
			holder.cartVariants.setVisibility(View.VISIBLE);
			holder.cartVariants.setText(variantText);
		}
		// A row is out of stock when its inventory status is nonzero, or when its stock is zero or
		// more and less than the chosen quantity; a negative stock skips the count check. Stock 2
		// with quantity 3 is out of stock, stock -1 with quantity 3 is not.
		if(inventoryStatus != 0 ||
				(inventoryStock >= 0 && inventoryStock < realObject.getSelectedQuantity())){
			// Out-of-stock rows dim the image and swap the price for the out-of-stock label; the
			// else branch restores both, because a row view can be bound again for another item.
			holder.itemImage.setAlpha(0.5f);
			holder.outOfStockLayout.setVisibility(View.VISIBLE);
			Utils.Strings.setTranslatedString(holder.outOfStockText, LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK
					,getFeedOverrideTranslation());
			holder.itemPrice.setVisibility(View.GONE);
		}
		else {
			holder.itemImage.setAlpha(1.0f);
			holder.outOfStockLayout.setVisibility(View.GONE);
			holder.itemPrice.setVisibility(View.VISIBLE);
		}
		
		LayoutApplier.getInstance().applyColors(rowView);	
}
	
	@Override
	public int getRowType(IStoreFeedItemData realObject, int position) {
		// Every row uses the single type registered in getRowViewTypesMap.
		return 0;
	}
	
	/**
	 * Sums over every item in the active feed, skipping items not in stock and using the selected
	 * variant's prices when there is one. Percentage shipping and tax are taken from the price:
	 * price 40 with non-fixed tax 5 and quantity 2 gives subtotal 80 and tax 40 * 5 / 100 * 2 = 4.
	 */
	private void populateTotals() {
		mItemsTotalValue = 0;
		mShippingValue = 0;
		mTaxValue = 0;
		for (int i = 0; i < mController.getActiveFeed().getFeedItemsCount(); i ++){
			IStoreFeedItemData item = mController.getActiveFeed().getFeedItem(i);
			IStoreBaseFeedItemData itemObject = item.getSelectedVariantObject();
			if (itemObject == null){
				itemObject = item;
			}
			if(item.isInStock()){
				double perItemShipping = itemObject.isShippingPriceFixed()? itemObject.getShippingPrice() : 
					((itemObject.getShippingPrice() * itemObject.getPriceValue()) / 100);
				double perItemTax = itemObject.isTaxPriceFixed()? itemObject.getTaxPrice() : 
					((itemObject.getTaxPrice() * itemObject.getPriceValue()) / 100);
				mItemsTotalValue += (itemObject.getPriceValue() * item.getSelectedQuantity());
				mShippingValue += (perItemShipping * item.getSelectedQuantity());
				mTaxValue += (perItemTax * item.getSelectedQuantity());
			}
		}
		// Each text is set only if its view exists, so this can run before onCreateView; the sums
		// are cast to float and shown with two decimals.
		if (mItemsTotal != null){
			mItemsTotal.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber(
					(float)mItemsTotalValue,"###,###,###,###,##0.00"));
		}
		if (mItemsShipping != null){
			mItemsShipping.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber(
					(float)mShippingValue,"###,###,###,###,##0.00"));
		}
		if(mItemsTax != null){
			mItemsTax.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber(
					(float)mTaxValue,"###,###,###,###,##0.00"));
		}
		// The grand total is subtotal plus shipping plus tax.
		if (mTotal != null){
			mTotal.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber(
					(float)(mItemsTotalValue + mShippingValue + mTaxValue),"###,###,###,###,##0.00"));
		}
	}
	
	/**
	 * Builds the body of the token request: the in-stock cart entries as id, optional meta and
	 * quantity, plus the provider object and the catalog id, sent as a UTF-8 string entity under
	 * the %entity key.
	 */
	private Map<String, Object> postParams() {
		Map<String, Object> params = new ArrayMap<String, Object>();
		JSONObject postObject = new JSONObject();
		JSONArray itemsArray = new JSONArray();
		try {
			for (int i = 0; i < mCartArray.size(); i++) {
				ICartItem item = mCartArray.get(i);
				// Stock is read from the feed item at the same index as the cart entry, so this
				// depends on both lists being in the same order.
				if (mController.getActiveFeed().getFeedItem(i).isInStock()) {
					JSONObject itemObject = new JSONObject();
					itemObject.put(KEY_ID, item.getId());
					if (item.getVariantMeta() != null) {
						itemObject.put(KEY_META, item.getVariantMeta());
					}
					itemObject.put(KEY_QUANTITY, item.getQuantity());
					itemsArray.put(itemObject);
				}
			}
			postObject.put(KEY_ITEMS, itemsArray);
			postObject.put(PROVIDER_KEY, mPaymentProviderJson);
			postObject.put(KEY_CATALOG_ID, mCollectionId);
			// The empty BasicHttpEntity is used only if building the UTF-8 string entity throws.
			HttpEntity postEntity = new BasicHttpEntity();
			try {
				postEntity = new StringEntity(postObject.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			params.put("%entity", postEntity);
		} catch (JSONException e) {
			Utils.Log.e("StoreCartListFragment", "postParams", e);
		}
		return params;
	}
	
	/**
	 * Query parameters for the token request: app id, app version and device type.
	 */
	private JSONObject getParams() {
		JSONObject params = new JSONObject();
		try {
			params.put(KEY_GLOBAL_APP_ID, AppEngine.getInstance().getAppId());
			params.put(KEY_APP_VERSION, AppEngine.getInstance().getAppVersion());
			params.put(KEY_DEVICE_TYPE, DeviceSettings.getDeviceType());
		} catch (JSONException e) {
			Utils.Log.e("StoreCartListFragment", "getParams", e);
		}
		return params;
	}
	
	/**
	 * Registers this fragment as the cart responder before opening the browser so the result can
	 * reach sendInternalMessage, builds the checkout URL from the service map entry with the
	 * token, provider and return URLs, and adds an analytics record with status 0.
	 */
	private void startBuyProcess(String token) {
		try {
			ECommerceManager.getInstance().setImplementer(CART_RESPONDER, this);
			IServiceMap.IServiceMapEntry serviceMapEntry = Injector.getInstance()
					.inject(IServiceMap.class).getServiceEntry(STORE_CHECKOUT_CART);
			JSONObject params = new JSONObject();
			params.put(KEY_TOKEN, token);
			params.put(PROVIDER_KEY, mPaymentProviderJson);
			JSONObject purchaseParams = new JSONObject();
			addResultParams(purchaseParams);
			params.put(PURCHASE_PARAMS_KEY, purchaseParams);
			String url = UrlGenerator.getInstance().generateUrl(
					serviceMapEntry.getUrl(), params);
			Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, getController().getCartId(mPageId));	
			
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
					new AnalyticsBuilderObject.Builder()
                   .category(0)
                   .action(17)
                   .status(0)
                   .paymentType(3)
                   .itemId(getController().getCartId(mPageId))
				   .providerType(mPaymentProviderJson.optInt(TYPE_KEY))
				   .providerId(mPaymentProviderJson.optString(PROVIDER_ID_KEY)).build());	
		} catch (Exception e) {
			Utils.Log.e("StoreCartListFragment", "startBuyProcess", e);
		}
	}
	
	/**
	 * The two return URLs use the cimp scheme and the shouldclose authority, carry the cart
	 * responder name as key_name, and differ only in result being success or fail.
	 */
	private void addResultParams(JSONObject purchaseParamsObject) {
		try {
			Uri.Builder descSuccessBuilder = new Uri.Builder();
			descSuccessBuilder.scheme("cimp").authority("shouldclose")
					.appendQueryParameter("key_name", CART_RESPONDER)
					.appendQueryParameter("result", SUCCESS_KEY);
			Uri.Builder descFailBuilder = new Uri.Builder();
			descFailBuilder.scheme("cimp").authority("shouldclose")
					.appendQueryParameter("key_name", CART_RESPONDER)
					.appendQueryParameter("result", FAIL_KEY);
			purchaseParamsObject.put(SUCCESS_URL_KEY, descSuccessBuilder.build().toString());
			purchaseParamsObject.put(FAIL_URL_KEY, descFailBuilder.build().toString());
		} catch (JSONException e) {
			Utils.Log.e("StoreCartListFragment", "addResultParams", e);
		}
	}

	@Override
	public boolean sendInternalMessage(String request) {
		try {
			if(Uri.parse(request).getQueryParameter("result").equals(SUCCESS_KEY)) {
				if(mResumed) {
					getController().openCartSuccessFragment(mController.getActiveFeed().getFeedItem(0), getActivity());
				} else {
					mNeedToOpenSuccessFragment = true;
				}
				// The analytics record below is built after this call, so it carries the new cart
				// id.
				getController().generateCartId(mPageId);
				getController().emptyCart(mPageId, mContext);
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder()
		                   .category(0)
		                   .action(17)
		                   .status(1)
		                   .paymentType(3)
		                   .itemId(getController().getCartId(mPageId))
						   .providerType(mPaymentProviderJson.optInt(TYPE_KEY))
						   .providerId(mPaymentProviderJson.optString(PROVIDER_ID_KEY)).build());	
			} 
			else {
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder()
		                   .category(0)
		                   .action(17)
		                   .status(2)
		                   .paymentType(3)
		                   .itemId(getController().getCartId(mPageId))
						   .providerType(mPaymentProviderJson.optInt(TYPE_KEY))
						   .providerId(mPaymentProviderJson.optString(PROVIDER_ID_KEY)).build());	
			}
		} catch (Exception e) {
			Utils.Log.e("StoreCartListFragment", "sendInternalMessage", e);
			return false;
		} finally {
			// Runs on every path, including the failure path, so this fragment is no longer
			// registered as the cart responder after handling a message.
			ECommerceManager.getInstance().setImplementer(CART_RESPONDER, null);
		}
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes the e-commerce manager on every resume, before any deferred success handling.
		ECommerceManager.getInstance().refresh();
		if(mNeedToOpenSuccessFragment){
			// Before the deferred success screen opens, the first feed item takes the collection
			// id of the first saved cart entry.
			mController.getActiveFeed().getFeedItem(0).setCollectionId(mCartArray.get(0).getCollectionId());
			getController().openCartSuccessFragment(mController.getActiveFeed().getFeedItem(0), getActivity());
			mNeedToOpenSuccessFragment = false;
		}
		else {
			//avoid double intialization
			if(!mFirstTimeResume){
				this.refreshData(false);
			}
		}
		// Set after the deferred check, so a result arriving from now on opens the success screen
		// at once.
		mResumed = true;
		mFirstTimeResume = false;
		// Reloaded last, after any success handling, so mCartArray matches the file as it is now.
		mCartArray = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(mPageId, mContext);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// From here until the next resume, a checkout success is deferred through
		// mNeedToOpenSuccessFragment.
		mResumed = false;
	}
	
	private void startProgressDialog() {
		// A new dialog is made each time; dismissProgressDialog dismisses it and clears the field.
		mSubmitReportDlg = new ProgressDialog(getActivity());
		String instructionText = Utils.Strings.getTranslatedText(LMS_KEY_PLEASE_WAIT, getFeedOverrideTranslation(), null);
		mSubmitReportDlg.setMessage(instructionText);
		// Users can cancel the dialog; the request callbacks still run and call dismiss.
		mSubmitReportDlg.setCancelable(true);
		mSubmitReportDlg.show();
	}	

	private void dismissProgressDialog() {
		if (mSubmitReportDlg != null) {
			mSubmitReportDlg.dismiss();
			mSubmitReportDlg = null;
		}
	}
	
	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public boolean isRefreshable() {
		return false;
	}
	
	@Override
	public AdapterController.AdapterDataSource.OnDataCompletionHandler<IStoreFeedData> getDataHandler() {
		// Reconciles a newly loaded feed with the saved cart, then updates the list, the totals,
		// the file, the buy button and the footer; nothing happens when the saved cart is null or
		// empty.
		return new AdapterController.AdapterDataSource.OnDataCompletionHandler<IStoreFeedData>() {
			@Override
			public void handleData(BaseAdapter adapter, IStoreFeedData data) {
				mCartArray = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(mPageId, mContext);
				if(mCartArray != null && mCartArray.size() != 0){
					ArrayList<ICartItem> newCartItems = new ArrayList<ICartItem>();
					Iterator<ICartItem> itr = mCartArray.iterator();
					// One iterator is shared by all feed items and never restarted, so each search
					// picks up after the last cart entry it consumed, and only matched entries go
					// into newCartItems.
					for(int i = 0; i < data.getFeedItemsCount(); i ++){
						IStoreFeedItemData dataItem = data.getFeedItem(i);						
						while(itr.hasNext()){
							//update feed data to data from cart
							ICartItem currentCartItem = itr.next();
							if(dataItem.getId().equals(currentCartItem.getId())) {
							// The feed item takes on the cart entry's variant, quantity and
							// options, which bindRow and populateTotals then read.
							dataItem.setSelectedVariant(currentCartItem.getVariantId());
							dataItem.setSelectedQuantity(currentCartItem.getQuantity());
							dataItem.setOptionSelection(currentCartItem.getOptionSelection());
							newCartItems.add(currentCartItem);
							break;
							}
						}
					}
					// The feed is re-sorted and redrawn after the items carry their cart state,
					// and totals are recomputed from it.
					data.refreshFeedSorting();
					adapter.notifyDataSetChanged();
					populateTotals();
					//override cart with new data
					Utils.FileManager.saveObjectToFile(mPageId, newCartItems, getActivity());
					mCartArray = newCartItems;
					// The null check covers data arriving before onCreateView has found the
					// button.
					if (mBuyButton!= null){
						if(!getController().hasStockItems(mCartArray)){
							mBuyButton.setEnabled(false);
						}
						else {
							mBuyButton.setEnabled(true);
						}
					}
					// The footer is shown only when its view exists and the matched cart is not
					// empty.
					if (!(mCartArray == null || mListFooter == null) && mCartArray.size() != 0){
						mListFooter.setVisibility(View.VISIBLE);
					}
					if(!getController().hasStockItems(mCartArray)){
						mBuyButton.setEnabled(false);
					}
				}	
			}
		};
	}
}
