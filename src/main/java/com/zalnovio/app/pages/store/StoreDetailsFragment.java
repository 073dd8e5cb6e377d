/*
 * Shows one store item's details and connects its buy, cart, share and wishlist controls to the
 * store controller. The item's data covers name, price, shipping, tax, description, image pager,
 * related items, variant pickers and quantity. onCreateView binds every view and then calls
 * updateUIByData, which fills them from mEntry. onVariantSelected refills description, prices,
 * images and quantity from the chosen variant, using the parent item for blank fields. Buying
 * opens a confirmation dialog, then startBuyProcess registers this fragment with ECommerceManager
 * and opens a checkout URL carrying success and failure callback URIs. sendInternalMessage gets
 * the result and opens the success screen at once, or in the next onResume if paused (mResumed,
 * mNeedToOpenSuccessFragment).
 */
package com.zalnovio.app.pages.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.HTMLParsing;
import com.zalnovio.app.views.VariationLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the "store" e-commerce implementer, so checkout results arrive in sendInternalMessage,
 * and as the listener that VariationLayout notifies on each variant change.
 */
public class StoreDetailsFragment extends ConduitFragment implements ECommerceManager.ECommerceImplementer, VariationLayout.VariantSelectedListener
{
    /**
     * Service map key whose entry's URL is the base for the buy-now checkout link built in
     * startBuyProcess.
     */
    private final static String STORE_CHECKOUT_BUYNOW = "STORE_CHECKOUT_BUYNOW";
    /**
     * Translation keys in {$...} form; each is resolved through StoreUtils.setTranslatedString or
     * Utils.Strings.getTranslatedText together with the active feed's override translation.
     */
    private static final String LMS_STORE_SHARE = "{$HtmlTextShareButtonText}";
    private static final String LMS_STORE_WISHLIST = "{$StoreWishlist}";
    private static final String LMS_STORE_BUY_NOW_KEY = "{$CollectionsBuyNow}";
    private static final String LMS_STORE_BUY_NOW_WITH_KEY = "{$StoreBuyNowWith}";
    private static final String LMS_STORE_BUY_NOW_SOLD_OUT = "{$StoreBuyNowSoldOut}";
    private static final String LMS_STORE_ITEM_SHIPPING_PRICE = "{$StoreItemShippingPrice}";
    private static final String LMS_STORE_ITEM_TAX_RATE = "{$StoreItemTaxRate}";
    private static final String LMS_STORE_MORE_FROM_THE_SAME = "{$StoreMoreFromTheSame}";
    private static final String LMS_STORE_ITEM_DESCRIPTION = "{$StoreItemDescription}";
    private static final String LMS_STORE_ITEM_DESCRIPTION_READ_LESS = "{$StoreItemDescriptionReadLess}";
    private static final String LMS_STORE_ITEM_DESCRIPTION_READ_MORE = "{$StoreItemDescriptionReadMore}";
    private static final String LMS_KEY_STORE_QUANTITY_SELECT = "{$StoreSelectQuantityTitle}";
    private static final String LME_KEY_STORE_VARIANT_DONE = "{$StoreVariantDone}";
    /**
     * Style tags that populateBuyButton puts on the buy button and its label; updateUIByData runs
     * before LayoutApplier.applyColors in onCreateView, so the tags are already set when colors
     * are applied.
     */
    private static String TAG_BUY_NOW = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
    private static String TAG_BUY_NOW_PAYPAL = "clr_donation_btn_bg round_edges_4_4_4_4";
    /**
     * Key used both to register this fragment with ECommerceManager and as the key_name query
     * parameter of the success and failure callback URIs.
     */
    private final static String STORE_RESPONDER = "store";
    /**
     * JSON field names for the checkout URL parameters and purchase parameters built in
     * startBuyProcess and addResultParams.
     */
    private static final String PROVIDER_ID_KEY = "providerId";
    private static final String PROVIDER_KEY = "provider";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String PURCHASE_PARAMS_KEY = "purchaseParams";
    private static final String QUANTITY_KEY = "quantity";
    private static final String SUCCESS_URL_KEY = "successUrl";
    private static final String FAIL_URL_KEY = "failureUrl";
    private static final String TYPE_KEY = "type";
    private static final String FAIL_KEY = "fail";
    private static final String GLOBAL_APP_ID_KEY = "globalAppId";
    private static final String SUCCESS_KEY = "success";

    /**
     * Provider type compared against optInt("type") of the payment provider JSON; optInt returns 0
     * for a missing key, so a provider object without a type also gets the PayPal-styled button.
     */
    private static final int PAYPAL_PROVIDER_TYPE = 0;

    private static String TAG_BUY_NOW_TEXT = "clr_contTypeA_actBtn_hdlTxt";
    private static String TAG_BUY_NOW_PAYPAL_TEXT = "clr_donation_btn_hdlTxt";

    /**
     * Cart toolbar action created in buildActions; pressing it opens the cart feed.
     */
    private IPageEnvironment.Action mCartAction;

    private TextView mItemName;
    private TextView mItemPrice;
    private View mItemDescriptionLayout;
    private TextView mItemDescription;
    private TextView mItemDescriptionHeader;
    private LinearLayout mItemBuyBtn;

