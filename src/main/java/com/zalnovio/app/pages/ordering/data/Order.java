package com.zalnovio.app.pages.ordering.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The order being built on an ordering page: its lines, comments and tip, the delivery choice,
 * the payment provider picked, and what the checkout answered (order number or error code).
 */
public class Order implements Serializable {

    /**
     * These match the "type" values of OrderingPaymentProvider entries; NONE stands until a
     * provider is picked.
     */
    public static final int PROVIDER_TYPE_NONE = -1;
    public static final int PROVIDER_TYPE_PAYPAL = 0;
    public static final int PROVIDER_TYPE_STRIPE = 1;
    public static final int PROVIDER_TYPE_CASH = 3;

    private final ArrayList<IOrderingPageData.IOrderingFeedItemData> mOrderItems = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();
    /**
     * Each order gets its own session id, and clear() replaces it, so a sent order's id is not
     * reused for the next one.
     */
    private String mSessionId = UUID.randomUUID().toString();
    private boolean mNewItemAdded;
    private String mComments;
    private double mTip;
    private float mTotalPrice;
    private boolean mTakeAway;
    private int mPaymentProviderType = PROVIDER_TYPE_NONE;
    private String mPaymentProviderId;
    private String mOrderNumber;
    private String mErrorCode;
    private String[] mOrderDetailsForDisplay;

    /**
     * True until the first line is added.
     */
    public boolean isNewOrder() {
        return mOrderItems.isEmpty();
    }

    public void addOrderItem(IOrderingPageData.IOrderingFeedItemData item) {
        mOrderItems.add(item);
        // Stays true until a caller resets it with setNewItemAdded(false) or clear().
        mNewItemAdded = true;
    }

    public ArrayList<IOrderingPageData.IOrderingFeedItemData> getOrderItems() {
        // The live list, not a copy: changes made through it change isEmpty(), getPrice() and what
        // is sent.
        return mOrderItems;
    }

    public boolean isEmpty() {
        return mOrderItems.isEmpty();
    }

    /**
     * The lines' price: each line's unit price with its sub-options times its quantity.
     */
    public double getPrice() {
        double price = 0;
        for (IOrderingPageData.IOrderingFeedItemData item : mOrderItems) {
            // A line priced 4.50 with quantity 3 adds 13.50. An empty order gives 0. Tip, tax and
            // fees are not part of it.
            price += item.getTotalPricingValue() * item.getQuantity();
        }
        return price;
    }

    public String getCurrencySign() {
        // The first line's sign stands for the whole order. It is "" when there are no lines or
        // that line has none.
        return mOrderItems.isEmpty() || mOrderItems.get(0).getCurrencySign() == null ? "" : mOrderItems.get(0).getCurrencySign();
    }

    public JSONArray convertOrderToJSONArray() {
        JSONArray items = new JSONArray();
        for (IOrderingPageData.IOrderingFeedItemData item : mOrderItems) {
            // One entry per line, in the order the lines were added.
            items.put(item.convertSelectedToJSON());
        }
        return items;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public boolean isNewItemAdded() {
        return mNewItemAdded;
    }

    public void setNewItemAdded(boolean newItemAdded) {
        mNewItemAdded = newItemAdded;
    }

    public String getComments() {
        return mComments;
    }

    public void setComments(String comments) {
        mComments = comments;
    }

    public double getTip() {
        return mTip;
    }

    public void setTip(double tip) {
        mTip = tip;
    }

    /**
     * The total the order screen worked out (lines, tax, delivery fee and tip).
     */
    public float getTotalPrice() {
        return mTotalPrice;
    }

    public void setTotalPrice(float totalPrice) {
        // Stored as given; nothing here works it out from the lines.
        mTotalPrice = totalPrice;
    }

    public boolean isTakeAway() {
        return mTakeAway;
    }

    public void setTakeAway(boolean takeAway) {
        mTakeAway = takeAway;
    }

    public int getPaymentProviderType() {
        return mPaymentProviderType;
    }

    public void setPaymentProviderType(int type) {
        mPaymentProviderType = type;
    }

    public String getPaymentProviderId() {
        return mPaymentProviderId;
    }

    public void setPaymentProviderId(String id) {
        mPaymentProviderId = id;
    }

    public boolean isPaypalPayment() {
        return mPaymentProviderType == PROVIDER_TYPE_PAYPAL;
    }

    public boolean isStripePayment() {
        return mPaymentProviderType == PROVIDER_TYPE_STRIPE;
    }

    public boolean isCashPayment() {
        return mPaymentProviderType == PROVIDER_TYPE_CASH;
    }

    public String getOrderNumber() {
        return mOrderNumber;
    }

    public void serOrderNumber(String orderNumber) {
        mOrderNumber = orderNumber;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * The order screen's amounts as shown: sub total, delivery fee, tax, tip, total and the
     * amount to pay.
     */
    public void setOrderDetailsForDisplay(String subTotal, String shipping, String tax, String tip, String total, String paymentAmount) {
        // The array keeps this fixed order. clear() drops it.
        mOrderDetailsForDisplay = new String[] {subTotal, shipping, tax, tip, total, paymentAmount};
    }

    /**
     * Empties the order after it was sent, for a new one with a new session; the order number
     * stays for the success screen.
     */
    public void clear() {
        // The delivery choice, payment provider and error code are kept as well.
        mOrderItems.clear();
        mComments = null;
        mTip = 0;
        mTotalPrice = 0;
        mNewItemAdded = false;
        mOrderDetailsForDisplay = null;
        // A new session, so the next order is not sent under the sent one's id.
        mSessionId = UUID.randomUUID().toString();
    }
}
