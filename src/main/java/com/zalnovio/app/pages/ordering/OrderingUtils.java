/*
 * Static helpers shared by the ordering screens: they fill up to four related-item tiles, format
 * sub-option names with a styled price suffix, and build the delivery areas dialog. Related-item
 * tiles use the same blank-check and price rules as the list rows. Their clicks route back through
 * the controller by the item's index in the active feed. The span helpers build on
 * getNameWithPrice, joining its output either into one comma-separated sequence or into an array.
 * The dialog helper only builds and wires the dialog; showing it is left to the caller.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedItemData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOptionItem;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderingUtils {

    public static void populateRelatedItemsView(View view, final ArrayList<IOrderingFeedItemData> relatedItems,final IOrderingController controller, final FragmentActivity activity) {
        View itemView1 = view.findViewById(R.id.ordering_item_details_related_item1);
        View itemView2 = view.findViewById(R.id.ordering_item_details_related_item2);
        View itemView3 = view.findViewById(R.id.ordering_item_details_related_item3);
        View itemView4 = view.findViewById(R.id.ordering_item_details_related_item4);
        
        // All four slots are hidden first, so slots left over from a longer earlier list do not
        // stay visible.
        itemView1.setVisibility(View.GONE);
        itemView2.setVisibility(View.GONE);
        itemView3.setVisibility(View.GONE);
        itemView4.setVisibility(View.GONE);
        // Cases fall through: a size of 3 fills slots 3, 2 and 1 in that order. A size of 0 or
        // more than 4 reaches only default, which leaves every slot hidden.
        switch(relatedItems.size()) {
        case 4:
            populateRelatedItemView(itemView4, relatedItems.get(3));
            itemView4.setOnClickListener(new OnClickListener() {            
                @Override
                public void onClick(View v) {
                    // At tap time, the click resolves the related item to its index in the active
                    // feed and opens it through the controller, passing false.
                    controller.onItemClicked(activity, controller.getActiveFeed().getItemIndex(relatedItems.get(3)), false);
                }
            });
        case 3:
            populateRelatedItemView(itemView3, relatedItems.get(2));
            itemView3.setOnClickListener(new OnClickListener() {            
                @Override
                public void onClick(View v) {
                    controller.onItemClicked(activity, controller.getActiveFeed().getItemIndex(relatedItems.get(2)), false);
                }
            });
        case 2:
            populateRelatedItemView(itemView2, relatedItems.get(1));
            itemView2.setOnClickListener(new OnClickListener() {            
                @Override
                public void onClick(View v) {
                    controller.onItemClicked(activity, controller.getActiveFeed().getItemIndex(relatedItems.get(1)), false);
                }
            });
        case 1:
            populateRelatedItemView(itemView1, relatedItems.get(0));
            itemView1.setOnClickListener(new OnClickListener() {            
                @Override
                public void onClick(View v) {
                    controller.onItemClicked(activity, controller.getActiveFeed().getItemIndex(relatedItems.get(0)), false);
                }
            });
        default:
            //do nothing
            break;
        }
    }
    
    private static void populateRelatedItemView(View relatedItemView, IOrderingFeedItemData relatedItem) {
        // Making the slot visible here undoes the hiding done by populateRelatedItemsView.
        relatedItemView.setVisibility(View.VISIBLE);
        
        EllipsizingTextView name = (EllipsizingTextView) relatedItemView.findViewById(R.id.name);
        ImageView image = (ImageView) relatedItemView.findViewById(R.id.image);
        ImageView defaultImage = (ImageView) relatedItemView.findViewById(R.id.default_image);
        
        setValueIfNotEmpty(name, relatedItem.getName());
        
        TextView price = (TextView) relatedItemView.findViewById(R.id.price);
        
        // Same price rule as the list rows: hidden for 0.0 or NaN, otherwise the currency sign
        // plus the localized number.
        if (relatedItem.getPriceValue() != 0.0 && !Double.isNaN(relatedItem.getPriceValue())) {
            price.setVisibility(View.VISIBLE);
            double priceVal = relatedItem.getPriceValue();
            String priceStr = relatedItem.getCurrencySign();
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            priceStr += localization.formatNumber((float) priceVal);
            setValueIfNotEmpty(price, priceStr);
        } else {
            price.setVisibility(View.GONE);
        }
        
        TextView description = (TextView) relatedItemView.findViewById(R.id.description);
        
        description.setVisibility(View.GONE);
        String descriptionStr = relatedItem.getDescription();
        if (!Strings.isBlankString(descriptionStr)) {
            description.setText(descriptionStr);
            description.setVisibility(View.VISIBLE);
        }
        
        // A blank thumbnail only shows the default image; the image view's own visibility is left
        // as the layout set it.
        if (Strings.isBlankString(relatedItem.getThumbnailImage())) {
            defaultImage.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().loadImage(image, relatedItem.getThumbnailImage());
            defaultImage.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the view and sets its text when content is not blank, and hides it and returns null
     * when content is blank. A null view comes back as null with nothing changed. Views that are
     * not TextViews only get their visibility set.
     */
    private static View setValueIfNotEmpty(View view, String content) {
        if (view != null) {
            if (!Utils.Strings.isBlankString(content)) {
                view.setVisibility(View.VISIBLE);
                if (view instanceof TextView) {
                    ((TextView)view).setText(content);
                }
            } else {
                view.setVisibility(View.GONE);
                return null;
            }
        }
        return view;
    }
    
    public static SpannableString getNameWithPrice(int textSize, ISubOptionItem item, String currencySign) {
        SpannableString ssb;
        
        String name = item.getName();
        ssb = new SpannableString(name);
        double price = item.getPriceValue();
        // Only a positive price adds a suffix; zero, negative or NaN prices leave the bare name.
        // For example, name "Cheese" with price 3.5 and sign "$" gives "Cheese (+$3.50)". %.2f
        // uses the default locale, so the decimal separator can differ.
        if (price > 0) {
            String priceStr = " (+" + currencySign + String.format("%.2f", price) + ")";
            ssb = new SpannableString(name + priceStr);
            // The span starts one past the name to skip the space: for "Cheese (+$3.50)" it covers
            // indices 7 to 15, that is "(+$3.50)".
            int priceStrStart = name.length() + 1;
            int priceStrEnd = ssb.length();
            
            int priceTextColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subTxt", "default");
            ssb.setSpan(new ForegroundColorSpan(priceTextColor), priceStrStart , priceStrEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The one-argument AbsoluteSizeSpan treats textSize as pixels, so callers must pass a
            // pixel size.
            ssb.setSpan(new AbsoluteSizeSpan(textSize), priceStrStart , priceStrEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return ssb;
    }
    
    public static CharSequence getNamesWithPrices(int textSize, ArrayList<ISubOptionItem> items, String currencySign) {
        // Returns null for a null or empty list. Otherwise items are joined with ", " and each
        // keeps its spans, for example "Cheese (+$3.50), Olives".
        CharSequence result = null;
        if (items != null) {
            for (ISubOptionItem item : items) {
                SpannableString itemNameWithPrice = getNameWithPrice(textSize, item, currencySign);
                if (result == null) {
                    result = itemNameWithPrice;
                } else {
                    result = TextUtils.concat(result, ", ", itemNameWithPrice);
                }
            }
        }
        return result;
    }
    
    public static SpannableString[] getNamesWithPricesArray(int textSize, ArrayList<ISubOptionItem> items, String currencySign) {
        // Unlike getNamesWithPrices, items must be non-null here; an empty list gives an empty
        // array.
        SpannableString[] result = new SpannableString[items.size()];
        
        for (int i=0; i<items.size(); i++) {
            ISubOptionItem item = items.get(i);
            result[i] = getNameWithPrice(textSize, item, currencySign);
        }
        
        return result;
    }
    
    public static Dialog displayDeliveryAreaDialog(Context context, JSONObject translations, String areas, String hours) {
        // Built with no title bar and cancelled by an outside touch; the caller must call show.
        final Dialog deliveryAreaDialog = new Dialog(context, R.style.verificationDialogStyle);
        deliveryAreaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout choice follows the app's RTL flag at call time.
        boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();
        int dialogLayoutId = isRTL ? R.layout.ordering_delivery_areas_dialog_rtl : R.layout.ordering_delivery_areas_dialog;
        
        deliveryAreaDialog.setContentView(dialogLayoutId);
        deliveryAreaDialog.setCanceledOnTouchOutside(true);
        
        View mainLayout = deliveryAreaDialog.findViewById(R.id.main_layout);        
        LayoutApplier.getInstance().applyColors(mainLayout);
        
        TextView areaTitle = (TextView) deliveryAreaDialog.findViewById(R.id.delivery_areas_title);
        Strings.setTranslatedString(areaTitle, "{$OrderingDeliveryAreaTitle}", translations);
        
        TextView areaDescTextView = (TextView) deliveryAreaDialog.findViewById(R.id.delivery_areas_description);
        // Area and hour texts are set as given, while the two titles are translated using the
        // passed translations.
        Strings.setTextToTextView(areas, areaDescTextView); 
        
        TextView hoursTitle = (TextView) deliveryAreaDialog.findViewById(R.id.delivery_hours_title);
        Strings.setTranslatedString(hoursTitle, "{$OrderingDeliveryHoursTitle}", translations);
        
        TextView hoursDescTextView = (TextView) deliveryAreaDialog.findViewById(R.id.delivery_hours_description);
        Strings.setTextToTextView(hours, hoursDescTextView);
        
        ImageView closeImage = (ImageView) deliveryAreaDialog.findViewById(R.id.close);
        // The close icon dismisses the dialog.
        closeImage.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                deliveryAreaDialog.dismiss();
            }
        });
        
        return deliveryAreaDialog;
    }
}
