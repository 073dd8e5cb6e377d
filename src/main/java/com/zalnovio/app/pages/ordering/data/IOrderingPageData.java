package com.zalnovio.app.pages.ordering.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ordering page: each content is a menu feed (categories and items) fetched through
 * ORDERING_CLIENT_ITEM_GET. The page also holds the order being built and the user's personal
 * details.
 */
public interface IOrderingPageData extends IPageData<IOrderingPageData.IOrderingFeedData> {

    /**
     * The header of one menu level.
     */
    public interface IOrderingHeader {
        public String getName();
        public String getDescription();
        /**
         * The header image, name and subtitle describe the level as a whole, not a single item.
         */
        public String getHeaderImage();
        public String getSubtitle();

        /**
         * "1" for the menu's root.
         */
        public String getType();
        public String getCurrencySign();
    }

    /**
     * One menu level: its categories and items, with the delivery details, taxes and payment
     * providers the menu's answer gave.
     */
    public interface IOrderingFeedData extends IPageData.IPageFeedData<IOrderingHeader, IOrderingFeedItemData> {
        /**
         * Delivery areas and hours are sent as text to the delivery details screen.
         */
        public String getDeliveryAreas();
        public String getDeliveryHours();
        public String getDeliveryPhone();
        public double getShippingPrice();
        public boolean isTaxPriceFixed();
        public boolean isShippingPriceFixed();
        public double getTaxPrice();
        public double getMinimumOrder();

        /**
         * Payment providers by type (0 PayPal, 1 Stripe, 3 cash), or null before any payment
         * data came.
         */
        public HashMap<Integer, OrderingPaymentProvider> getPaymentProvidersMap();
        public String getCollectionId();
        public String getParentId();
        public IOrderingFeedData clone();

        /**
         * Makes this feed the level below the given category.
         */
        public void extractDataFromItem(IOrderingFeedItemData item);
        /**
         * A menu that allows pickup offers delivery or pickup before the delivery details.
         */
        public boolean isAllowPickup();
        /**
         * Each of these is null when the menu lacks that provider, and the payment options screen
         * then shows no row for it.
         */
        public OrderingPaymentProvider getStripePaymentProvider();
        public OrderingPaymentProvider getCashPaymentProvider();
        public OrderingPaymentProvider getPaypalPaymentProvider();
    }

    /**
     * A menu entry: a category (isItem false) or an item to order, with its sub-options, the
     * chosen quantity and comments.
     */
    public interface IOrderingFeedItemData {
        public String getHeaderImage();
        public String getThumbnailImage();
        public String getMainImage();
        public String getId();
        public String getName();
        public String getDescription();
        public boolean isItem();
        public String getType();
        public String getDetails();
        public String getCurrencySign();
        public double getPriceValue();

        /**
         * The price with the selected sub-options, for one unit.
         */
        public double getTotalPricingValue();
        public double getShippingPrice();
        public boolean isTaxPriceFixed();
        public boolean isShippingPriceFixed();
        public double getTaxPrice();
        public ArrayList<String> getImageGallery();
        public String getCollectionId();
        public String getParentId();
        public ArrayList<ISubOption> getSubOptions();
        public void setSubOptions(ArrayList<ISubOption> newSubOptions);
        public String getComments();
        public void setComments(String comments);
        public void setQuantity(int qnt);
        public int getQuantity();
        public void clearUserSelections();
        public IOrderingFeedItemData cloneData();

        /**
         * The item as an order line: id, quantity, comments and the selected sub-option items.
         */
        public JSONObject convertSelectedToJSON();
    }

    /**
     * A choice of an item (e.g. size), single or multiple selection.
     */
    public interface ISubOption {
        public String getId();
        public String getName();
        public ArrayList<ISubOptionItem> getItems();
        /**
         * Single selection allows only one selected item, which getSelectedItem returns.
         */
        public boolean isSingleSelection();
        public boolean isEmptySelection();
        public ISubOptionItem getSelectedItem();
        public String getSelectedItemNames();
        public ArrayList<ISubOptionItem> getSelectedItems();
        public void deselectAllItems();
        public void clearUserSelections();
        public String[] getItemNames();
        public JSONArray convertSelectedToJSONArray();
        public ISubOption cloneData();
    }

    public interface ISubOptionItem {

        /**
         * UNCHANGED follows the item's default ("selected"); the others are the user's choice.
         */
        public enum UserSelection {
            /**
             * UNCHANGED lets the default stand, so an item can count as selected without the user
             * touching it.
             */
            UNCHANGED, SELECTED, DESELECTED
        }

        public String getId();
        public String getName();
        public boolean isSelectedByDefault();
        public void setUserSelection(UserSelection newUserSelection);
        public UserSelection getUserSelection();
        public ISubOptionItem cloneData();
        public boolean isChangeBuyUser();
        public double getPriceValue();
    }

    /**
     * A page holding the given feed, sharing this page's order.
     */
    public IOrderingPageData cloneData(IOrderingFeedData newFeed);
    public IOrderingFeedData createFeed(IOrderingFeedItemData item);
    public void setDialogDisplayed(boolean isDisplayed);
    public boolean isDeliveryDialogDisplayed();
    /**
     * The order being built on this page; cloneData passes it on to pages for deeper menu levels.
     */
    public void setOrder(Order order);
    public Order getOrder();
    public PersonalDetails getPersonalDetails();
    public void setPersonalDetails(PersonalDetails details);
}