    private TextView mItemShipping;
    private TextView mItemTax;
    private TextView mItemShippingHeader;
    private TextView mItemTaxHeader;
    private View mItemShippingLayout;
    private View mItemTaxLayout;
    private View mRelatedItemsMainLayout;
    private View mRelatedItemsLayout;
    private TextView mRelatedItemsHeader;
    private TextView mShowMore;
    private View mImagesMainView;
    private ViewPager mImagesViewPager;
    private TextView mImagesCounterView;

    /**
     * Page shown in the image pager, updated on each page change and passed as the start position
     * when the full-screen gallery opens.
     */
    private int mCurrentImageIndex;

    private VariationLayout mVariantLayout;

    private TextView mBuyNowText;
    private ImageView mPaypalImage;
    private View mPricePadding;

    /**
     * Counter format; with the second of five images shown it yields "2/5".
     */
    private final String INDEX_STRING_FORMAT = "%d/%d";

    /**
     * When false the related-items section stays hidden, and the negated value is passed to
     * openSuccessFragment.
     */
    private boolean mShowRelatedItems = true;

    /**
     * mEntry is the product shown; mCurrentEntry is what a purchase was started for (the product
     * or one variant), set in startBuyProcess and handed to the success screen.
     */
    private IStorePageData.IStoreFeedItemData mEntry;
    private IStorePageData.IStoreBaseFeedItemData mCurrentEntry;

    private IStoreController mController;

    /**
     * Set when a success result arrives while the fragment is paused; onResume consumes it and
     * opens the success screen.
     */
    private boolean mNeedToOpenSuccessFragment = false;

    /**
     * True only between onResume and onPause; decides whether a success result opens its screen
     * immediately or is deferred.
     */
    private boolean mResumed = false;

    /**
     * Rebuilt on each image click with one title and one empty description per gallery image.
     */
    ArrayList<String> mTitleArray = new ArrayList<>();
    ArrayList<String> mDescArray = new ArrayList<>();

    private LinearLayout mAddToCartLayout;
    private LinearLayout mVariantQuantityLayout;
    private LinearLayout mShareLayout;
    private LinearLayout mWishlistLayout;

    private ImageView mAddToCartIcon;
    private ImageView mWishlistIcon;

    private TextView mAddToWishlistText;
    private TextView mShareText;

    /**
     * True when the item has options; decides whether cart and buy actions need a chosen variant
     * and whether variant selections are copied back from dialogs.
     */
    private boolean variantsAvailable = false;
    /**
     * Last variant passed to onVariantSelected, compared by reference to skip refilling the views
     * for a repeated selection.
     */
    private IStorePageData.IStoreItemVariant mSelectedVariant = null;
    private View mQuantityLayout;
    private TextView mQuantityTextView;
    private RelativeLayout mQuantitySelectionLayout;
    /**
     * Quantity used for add-to-cart and buy-now; starts at 1 and is changed by the number picker
     * and by the confirmation dialogs.
     */
    private int mQuantity = 1;
    /**
     * Threshold from the item, reset to 1 on each new variant: when known stock is at or below it,
     * the shown quantity and the picker are capped to the stock.
     */
    private int mSelectedQuantity;
    /**
     * Variant selection taken from the add-to-cart dialog on dismiss, restored into the variant
     * layout in onResume.
     */
    private int[] mVariantSelection = null;

    /**
     * Overwritten in updateUIByData from the controller before any wishlist click can read it.
     */
    private boolean inWishlist = true;

    /**
     * item may be null; onCreate then takes the active feed's current item.
     */
    public StoreDetailsFragment(IStorePageData.IStoreFeedItemData item, IStoreController controller, boolean showRelatedItems)
    {
        mController = controller;
        mShowRelatedItems = showRelatedItems;
        mEntry = item;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnovio.app.pages.ConduitFragment#buildActions(com.zalnovio.app.pages.IPageEnvironment)
     */
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment)
    {
        // Builds the cart action with id 14 and priority 1, then refreshes the cart badge so it
        // shows the current count as soon as the action is added. The responder casts the active
        // feed to a store feed to reach the header's payment provider JSON, which is passed with
        // the item's currency sign to openCartFeed.
        super.buildActions(pageEnvironment);

        mCartAction = new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder()
        {

            @Override
            public void onActionPressed(IPageEnvironment.Action action)
            {
                mController.openCartFeed(getActivity(), ((IStorePageData.IStoreFeedData) mController.getActiveFeed()).getHeader().getPaymentProviderJson(), mEntry.getCurrencySign());
            }
        }).setActionTitle("cart", getFeedOverrideTranslation()).setActionId(14)
                .setActionIcon(R.drawable.cart).setActionPriority(1).build();

        pageEnvironment.addAction(mCartAction);

