/*
 * Shows a store confirmation dialog where the user picks a variant and quantity of one item, then
 * confirms or takes the secondary action. The constructor builds the whole view. It fills name,
 * price and image from the item, wires the buttons and feeds the in-stock variants to a
 * VariationLayout. Its selection callback refreshes the display, enables or disables the buttons
 * and re-runs populateQuantity. mSelectedVariant and mQuantity are the state both buttons hand
 * back to the listener. populateQuantity caps the quantity at the stock level and installs a
 * NumberPicker that can change it later.
 */
package com.zalnovio.app.pages.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.VariationLayout;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class VerificationDialog extends Dialog {

    /**
     * Chooses the buy button's label, styling tags and secondary button in the constructor; BuyNow
     * and AddToCart hide the secondary button, CartItem shows it with a delete icon and
     * WishlistToCart with an add-to-cart icon.
     */
    public enum VerificationDialogType {
        BuyNow,
        AddToCart,
        WishlistToCart,
        CartItem
    }

    /**
     * Both callbacks get the variant held in mSelectedVariant, which stays null until the
     * variation layout reports a selection, plus the current mQuantity.
     */
    public interface VerificationButtonsListener {
        public void OnPositiveButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity);

        public void OnNegativeButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity);
    }

    /**
     * Translation keys, resolved against the override translations JSON by setTranslatedString or
     * getTranslatedText.
     */
    private static final String LMS_STORE_BUY_NOW_KEY = "{$CollectionsBuyNow}";
    public static final String LMS_KEY_STORE_ADD_TO_CART = "{$StoreAddToCart}";
    public static final String LMS_KEY_STORE_CART_ITEM_UPDATE = "{$StoreCartItemUpdate}";
    public static final String LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";
    private static final String LME_KEY_STORE_VARIANT_DONE = "{$StoreVariantDone}";
    public static final String LMS_KEY_STORE_QUANTITY_SELECT= "{$StoreSelectQuantityTitle}";
    private static final String LMS_STORE_BUY_NOW_WITH_KEY = "{$StoreBuyNowWith}";
    private static final String TYPE_KEY = "type";


    /**
     * Style tags put on the buy button and its label; they are set before
     * LayoutApplier.applyColors runs over the root layout at the end of the constructor.
     */
    private static String TAG_BUY_NOW = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
    private static String TAG_CART_ITEM = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
    private static String TAG_BUY_NOW_PAYPAL = "clr_donation_btn_bg round_edges_4_4_4_4";

    private static String TAG_BUY_NOW_TEXT = "clr_contTypeA_actBtn_hdlTxt";
    private static String TAG_CART_ITEM_TEXT = "clr_contTypeA_actBtn_hdlTxt";
    private static String TAG_BUY_NOW_PAYPAL_TEXT = "clr_donation_btn_hdlTxt";

    /**
     * Compared with optInt(TYPE_KEY), which yields 0 when the key is missing, so a provider JSON
     * with no "type" entry takes the PayPal branch as well.
     */
    private static final int PAYPAL_PROVIDER_TYPE=0;

    private VerificationButtonsListener mListener = null;

    private VariationLayout mVariationLayout;
    private IStorePageData.IStoreItemVariant mSelectedVariant;
    private final IStorePageData.IStoreFeedItemData mEntry;
    private final Context mContext;
    /**
     * Quantity reported to the listener; the stock cap in populateQuantity and the picker's Done
     * button both change it.
     */
    private int mQuantity;
    private final String mCurrencySign;
    private final JSONObject mPaymentProviderJson;
    private final JSONObject mOverrideTranslation;
    private final TextView mSelectionTextView;
    private final View mQuantityLayout;
    /**
     * The quantity passed in, kept unchanged as the threshold for deciding whether stock caps the
     * quantity.
     */
    private int mSelectedQuantity;

    public VerificationDialog(Context context, int theme, IStorePageData.IStoreFeedItemData data, int[] selections, JSONObject translations, int quantity, JSONObject paymentProviderJson, VerificationDialogType type, String currencySign, VerificationButtonsListener listener) {
        super(context, theme);
        mEntry = data;
        mContext = context;
        mListener = listener;
        mQuantity = quantity;
        mCurrencySign = currencySign;
        mPaymentProviderJson = paymentProviderJson;
        mOverrideTranslation = translations;
        mSelectedQuantity = quantity;

        // The RTL flag from IAppData picks the mirrored layout; every later findViewById depends
        // on both layouts having the same ids.
        setContentView(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.store_verification_layout_rtl : R.layout.store_verification_layout);

        mVariationLayout = (VariationLayout)findViewById(R.id.variant_layout);

        final EllipsizingTextView itemName = (EllipsizingTextView)findViewById(R.id.catalog_name);
        final TextView itemPrice = (TextView)findViewById(R.id.catalog_item_price);
        final TextView buyNowText = (TextView)findViewById(R.id.store_item_details_buynow_text);
        final ImageView paypalImage = (ImageView)findViewById(R.id.store_item_details_paypal_icon);
        final ImageView itemImage = (ImageView)findViewById(R.id.catalog_item_image);
        final ImageView itemDefaultImage = (ImageView)findViewById(R.id.catalog_item_default_image);
        final LinearLayout negativeButtonLayout = (LinearLayout)findViewById(R.id.negative_button_layout);
        final ImageView negativeButtonImage = (ImageView)findViewById(R.id.negative_button_image);

        negativeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Reports the current variant and quantity, then closes the dialog.
                mListener.OnNegativeButtonClicked(mSelectedVariant, mQuantity);
                dismiss();
            }
        });

        ILocalization localization = Injector.getInstance().inject(ILocalization.class);

        // The price is cast to float before formatting, and the currency sign is prepended without
        // a separator.
        itemPrice.setText(mCurrencySign + localization.formatNumber((float)mEntry.getPriceValue()));
        itemName.setText(mEntry.getName());

        //************ QUANTITY *****************//
        mQuantityLayout = this.findViewById(R.id.quantity_layout);
        // This field is declared lower in the class but must be assigned here, before the variant
        // callback or populateQuantity use it.
        mQuantitySelectionLayout = (RelativeLayout)mQuantityLayout.findViewById(R.id.variant_selection_layout);
        mSelectionTextView = (TextView)mQuantityLayout.findViewById(R.id.variant_selection);

        //************ QUANTITY *****************//

        if (Utils.Strings.isBlankString(mEntry.getThumbnailImage()))
        {
            // A blank thumbnail shows the default placeholder in place of the loaded image.
            itemDefaultImage.setVisibility(View.VISIBLE);
            itemImage.setVisibility(View.GONE);
        }
        else
        {
            ImageLoader.getInstance().loadImage(itemImage, mEntry.getThumbnailImage());
            itemDefaultImage.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
        }

        final LinearLayout buyNowLayout = (LinearLayout)findViewById(R.id.store_item_details_buy_button_layout);
        buyNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the click does nothing and the dialog stays open.
                if(mListener != null)
                {
                    mListener.OnPositiveButtonClicked(mSelectedVariant, mQuantity);
                    dismiss();
                }
            }
        });

        findViewById(R.id.dismiss_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only variants that StoreUtils keeps as available are offered; the same list decides the
        // out-of-stock label further down.
        final ArrayList<IStorePageData.IStoreItemVariant> availableVariants = StoreUtils.removeUnavailableVariants((ArrayList<IStorePageData.IStoreItemVariant>)mEntry.getVariants());

        // The callback gets the chosen variant or null; null resets name and price to the item's
        // and disables both buttons.
        mVariationLayout.populateVariants(mEntry.getOptions(), availableVariants, context, translations, new VariationLayout.VariantSelectedListener() {
            @Override
            public void onVariantSelected(VariationLayout.IVariant variant)
            {
                IStorePageData.IStoreItemVariant selectedVariant = (IStorePageData.IStoreItemVariant)variant;

                if(selectedVariant != null)
                {
                    // A variant with a blank name or thumbnail falls back to the item's own value.
                    String title = Utils.Strings.isBlankString(selectedVariant.getName()) ? mEntry.getName() : selectedVariant.getName();
                    itemName.setText(title);
                    String image;

                    if(Utils.Strings.isBlankString(selectedVariant.getThumbnailImage())) {
                        image = mEntry.getThumbnailImage();
                    } else {
                        image = selectedVariant.getThumbnailImage();
                    }

                    if (Utils.Strings.isBlankString(image)){
                        itemDefaultImage.setVisibility(View.VISIBLE);
                        itemImage.setVisibility(View.GONE);
                    } else {
                        ImageLoader.getInstance().loadImage(itemImage, image);
                        itemDefaultImage.setVisibility(View.GONE);
                        itemImage.setVisibility(View.VISIBLE);
                    }

                    // A price of 0 or NaN hides the price view, so free or unpriced variants show
                    // no price.
                    if (selectedVariant.getPriceValue() != 0 && !Double.isNaN(selectedVariant.getPriceValue()))
                    {
                        itemPrice.setVisibility(View.VISIBLE);
                        String priceText = mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)selectedVariant.getPriceValue());
                        itemPrice.setText(priceText);
                    }
                    else
                    {
                        itemPrice.setVisibility(View.GONE);
                    }

                    // Re-enables the controls that a previous null selection may have disabled.
                    buyNowLayout.setEnabled(true);
                    buyNowText.setEnabled(true);
                    paypalImage.setImageResource(R.drawable.paypal);

                    // Stored so both button listeners pass this variant back.
                    mSelectedVariant = selectedVariant;

                    mQuantitySelectionLayout.setEnabled(true);
                    negativeButtonLayout.setEnabled(true);
                    negativeButtonImage.setEnabled(true);

                    // Re-checks the quantity against the new variant's stock; e.g. a stock of 2
                    // with an initial quantity of 5 drops mQuantity to 2.
                    populateQuantity(selectedVariant);
                }
                else
                {
                    itemName.setText(mEntry.getName());

                    if (mEntry.getPriceValue() != 0 && !Double.isNaN(mEntry.getPriceValue()))
                    {
                        itemPrice.setVisibility(View.VISIBLE);
                        String priceText = mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)mEntry.getPriceValue());
                        itemPrice.setText(priceText);
                    }
                    else
                    {
                        itemPrice.setVisibility(View.GONE);
                    }

                    buyNowLayout.setEnabled(false);
                    buyNowText.setEnabled(false);
                    negativeButtonLayout.setEnabled(false);
                    negativeButtonImage.setEnabled(false);
                    paypalImage.setImageResource(R.drawable.paypal_disable);
                }
            }
        });

        // Sets the buy label, PayPal icon visibility and style tags for each dialog type; any type
        // not listed falls to the add-to-cart branch.
        if (VerificationDialogType.BuyNow == type)
        {
            negativeButtonLayout.setVisibility(View.GONE);

            // mPaymentProviderJson must be non-null here and in the WishlistToCart branch.
            if(mPaymentProviderJson.optInt(TYPE_KEY)==PAYPAL_PROVIDER_TYPE){
                StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_WITH_KEY, translations);
                paypalImage.setVisibility(View.VISIBLE);
                buyNowLayout.setTag(TAG_BUY_NOW_PAYPAL);
                buyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
            }
            else {
                StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_KEY, translations);
                paypalImage.setVisibility(View.GONE);
                buyNowLayout.setTag(TAG_BUY_NOW);
                buyNowText.setTag(TAG_BUY_NOW_TEXT);
            }
        }
        else if (VerificationDialogType.CartItem == type )
        {
            negativeButtonLayout.setVisibility(View.VISIBLE);
            negativeButtonImage.setImageResource(R.drawable.cart_delete);
            Utils.Strings.setTranslatedString(buyNowText, LMS_KEY_STORE_CART_ITEM_UPDATE, translations);
            paypalImage.setVisibility(View.GONE);
            buyNowText.setTag(TAG_CART_ITEM_TEXT);
            buyNowLayout.setTag(TAG_CART_ITEM);
        }
        else if (VerificationDialogType.WishlistToCart == type) {
            negativeButtonLayout.setVisibility(View.VISIBLE);
            negativeButtonImage.setImageResource(R.drawable.add_to_cart);
            if (mPaymentProviderJson.optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE) {
                StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_WITH_KEY, translations);
                paypalImage.setVisibility(View.VISIBLE);
                buyNowLayout.setTag(TAG_BUY_NOW_PAYPAL);
                buyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
            } else {
                StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_KEY, translations);
                paypalImage.setVisibility(View.GONE);
                buyNowLayout.setTag(TAG_BUY_NOW);
                buyNowText.setTag(TAG_BUY_NOW_TEXT);
            }
        }
        else
        {
            negativeButtonLayout.setVisibility(View.GONE);
            Utils.Strings.setTranslatedString(buyNowText, LMS_KEY_STORE_ADD_TO_CART, translations);
            paypalImage.setVisibility(View.GONE);
            buyNowText.setTag(TAG_CART_ITEM_TEXT);
            buyNowLayout.setTag(TAG_CART_ITEM);
        }

        // set text for out of stock products
        if ((availableVariants.size() == 0) && mEntry.getOptions() != null && mEntry.getOptions().size() > 0) {
            // Replaces the label set just above, so it has to stay after the type branches; it
            // applies only when the item has options but none of its variants is available.
            Utils.Strings.setTranslatedString(buyNowText,LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK, translations);
        }

        if (selections != null)
        {
            // Restores earlier selections, such as those from getVariantSelection; it runs after
            // populateVariants so the layout already holds the options.
            mVariationLayout.setVariantSelections(selections);
        }
        // Colors are applied last so the tags set above are already in place.
        LayoutApplier.getInstance().applyColors(findViewById(R.id.root_layout));
        // The analytics record uses isAnyOptionSelected after any restored selections have been
        // applied.
        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                .category(0).action(24).itemId(mEntry.getId()).isDataSelected(isAnyOptionSelected()).build());

        // Sets the starting quantity from the item's preselected variant; populateQuantity also
        // handles null here.
        populateQuantity(mEntry.getSelectedVariantObject());
    }

    private RelativeLayout mQuantitySelectionLayout;

    /**
     * Shows the quantity limited by the given item's stock and binds the picker to that item. With
     * an initial quantity of 5, stock 3 shows 3 and sets mQuantity to 3. Stock 10 shows the
     * current mQuantity, and a negative stock does the same with no limit applied. Stock 0 sets
     * mQuantity to 0 and disables the selector.
     */
    private void populateQuantity(final IStorePageData.IStoreBaseFeedItemData entry){

        final String title = Utils.Strings.getTranslatedText(LMS_KEY_STORE_QUANTITY_SELECT, mOverrideTranslation, null);
        //Set Quantity Layout Name
        ((TextView)mQuantityLayout.findViewById(R.id.variant_name)).setText(title);

        if(entry != null){
            // Stock caps the quantity only when it is non-negative and not above the initial
            // quantity.
            if(entry.getInventoryStock() >= 0 && entry.getInventoryStock() <= mSelectedQuantity){
                mSelectionTextView.setText(String.valueOf(entry.getInventoryStock()));
                mQuantity = entry.getInventoryStock();
            } else {
                mSelectionTextView.setText(String.valueOf(mQuantity));
            }

            // The selector is disabled only when stock is exactly 0, since negative values do not
            // mean out of stock here.
            if(entry.getInventoryStock() == 0) {
                mQuantitySelectionLayout.setEnabled(false);
            } else {
                mQuantitySelectionLayout.setEnabled(true);
            }
        } else {
            mSelectionTextView.setText(String.valueOf(mQuantity));
            mQuantitySelectionLayout.setEnabled(true);
        }

        // Each call replaces the click listener, so the picker always uses the item from the most
        // recent call.
        mQuantitySelectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NumberPicker np = new NumberPicker(mContext);
                // Quantities start at 1, so the picker cannot choose 0 even though the stock cap
                // can set it.
                np.setMinValue(1);

                if(entry != null){
                    // When stock caps the quantity the picker runs from 1 to the stock and starts
                    // at it, e.g. 1 to 3 for stock 3.
                    if(entry.getInventoryStock() >= 0 && entry.getInventoryStock() <= mSelectedQuantity){
                        np.setMaxValue(entry.getInventoryStock());
                        np.setValue(entry.getInventoryStock());
                    } else {
                        // Otherwise the maximum is the stock, or 20 when stock is negative, but
                        // never below mQuantity; stock -1 with mQuantity 25 gives 1 to 25, and
                        // stock 50 gives 1 to 50.
                        np.setMaxValue(Math.max(entry.getInventoryStock() >= 0 ? entry.getInventoryStock() : 20, mQuantity));
                        np.setValue(mQuantity);
                    }
                } else {
                    // With no item the range is a fixed 1 to 20.
                    np.setMaxValue(20);
                    np.setValue(mQuantity);
                }

                // Blocking descendant focus keeps the picker's text field from taking focus, so
                // the value changes only by scrolling.
                np.setWrapSelectorWheel(false);
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(title);
                builder.setView(np);

                final AlertDialog dialog = builder.create();
                // Only the Done button writes the picked value to mQuantity and the label; closing
                // the dialog any other way keeps the old quantity.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.Strings.getTranslatedText(LME_KEY_STORE_VARIANT_DONE, mOverrideTranslation, null), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedQuantity = np.getValue() ;

                            mQuantity = selectedQuantity;
                            mSelectionTextView.setText(String.valueOf(selectedQuantity));
                        }
                });
                dialog.show();
            }
        });
    }

    /**
     * Left empty because the constructor already sets the content view and wires every view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    }

    /**
     * Returns the layout's current selections, in the form the constructor accepts as its
     * selections argument.
     */
    public int[] getVariantSelection()
    {
        return mVariationLayout.getVariantSelections();
    }

    /**
     * Returns true once any option index is not -1; an empty selections array returns false.
     */
    public boolean isAnyOptionSelected()
    {
        int[] selections = mVariationLayout.getVariantSelections();
        boolean isAnyOptionSelected = false;

        for(int selection : selections)
        {
            // -1 marks an option with no selection
            if(-1 != selection)
            {
                isAnyOptionSelected = true;
                break;
            }
        }
        return isAnyOptionSelected;
    }
}
