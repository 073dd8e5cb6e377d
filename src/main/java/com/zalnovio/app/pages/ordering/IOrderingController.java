package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

/**
 * The ordering page's controller as its screens see it: the menu feeds, the order and personal
 * details, and the steps from the menu to the order's result.
 */
public interface IOrderingController extends IFragmentListController<IOrderingPageData, IOrderingPageData.IOrderingFeedData> {

    /**
     * The ordering screens; the footer also takes ITEM_DETAILS, DELIVERY_DETAILS_ACTIVITY and
     * PAYPAL for its own look.
     */
    public enum FragmentType {
        MAIN, ITEM_DETAILS, ORDER, DELIVERY_OPTIONS, DELIVERY_DETAILS, DELIVERY_DETAILS_ACTIVITY, PAYMENT_OPTIONS,
        CREDIT_CARD_INFORMATION, PAYPAL, SUCCESS, FAILURE, DELETED_ORDER
    }

    /**
     * The checkout steps the header shows.
     */
    public enum Step {
        /**
         * Each checkout screen passes one of these to OrderingHeaderLayout.setStep.
         */
        DETAILS, PAYMENT, SUBMIT
    }

    public boolean getRelatedItems(IOrderingPageData.IOrderingFeedItemData excludedItem, View view, int itemsAmount, FragmentActivity activity);
    public void executeShare(FragmentActivity activity, IOrderingPageData.IOrderingFeedItemData itemData, boolean isShareToAppLink);
    public void openNextFragment(FragmentActivity activity, FragmentType nextFragmentType, boolean pushMainMenuToBackStack);
    public void displayDeliveryAreasDialog(Context context, boolean isDisplayedFromMenu);
    public boolean isPaymentProviderSupported();

    /**
     * @return true when the item started a new order
     */
    public boolean addItemToOrder(IOrderingPageData.IOrderingFeedItemData item, Context context);
    public void deleteOrder(Context context);
    /**
     * Screens change the returned order in place, for example its take-away flag and payment
     * provider, before opening the next screen.
     */
    public Order getOrder(Context context);
    public void savePersonalDetails(Context context, PersonalDetails personalDetails);
    public void savePersonalDetails(Context context);
    public PersonalDetails getPersonalDetails(Context context);
}