        mController.updateCartBadge(pageEnvironment, getActivity());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnovio.app.pages.ConduitFragment#getFeedOverrideTranslation()
     */
    @Override
    protected JSONObject getFeedOverrideTranslation()
    {
        // Returns the active feed's custom translation, or null when there is no controller or no
        // active feed; every translated label in this fragment is looked up with this value.
        return mController != null && mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnovio.app.pages.ConduitFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Falls back to the feed's current item so the views built in onCreateView have an item to
        // show.
        if (mEntry == null)
        {
            mEntry = mController.getActiveFeed().getCurrentFeedItem();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnovio.app.pages.ConduitFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Picks the right-to-left layout variant when the app data reports RTL.
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        View mainView =
                inflater.inflate(appData.isRtl() ? R.layout.store_item_details_rtl : R.layout.store_item_details, container, false);

        mItemName = (TextView) mainView.findViewById(R.id.store_item_details_title_text);
        mItemPrice = (TextView) mainView.findViewById(R.id.store_item_details_price_value);
        mItemDescriptionLayout = mainView.findViewById(R.id.store_item_details_desc_layout);
        mItemDescription = (TextView) mainView.findViewById(R.id.store_item_details_desc_text);
        mItemDescriptionHeader = (TextView) mainView.findViewById(R.id.store_item_details_item_desc_header);
        mItemBuyBtn = (LinearLayout) mainView.findViewById(R.id.store_item_details_buy_button_layout);
        mItemShipping = (TextView) mainView.findViewById(R.id.store_item_details_shipping_price_value);
        mItemTax = (TextView) mainView.findViewById(R.id.store_item_details_tax_value);
        mItemShippingHeader = (TextView) mainView.findViewById(R.id.store_item_details_shipping_price_text);
        mItemTaxHeader = (TextView) mainView.findViewById(R.id.store_item_details_tax_text);
        mItemShippingLayout = mainView.findViewById(R.id.store_item_shipping_layout);
        mItemTaxLayout = mainView.findViewById(R.id.store_item_tax_layout);
        mRelatedItemsMainLayout = mainView.findViewById(R.id.store_item_related_items_main_layout);
        mRelatedItemsLayout = mainView.findViewById(R.id.store_item_related_items);
        mRelatedItemsHeader = (TextView) mainView.findViewById(R.id.store_item_details_related_items_title);
        mShowMore = (TextView) mainView.findViewById(R.id.store_item_details_desc_show_more);
        mImagesViewPager = (ViewPager) mainView.findViewById(R.id.store_item_details_image_pager);
        mImagesCounterView = (TextView) mainView.findViewById(R.id.store_item_details_image_index);
        mVariantLayout = (VariationLayout) mainView.findViewById(R.id.variants_layout);
        mImagesMainView = mainView.findViewById(R.id.store_item_details_image_layout);

        mBuyNowText = (TextView) mainView.findViewById(R.id.store_item_details_buynow_text);
        mPaypalImage = (ImageView) mainView.findViewById(R.id.store_item_details_paypal_icon);
        mPricePadding = mainView.findViewById(R.id.store_item_details_price_padding);

        mAddToCartLayout = (LinearLayout) mainView.findViewById(R.id.add_to_cart_layout);
        mAddToCartIcon = (ImageView) mainView.findViewById(R.id.add_to_cart_icon);

        mVariantQuantityLayout = (LinearLayout) mainView.findViewById(R.id.variant_quantity_layout);
        mQuantityLayout = mainView.findViewById(R.id.quantity_layout);
        // The quantity label and its clickable area live inside the quantity layout, not directly
        // in mainView.
        mQuantityTextView = ((TextView) mQuantityLayout.findViewById(R.id.variant_selection));
        mQuantitySelectionLayout = ((RelativeLayout) mQuantityLayout.findViewById(R.id.variant_selection_layout));
        // Read here, before updateUIByData, because populateQuantity compares stock against it.
        mSelectedQuantity = mEntry.getSelectedQuantity();

        mShareLayout = (LinearLayout) mainView.findViewById(R.id.share_layout);
        mWishlistLayout = (LinearLayout) mainView.findViewById(R.id.wishlist_layout);

        mWishlistIcon = (ImageView) mainView.findViewById(R.id.wishlist_icon);

        mAddToWishlistText = (TextView) mainView.findViewById(R.id.add_to_wishlist_text);
        mShareText = (TextView) mainView.findViewById(R.id.share_text);

        // Fills the views before colors are applied, so views and tags set during filling are in
        // place for LayoutApplier.
        updateUIByData();

        LayoutApplier.getInstance().applyColors(mainView);

        return mainView;
    }

    /**
     * Connects every control to its handler and fills all sections from mEntry. populateBuyButton
     * runs before populateVariants so that a sold-out state found by populateVariants can replace
     * the buy label; in the reverse order the sold-out text would be overwritten.
     */
    private void updateUIByData()
    {
        if (mEntry == null)
        {
            return;
        }

        // A freshly filled pager starts from the first image, so the gallery start index restarts
        // too.
        mCurrentImageIndex = 0;

        mItemBuyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBuyPressed();
            }
        });

        // Add to cart opens a confirmation dialog seeded with the current variant selections and
        // mQuantity. The positive button saves the cart item, with the variant and its built text
        // when variants exist or with a null variant and empty text otherwise, then refreshes the
        // badge through the injected page environment.
        mAddToCartLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final VerificationDialog verificationDialog =
                        new VerificationDialog(getActivity(), R.style.verificationDialogStyle, mEntry,
                                mVariantLayout.getVariantSelections(), getFeedOverrideTranslation(), mQuantity, mEntry.getPaymentProviderJson(),
                                VerificationDialog.VerificationDialogType.AddToCart, mEntry.getCurrencySign(), new VerificationDialog.VerificationButtonsListener()
                                {

                                    @Override
                                    public void OnPositiveButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity)
                                    {
                                        // Keeps the confirmed quantity so the dismiss listener and
                                        // later dialogs show it.
                                        mQuantity = quantity;
                                        if (variantsAvailable)
                                        {
                                            String variantStr = mController.buildVariantText(variant, mEntry);
                                            mController.saveCartItem(mEntry, variant, mQuantity, variantStr, getActivity());
                                        }
                                        else
                                        {
                                            mController.saveCartItem(mEntry, null, mQuantity, "", getActivity());
                                        }
                                        IPageEnvironment env = Injector.getInstance().inject(IPageEnvironment.class);
                                        mController.updateCartBadge(env, getActivity());
                                    }

                                    @Override
                                    public void OnNegativeButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity)
                                    {
                                    }
                                });
                // Runs on any dismissal, confirmed or not: copies the dialog's variant choice back
                // into the layout and into mVariantSelection for onResume, and redraws the
                // quantity, which only changed if the positive button was pressed.
                verificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        if (variantsAvailable)
                        {
                            mVariantSelection = ((VerificationDialog) dialogInterface).getVariantSelection();
                            mVariantLayout.setVariantSelections(mVariantSelection);
                        }
                        mQuantityTextView.setText(String.valueOf(mQuantity));
                    }
                });
                verificationDialog.show();
            }
        });

        mShareLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mController.executeShare(getActivity(), mEntry, true);
            }
        });

        // Initial wishlist icon and flag come from the controller's stored state for this item id.
        if (mController.isInWishlist(mEntry.getId(), getActivity()))
        {
            inWishlist = true;
            mWishlistIcon.setImageResource(R.drawable.added_towishist);
        }
        else
        {
            inWishlist = false;
            mWishlistIcon.setImageResource(R.drawable.addtowishist);
        }

        mWishlistLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles wishlist membership and sends a list-interaction usage event, action 1
                // for add and 2 for remove. On removal the size is read after removing, so the
                // final flag is true when the list just became empty; on adding, the size is read
                // before saving, so it tells whether the list was empty beforehand. Both paths end
                // with a pulse animation on the icon.
                if (inWishlist)
                {
                    inWishlist = false;
                    mController.removeItemFromWishlist(mEntry.getId(), getActivity());
                    Utils.Usages.sendListInteractionUsage(2, mEntry.getId(),
                            mController.getWishlistUuid(((IStorePageData.IStoreFeedData) mController.getActiveFeed()).getCollectionId()), 0, 1,
                            null, mEntry.getId(), false, 0 == mController.getWishlistSize(getActivity()));
                    mWishlistIcon.setImageResource(R.drawable.addtowishist);
                }
                else
                {
                    inWishlist = true;
                    // Must be read before saveWishlistItem; afterwards the size would never be 0.
                    boolean isWishlistEmpty = 0 == mController.getWishlistSize(getActivity());
                    mController.saveWishlistItem(mEntry.getId(), mEntry.getMeta().toString(), getActivity());
                    Utils.Usages.sendListInteractionUsage(1, mEntry.getId(),
                            mController.getWishlistUuid(((IStorePageData.IStoreFeedData) mController.getActiveFeed()).getCollectionId()), 0, 1,
                            null, mEntry.getId(), isWishlistEmpty, false);
                    mWishlistIcon.setImageResource(R.drawable.added_towishist);
                }
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.wishlist_pulse);
                mWishlistIcon.startAnimation(animation);
            }
        });

        StoreUtils.setTranslatedString(mAddToWishlistText, LMS_STORE_WISHLIST, getFeedOverrideTranslation());
        StoreUtils.setTranslatedString(mShareText, LMS_STORE_SHARE, getFeedOverrideTranslation());

        // Each section gets false for traverseUpIfNeeded because mEntry is the product itself and
        // has nothing to fall back to.
        populateDescription(mEntry, false);
        populateShippingAndTax(mEntry, false);
        populateRelatedItems();
        populateImages(mEntry, false);
        populateBuyButton();
        // Quantity limits follow the item's preselected variant when it has one, otherwise the
        // product's own stock.
        IStorePageData.IStoreItemVariant selectedVariant = mEntry.getSelectedVariantObject();
        if (selectedVariant != null)
        {
            populateQuantity(selectedVariant);
        }
        else
        {
            populateQuantity(mEntry);
        }
        populateVariants();
    }

    /**
     * Sets the quantity label and the picker for the given item's stock. With stock 0 or more and
     * not above mSelectedQuantity the label shows the stock: stock 3 and threshold 5 give "3".
     * Otherwise it shows mQuantity. Stock 0 disables the selector; a null entry shows 1 and
     * enables it.
     */
    private void populateQuantity(final IStorePageData.IStoreBaseFeedItemData entry)
    {
        final String title = Utils.Strings.getTranslatedText(LMS_KEY_STORE_QUANTITY_SELECT, getFeedOverrideTranslation(), null);
        TextView variantNameTextView = (TextView) mQuantityLayout.findViewById(R.id.variant_name);
        variantNameTextView.setText(title);

        if (entry != null)
        {
            if (entry.getInventoryStock() >= 0 && entry.getInventoryStock() <= mSelectedQuantity)
            {
                mQuantityTextView.setText(String.valueOf(entry.getInventoryStock()));
            }
            else
            {
                mQuantityTextView.setText(String.valueOf(mQuantity));
            }
            if (entry.getInventoryStock() == 0)
            {
                mQuantitySelectionLayout.setEnabled(false);
            }
            else
            {
                mQuantitySelectionLayout.setEnabled(true);
            }
        }
        else
        {
            mQuantityTextView.setText(String.valueOf(1));
            mQuantitySelectionLayout.setEnabled(true);
        }

        mQuantitySelectionLayout.setOnClickListener(new View.OnClickListener()
        {
            // Picker upper bound when stock is negative or there is no entry.
            private final static int MAX_AVAILABLE_QUANTITY = 20;

            @Override
            public void onClick(View view)
            {

                final NumberPicker numberPicker = new NumberPicker(getActivity());
                numberPicker.setMinValue(1);
                if (entry != null)
                {
                    // Same stock rule as the label. If capped, max and value equal the stock.
                    // Otherwise max is the stock, or 20 when the stock is negative, raised to
                    // mQuantity so the current value fits. Example: stock 10, threshold 1,
                    // mQuantity 12 gives max(10, 12) = 12 with 12 selected.
                    if (entry.getInventoryStock() >= 0 && entry.getInventoryStock() <= mSelectedQuantity)
                    {
                        numberPicker.setMaxValue(entry.getInventoryStock());
                        numberPicker.setValue(entry.getInventoryStock());
                    }
                    else
                    {
                        int max = entry.getInventoryStock() >= 0 ? entry.getInventoryStock() : MAX_AVAILABLE_QUANTITY;
                        max = Math.max(max, mQuantity);
                        numberPicker.setMaxValue(max);
                        numberPicker.setValue(mQuantity);
                    }
                }
                else
                {
                    numberPicker.setMaxValue(MAX_AVAILABLE_QUANTITY);
                    numberPicker.setValue(1);
                }
                // Stops wrapping from the top value to 1 and keeps the picker's text field from
                // taking focus, so values can only be scrolled, not typed.
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setView(numberPicker);
                final AlertDialog dialog = builder.create();
                // Only the Done button commits the picked value to mQuantity and the label;
                // closing the dialog any other way keeps the old quantity.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        Utils.Strings.getTranslatedText(LME_KEY_STORE_VARIANT_DONE, getFeedOverrideTranslation(), null),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int selectedQuantityIndex = numberPicker.getValue();
                        mQuantity = selectedQuantityIndex;
                        mQuantityTextView.setText(String.valueOf(mQuantity));
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * No payment provider hides both buy and add-to-cart and shows the price padding instead. Type
     * 0 uses the "buy now with" label, the PayPal icon and PayPal tags, and hides the padding. Any
     * other type uses the plain label and tags without the icon and leaves the padding's
     * visibility as it is.
     */
    private void populateBuyButton()
    {
        if (mEntry.getPaymentProviderJson() == null)
        {
            mItemBuyBtn.setVisibility(View.GONE);
            mAddToCartLayout.setVisibility(View.GONE);
            mPricePadding.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mEntry.getPaymentProviderJson().optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE)
            {
                StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_WITH_KEY, getFeedOverrideTranslation());
                mBuyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
                mPaypalImage.setVisibility(View.VISIBLE);
                mPricePadding.setVisibility(View.GONE);
                mItemBuyBtn.setTag(TAG_BUY_NOW_PAYPAL);
            }
            else
            {
                StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_KEY, getFeedOverrideTranslation());
                mBuyNowText.setTag(TAG_BUY_NOW_TEXT);
                mPaypalImage.setVisibility(View.GONE);
                mItemBuyBtn.setTag(TAG_BUY_NOW);
            }
        }
    }

    /**
     * Items with at least one option switch to variant mode: unavailable variants are removed
     * before the layout is filled, with this fragment as listener. With none left, all buy and
     * cart controls are disabled and labelled sold out. Items without options hide the variant and
     * quantity rows and are sold out when the inventory status is non-zero or the stock is exactly
     * 0; a negative stock still allows buying.
     */
    private void populateVariants()
    {
        if (!(mEntry.getOptions() == null || mEntry.getOptions().size() <= 0))
        {
            variantsAvailable = true;
            ArrayList<IStorePageData.IStoreItemVariant> availableVariants =
                    StoreUtils.removeUnavailableVariants((ArrayList<IStorePageData.IStoreItemVariant>) mEntry.getVariants());
            mVariantLayout.populateVariants(mEntry.getOptions(), availableVariants, getActivity(), getFeedOverrideTranslation(), this);

            mVariantLayout.setVisibility(View.VISIBLE);
            mVariantQuantityLayout.setVisibility(View.VISIBLE);
            if (availableVariants.size() == 0)
            {
                mItemBuyBtn.setEnabled(false);
                mAddToCartLayout.setEnabled(false);
                mAddToCartIcon.setEnabled(false);
                mBuyNowText.setEnabled(false);
                StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_SOLD_OUT, getFeedOverrideTranslation());
            }
        }
        else
        {
            variantsAvailable = false;
            mVariantLayout.setVisibility(View.GONE);
            mVariantQuantityLayout.setVisibility(View.GONE);
            if (mEntry.getInventoryStatus() != 0 || mEntry.getInventoryStock() == 0)
            {
                mItemBuyBtn.setEnabled(false);
                mAddToCartLayout.setEnabled(false);
                mAddToCartIcon.setEnabled(false);
                mBuyNowText.setEnabled(false);
                StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_SOLD_OUT, getFeedOverrideTranslation());
            }
        }
    }

    /**
     * Asks the controller to fill the related-items container with up to 4 entries; its boolean
     * result alone decides whether the section and its header are shown.
     */
    private void populateRelatedItems()
    {
        boolean show = false;

        if (mShowRelatedItems)
        {
            show = mController.getRelatedItems(mEntry, mRelatedItemsLayout, 4, getActivity());
        }

        if (!show)
        {
            mRelatedItemsMainLayout.setVisibility(View.GONE);
        }
        else
        {
            mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
            StoreUtils.setTranslatedString(mRelatedItemsHeader, LMS_STORE_MORE_FROM_THE_SAME, getFeedOverrideTranslation());
        }
    }

    /**
     * Fills price, shipping and tax for the product or a variant. For a variant
     * (traverseUpIfNeeded true) a blank currency sign falls back to the product's. A zero or NaN
     * amount hides its row. A fixed amount is shown as currency plus formatted number; otherwise
     * as a percentage, so a non-fixed shipping of 5 reads "5%".
     */
    private void populateShippingAndTax(IStorePageData.IStoreBaseFeedItemData storeItem, boolean traverseUpIfNeeded)
    {
        String currencySign = storeItem.getCurrencySign();
        if (Utils.Strings.isBlankString(currencySign))
        {
            if (traverseUpIfNeeded)
            {
                // go to entry
                currencySign = mEntry.getCurrencySign();
            }
        }

        StoreUtils.setTranslatedString(mItemShippingHeader, LMS_STORE_ITEM_SHIPPING_PRICE, getFeedOverrideTranslation());
        StoreUtils.setTranslatedString(mItemTaxHeader, LMS_STORE_ITEM_TAX_RATE, getFeedOverrideTranslation());

        // Raw values set first are replaced by the formatted text below whenever the row is shown.
        mItemShipping.setText(String.valueOf(storeItem.getShippingPrice()));
        mItemTax.setText(String.valueOf(storeItem.getTaxPrice()));

        // A price of 0 or NaN hides the price instead of showing a zero amount; the value is
        // narrowed to float for formatting.
        if (storeItem.getPriceValue() == 0.0 || Double.isNaN(storeItem.getPriceValue()))
        {
            mItemPrice.setVisibility(View.GONE);
        }
        else
        {
            mItemPrice.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            builder.append(currencySign).append(Injector.getInstance().inject(ILocalization.class).formatNumber((float) storeItem.getPriceValue()));
            mItemPrice.setText(builder.toString());
        }

        if (storeItem.getShippingPrice() == 0.0 || Double.isNaN(storeItem.getShippingPrice()))
        {
            mItemShippingLayout.setVisibility(View.GONE);
        }
        else
        {
            mItemShippingLayout.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            if (storeItem.isShippingPriceFixed())
            {
                builder.append(currencySign).append(
                        Injector.getInstance().inject(ILocalization.class).formatNumber((float) storeItem.getShippingPrice()));
            }
            else
            {
                builder.append(Injector.getInstance().inject(ILocalization.class).formatNumber((float) storeItem.getShippingPrice()))
                        .append("%");
            }
            mItemShipping.setText(builder.toString());
        }

        if (storeItem.getTaxPrice() == 0.0 || Double.isNaN(storeItem.getTaxPrice()))
        {
            mItemTaxLayout.setVisibility(View.GONE);
        }
        else
        {
            mItemTaxLayout.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            if (storeItem.isTaxPriceFixed())
            {
                builder.append(currencySign).append(
                        Injector.getInstance().inject(ILocalization.class).formatNumber((float) storeItem.getTaxPrice()));
            }
            else
            {
                builder.append(Injector.getInstance().inject(ILocalization.class).formatNumber((float) storeItem.getTaxPrice())).append("%");
            }
            mItemTax.setText(builder.toString());
        }
    }

    /**
     * Sets the title and description, letting a variant with a blank name or description show the
     * product's. The description section is hidden when the text is blank or becomes blank once
     * HTML tags are stripped, e.g. markup only. Otherwise the HTML is turned into a spannable text
     * for display.
     */
    private void populateDescription(IStorePageData.IStoreBaseFeedItemData storeItem, boolean traverseUpIfNeeded)
    {
        String title = storeItem.getName();
        String description = storeItem.getDescription();
        if (Utils.Strings.isBlankString(title))
        {
            if (traverseUpIfNeeded)
            {
                // go to product
                title = mEntry.getName();
            }
        }
        if (Utils.Strings.isBlankString(description))
        {
            if (traverseUpIfNeeded)
            {
                // go to product
                description = mEntry.getDescription();
            }
        }

        mItemName.setText(title);

        String strippedDescription = Utils.Strings.stripHTMLTags(description);
        if (Utils.Strings.isBlankString(description) || Utils.Strings.isBlankString(strippedDescription))
        {
            mItemDescriptionLayout.setVisibility(View.GONE);
        }
        else
        {
            mItemDescriptionLayout.setVisibility(View.VISIBLE);
            StoreUtils.setTranslatedString(mItemDescriptionHeader, LMS_STORE_ITEM_DESCRIPTION, getFeedOverrideTranslation());

            CharSequence sequence = HTMLParsing.transformHtml(mItemDescription, description);
            mItemDescription.setText(sequence, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Rebuilds the image pager with a new adapter for the given gallery. A variant whose gallery
     * is null returns early and keeps the images already shown, while an empty list, or a null
     * list for the product, hides the image area. Page changes update mCurrentImageIndex and the
     * counter; a tap opens the full-screen gallery.
     */
    private void populateImages(final IStorePageData.IStoreBaseFeedItemData storeItem, boolean traverseUpIfNeeded)
    {
        List<String> imageGallery = storeItem.getImageGallery();

        if (imageGallery == null)
        {
            if (traverseUpIfNeeded)
            {
                // keep the images already shown
                return;
            }
        }

        if (imageGallery == null || imageGallery.size() == 0)
        {
            mImagesMainView.setVisibility(View.GONE);
        }
        else
        {
            mImagesMainView.setVisibility(View.VISIBLE);
            ImageViewPagerAdapter imgAdapter =
                    new ImageViewPagerAdapter(getActivity(), imageGallery.toArray(new String[imageGallery.size()]));
            mImagesViewPager.setAdapter(imgAdapter);
            mImagesViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {

                @Override
                public void onPageSelected(int index)
                {
                    mCurrentImageIndex = index;
                    setImagesCounterText(index);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2)
                {

                }

                @Override
                public void onPageScrollStateChanged(int arg0)
                {

                }
            });

            imgAdapter.setOnImageViewClickedListener(new ImageViewPagerAdapter.OnImageViewClickedListener()
            {

                @Override
                public void onImageViewClicked()
                {
                    // At tap time the gallery and title are read again, falling back to the
                    // product for a null gallery or blank title. Every image gets the same title
                    // and an empty description, and the gallery opens at the page last shown.
                    List<String> currentImageGallery = storeItem.getImageGallery();

                    if (currentImageGallery == null)
                    {
                        // go to product
                        currentImageGallery = mEntry.getImageGallery();
                    }

                    String currentTitle = storeItem.getName();

                    if (Utils.Strings.isBlankString(currentTitle))
                    {
                        currentTitle = mEntry.getName();
                    }

                    String[] uris = currentImageGallery.toArray(new String[storeItem.getImageGallery().size()]);
                    mTitleArray = new ArrayList<String>();
                    mDescArray = new ArrayList<String>();

                    int imgSize = currentImageGallery.size();
                    for (int i = 0; i < imgSize; i++)
                    {
                        mTitleArray.add(currentTitle);
                        mDescArray.add("");
                    }

                    String[] titles = mTitleArray.toArray(new String[mTitleArray.size()]);
                    String[] descriptions = mDescArray.toArray(new String[mDescArray.size()]);

                    Utils.Navigation.showGallery(getActivity(), mCurrentImageIndex, uris, null, titles, descriptions, null, null, null,
                            mEntry.getId());

                }
            });

            // Shows the counter for the first page right after the adapter is set.
            setImagesCounterText(0);
        }
    }

    /**
     * Leaves the counter empty for zero or one images; otherwise shows the 1-based page, e.g.
     * index 1 of 4 gives "2/4". Needs an adapter to be set on the pager.
     */
    private void setImagesCounterText(int index)
    {
        int adapterCount = mImagesViewPager.getAdapter().getCount();

        if (2 > adapterCount)
        {
            mImagesCounterView.setText("");
        }
        else
        {
            mImagesCounterView.setText(String.format(INDEX_STRING_FORMAT, (index + 1), adapterCount));
        }
    }

    /**
     * Refreshes ECommerceManager, then either opens the deferred success screen once and clears
     * the flag, or restores the variant selection and quantity label. Marks the fragment resumed
     * so later results open at once, and refreshes the cart badge.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ECommerceManager.getInstance().refresh();

        if (mNeedToOpenSuccessFragment)
        {
            mController.openSuccessFragment(getActivity(), mCurrentEntry, !mShowRelatedItems, mEntry);
            mNeedToOpenSuccessFragment = false;
        }
        else
        {

            if (variantsAvailable && mVariantSelection != null)
            {
                mVariantLayout.setVariantSelections(mVariantSelection);
            }
            mQuantityTextView.setText(String.valueOf(mQuantity));
        }

        mResumed = true;
        mController.updateCartBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());
    }

    /**
     * Cleared so a result arriving while paused is deferred to onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        mResumed = false;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Buy now opens a confirmation dialog in BuyNow mode. A chosen variant buys that variant; an
     * item without variants buys the product. If variants exist but none was chosen, nothing is
     * started and mQuantity stays the same. On dismissal the dialog's choice is copied to the
     * layout, but unlike add-to-cart it is not kept in mVariantSelection.
     */
    private void onBuyPressed()
    {
        final VerificationDialog verificationDialog =
                new VerificationDialog(getActivity(), R.style.verificationDialogStyle, mEntry, mVariantLayout.getVariantSelections(),
                        getFeedOverrideTranslation(), mQuantity, mEntry.getPaymentProviderJson(), VerificationDialog.VerificationDialogType.BuyNow,
                        mEntry.getCurrencySign(), new VerificationDialog.VerificationButtonsListener()
                        {

                            @Override
                            public void OnPositiveButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity)
                            {
                                if (variant != null)
                                {
                                    mQuantity = quantity;
                                    startBuyProcess(variant);
                                }
                                else if (!variantsAvailable)
                                {
                                    mQuantity = quantity;
                                    startBuyProcess(mEntry);
                                }
                            }

                            @Override
                            public void OnNegativeButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity)
                            {
                            }
                        });
        verificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (variantsAvailable)
                {
                    mVariantLayout.setVariantSelections(((VerificationDialog) dialog).getVariantSelection());
                }
            }
        });
        verificationDialog.show();
    }

    /**
     * Starts checkout for the product or a variant. It records mCurrentEntry, registers this
     * fragment under "store" so the result reaches sendInternalMessage, and builds the URL
     * parameters: item id, global app id, provider, and purchase parameters with quantity and
     * callback URLs. It then opens the generated URL in the internal browser and records a status
     * 0 analytics event. Any exception is logged, and no purchase starts if it happens before the
     * browser opens.
     */
    private void startBuyProcess(IStorePageData.IStoreBaseFeedItemData variant)
    {
        if (variant != null)
        {
            try
            {
                mCurrentEntry = variant;
                ECommerceManager.getInstance().setImplementer(STORE_RESPONDER, this);
                Injector injector = Injector.getInstance();
                IServiceMap.IServiceMapEntry entry = injector.inject(IServiceMap.class).getServiceEntry(STORE_CHECKOUT_BUYNOW);

                JSONObject urlParams = new JSONObject();

                urlParams.put(PRODUCT_ID_KEY, variant.getId());
                urlParams.put(GLOBAL_APP_ID_KEY, AppEngine.getInstance().getAppId());
                JSONObject providerJson = variant.getPaymentProviderJson();


                // A variant without its own provider uses the product's provider JSON.
                urlParams.put(PROVIDER_KEY, providerJson == null ? mEntry.getPaymentProviderJson() : providerJson);

                JSONObject purchaseParams = new JSONObject();
                
                purchaseParams.put(QUANTITY_KEY, mQuantity);
                
                // The callback URLs travel inside purchaseParams next to the quantity, not at the
                // top level of the URL parameters.
                addResultParams(purchaseParams);
                
                urlParams.put(PURCHASE_PARAMS_KEY, purchaseParams);

                String url = UrlGenerator.getInstance().generateUrl(entry.getUrl(), urlParams);
                Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, mCurrentEntry.getId());

                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                        new AnalyticsBuilderObject.Builder().category(0).action(17).status(0)
                                .paymentType(1).itemId(variant.getId()).providerType(variant.getPaymentProviderJson().optInt("type"))
                                .providerId(variant.getPaymentProviderJson().optString("providerId")).build());

            }
            catch (Exception e)
            {
                Utils.Log.e("StoreDetailsFragment", "startBuyProcess", e);
            }
        }
    }
    
    private void addResultParams(JSONObject params)
    {
        try
        {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("cimp").authority("shouldclose");
            builder.appendQueryParameter("key_name", STORE_RESPONDER);
            builder.appendQueryParameter("result", SUCCESS_KEY);
            
            Uri.Builder failBuilder = new Uri.Builder();
            failBuilder.scheme("cimp").authority("shouldclose");
            failBuilder.appendQueryParameter("key_name", STORE_RESPONDER);
            failBuilder.appendQueryParameter("result", FAIL_KEY);
            
            params.put(SUCCESS_URL_KEY, builder.build().toString());
            params.put(FAIL_URL_KEY, failBuilder.build().toString());
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles the checkout result URI. A result of "success" opens the success screen now if
     * resumed, otherwise sets the deferral flag, and records status 1; any other result records
     * status 2. Both analytics events use the product's id and provider, not the variant's. A URI
     * without a result parameter throws on equals, is caught, and returns false. The finally block
     * always unregisters, so each registration handles one result.
     */
    @Override
    public boolean sendInternalMessage(String message)
    {

        boolean handled = false;
        try
        {
            Uri uri = Uri.parse(message);
            if (uri.getQueryParameter("result").equals(SUCCESS_KEY))
            {
                if (mResumed)
                {
                    mController.openSuccessFragment(getActivity(), mCurrentEntry, !mShowRelatedItems, mEntry);
                }
                else
                {
                    mNeedToOpenSuccessFragment = true;
                }
                Injector.getInstance().inject(IAnalytics.class)
                .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0)
                                .action(17).status(1).paymentType(1).itemId(mEntry.getId())
                                .providerType(mEntry.getPaymentProviderJson().optInt("type")).providerId(mEntry.getPaymentProviderJson().optString("providerId"))
					.build());
            }
            else
            {
                Injector.getInstance().inject(IAnalytics.class)
                .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0)
                            .action(17).status(2).paymentType(1).itemId(mEntry.getId())
                            .providerType(mEntry.getPaymentProviderJson().optInt("type")).providerId(mEntry.getPaymentProviderJson().optString("providerId"))
				            .build());
            }

            handled = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ECommerceManager.getInstance().setImplementer(STORE_RESPONDER, null);
        }

        return handled;
    }

    /**
     * A new non-null variant refills description, prices and images with fallback to the product,
     * stores its id on the product, and resets the threshold to 1 before refilling the quantity.
     * So stock 0 shows "0" and disables the selector, stock 1 shows "1", and larger or negative
     * stock shows mQuantity. A null variant refills from the product only and leaves the quantity
     * controls unchanged.
     */
    @Override
    public void onVariantSelected(VariationLayout.IVariant variant)
    {
        IStorePageData.IStoreItemVariant sivVariant = (IStorePageData.IStoreItemVariant) variant;
        if (mSelectedVariant != variant)
        {
            if (variant != null)
            {
                populateDescription(sivVariant, true);
                populateShippingAndTax(sivVariant, true);
                populateImages(sivVariant, true);

                mQuantitySelectionLayout.setEnabled(true);
                mEntry.setSelectedVariant(sivVariant.getId());
                mSelectedQuantity = 1;
                populateQuantity(sivVariant);
            }
            else
            {
                populateDescription(mEntry, false);
                populateShippingAndTax(mEntry, false);
                populateImages(mEntry, false);
            }
        }
        // Stored even when unchanged, so the reference check above compares against the latest
        // callback.
        mSelectedVariant = sivVariant;
    }
}
