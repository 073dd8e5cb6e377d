/*
 * Static helpers for store pages. One group fills up to four fixed related-item slots in a layout.
 * Another resolves localization keys through ILocalization with a feed's custom translation. A
 * third filters item variants down to those available. populateRelatedItemsView first hides every
 * slot, then fills one slot per item through populateRelatedItemView. That method relies on
 * setValueIfNotEmpty to show or hide each text field.
 */
package com.zalnovio.app.pages.store;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.VariationLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StoreUtils {

    public static void populateRelatedItemsView(View rootView, final List<IStorePageData.IStoreFeedItemData> items,
                                                final IStoreController controller, final FragmentActivity activity) {

        // All four slot ids must exist under rootView; a null lookup would throw on the
        // setVisibility calls below.
        View relatedItem1 = rootView.findViewById(R.id.store_item_details_related_item1);
        View relatedItem2 = rootView.findViewById(R.id.store_item_details_related_item2);
        View relatedItem3 = rootView.findViewById(R.id.store_item_details_related_item3);
        View relatedItem4 = rootView.findViewById(R.id.store_item_details_related_item4);


        // Hiding every slot first ensures that slots past the item count stay hidden when the
        // layout is reused with fewer items.
        relatedItem1.setVisibility(View.GONE);
        relatedItem2.setVisibility(View.GONE);
        relatedItem3.setVisibility(View.GONE);
        relatedItem4.setVisibility(View.GONE);

        // Cases fall through from high to low. For example, size 3 enters case 3, fills slot 3,
        // then slots 2 and 1, and stops at the break under case 1. Sizes 0 and above 4 reach
        // default and leave all slots hidden.
        switch (items.size()) {
            case 0:
            default:
                break;
            case 4:
                populateRelatedItemView(relatedItem4, items.get(3));;
                relatedItem4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item's index is looked up in the active feed at click time rather
                        // than when the view is built. The active feed must be an IStoreFeedData
                        // for the cast to succeed.
                        controller.onItemClicked(activity, ((IStorePageData.IStoreFeedData) controller.getActiveFeed()).getItemIndex(items.get(3)), false /*processUrl*/);
                    }
                });
            case 3:
                populateRelatedItemView(relatedItem3, items.get(2));
                relatedItem3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.onItemClicked(activity, ((IStorePageData.IStoreFeedData) controller.getActiveFeed()).getItemIndex(items.get(2)), false /*processUrl*/);
                    }
                });
            case 2:
                populateRelatedItemView(relatedItem2, items.get(1));
                relatedItem2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.onItemClicked(activity, ((IStorePageData.IStoreFeedData) controller.getActiveFeed()).getItemIndex(items.get(1)), false /*processUrl*/);
                    }
                });
            case 1:
                populateRelatedItemView(relatedItem1, items.get(0));
                relatedItem1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.onItemClicked(activity, ((IStorePageData.IStoreFeedData) controller.getActiveFeed()).getItemIndex(items.get(0)), false /*processUrl*/);
                    }
                });
                break;
        }
    }

    /**
     * Makes the slot visible, then shows or hides its name and price depending on their values;
     * loads the thumbnail when one is present.
     */
    private static void populateRelatedItemView(View root, IStorePageData.IStoreFeedItemData data) {
        root.setVisibility(View.VISIBLE);
        EllipsizingTextView name = (EllipsizingTextView) root.findViewById(R.id.catalog_name);
        ImageView image = (ImageView) root.findViewById(R.id.catalog_item_image);
        ImageView imageDefault = (ImageView) root.findViewById(R.id.catalog_item_default_image);
        setValueIfNotEmpty(name, data.getName());
        TextView itemPrice = (TextView) root.findViewById(R.id.catalog_item_price);
        // As in the purchase screen, a zero or NaN price hides the price view.
        if(data.getPriceValue() == 0 || Double.isNaN(data.getPriceValue())){
            itemPrice.setVisibility(View.GONE);
        }else{
            itemPrice.setVisibility(View.VISIBLE);
            setValueIfNotEmpty(itemPrice, data.getCurrencySign() + Injector.getInstance().inject(ILocalization.class)
                    .formatNumber((float) data.getPriceValue()));
        }
        // Only the placeholder's visibility changes here; the real image view's visibility is left
        // as the layout defines it.
        if (Utils.Strings.isBlankString(data.getThumbnailImage())) {
            imageDefault.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().loadImage(image, data.getThumbnailImage());
            imageDefault.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the view when it is non-null and the value is non-blank, otherwise null; callers in
     * this class ignore the result. A view that is not a TextView only has its visibility toggled.
     */
    private static View setValueIfNotEmpty(View view, String value) {
        if (view != null) {
            if (!Utils.Strings.isBlankString(value)) {
                view.setVisibility(View.VISIBLE);

                if (view instanceof TextView) {
                    ((TextView) view).setText(value);
                }

                return view;
            } else {
                view.setVisibility(View.GONE);
            }
        }

        return null;
    }



    //------------ translations:

    public static void setTranslatedString(TextView textView, String id, JSONObject customTranslation){
        // Equivalent to the four-argument overload with null dynamicValues.
        textView.setText(getTranslatedText(id, customTranslation, null));
    }

    public static String getTranslatedText(String id, JSONObject customTranslation, HashMap<String, String> dynamicValues) {
        // All translation lookups here go through this single call, and dynamicValues is passed on
        // unchanged.
        return Injector.getInstance().inject(ILocalization.class).getTranslatedString(id, customTranslation, dynamicValues);
    }

    public static void setTranslatedString(TextView textView, String id, JSONObject customTranslation, HashMap<String, String> dynamicValues){
        textView.setText(getTranslatedText(id, customTranslation, dynamicValues));
    }

    // returns a list of the item's variant, which only contains available variants.
    public static ArrayList<IStorePageData.IStoreItemVariant>
        removeUnavailableVariants(ArrayList<IStorePageData.IStoreItemVariant> variants){
        // Works on a copy, so the caller's list is never modified; removing through the iterator
        // avoids a ConcurrentModificationException during the loop.
        ArrayList<IStorePageData.IStoreItemVariant> lst
                    = new ArrayList<IStorePageData.IStoreItemVariant>(variants);

        Iterator<IStorePageData.IStoreItemVariant> iterator = lst.iterator();
        while (iterator.hasNext()) {
            IStorePageData.IStoreItemVariant variant = iterator.next();
            // A variant is kept only when its stock is non-zero and its status is 0. For example,
            // stock 5 with status 0 is kept, stock 5 with status 1 is dropped, and stock 0 is
            // dropped; a stock of -1 with status 0 is kept.
            if (variant.getInventoryStock() == 0 || variant.getInventoryStatus() != 0) {
                iterator.remove();
            }
        }
        return lst;
    }
}
