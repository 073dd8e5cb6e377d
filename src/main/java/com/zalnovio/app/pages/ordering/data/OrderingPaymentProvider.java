package com.zalnovio.app.pages.ordering.data;

import com.zalnovio.app.ParseUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A payment provider of an ordering menu, as its "payment.providers" entry gives it:
 * {"type": 0 PayPal | 1 Stripe | 3 cash, "id": ..., "data": {"publishableKey": ...}}. The entry is
 * sent back as is with the order.
 */
public class OrderingPaymentProvider implements Serializable {

    /**
     * The entry is kept as a String so the class stays serializable. getJson parses it again on
     * every call, so callers can't change the stored entry through what they get.
     */
    private final String mJson;
    private final int mProviderType;
    private final String mProviderId;
    private final String mPublishableKey;

    public OrderingPaymentProvider(JSONObject json) {
        mJson = json != null ? json.toString() : null;
        // A null entry, or one without "type", gives -1, the same as Order.PROVIDER_TYPE_NONE.
        mProviderType = json != null ? json.optInt("type", -1) : -1;
        mProviderId = json != null ? ParseUtils.getStringValueNotNull(json, "id", null) : null;
        JSONObject data = json != null ? json.optJSONObject("data") : null;
        mPublishableKey = data != null ? ParseUtils.getStringValueNotNull(data, "publishableKey", null) : null;
    }

    public int getProviderType() {
        return mProviderType;
    }

    public String getProviderId() {
        return mProviderId;
    }

    /**
     * Stripe's publishable key, or null.
     */
    public String getPublishableKey() {
        return mPublishableKey;
    }

    public JSONObject getJson() {
        try {
            return mJson != null ? new JSONObject(mJson) : null;
        } catch (Exception e) {
            // An entry that can't be parsed gives null, as a null entry does.
            return null;
        }
    }
}
