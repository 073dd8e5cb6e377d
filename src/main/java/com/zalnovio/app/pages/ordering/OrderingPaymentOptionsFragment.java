/*
 * Under the PAYMENT step header, adds one row for each payment provider the active feed has, in
 * the order PayPal, card, cash, and skips any provider that is absent. A tap copies the provider's
 * type and id onto the order. Whichever provider was picked, it then opens CREDIT_CARD_INFORMATION
 * without pushing the main menu onto the back stack.
 */
package com.zalnovio.app.pages.ordering;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;

/**
 * For a menu with several payment providers: one row per provider (PayPal, card, cash); the one
 * picked goes on the order and the payment screen follows.
 */
public class OrderingPaymentOptionsFragment extends OrderingOptionsFragment {

    private static final String LMS_PAYPAL = "{$OrderingPaymentPaypal}";
    private static final String LMS_CARD = "{$OrderingPaymentCreditCard}";
    private static final String LMS_CASH = "{$OrderingPaymentCash}";

    public OrderingPaymentOptionsFragment(IOrderingController controller) {
        super(controller);
    }

    @Override
    protected IOrderingController.Step getStep() {
        return IOrderingController.Step.PAYMENT;
    }

    @Override
    protected void addOptions(LayoutInflater inflater, ViewGroup options) {
        // The active feed is read here without a null check, so it must exist before this screen
        // builds its view.
        addProvider(inflater, options, mController.getActiveFeed().getPaypalPaymentProvider(), LMS_PAYPAL);
        addProvider(inflater, options, mController.getActiveFeed().getStripePaymentProvider(), LMS_CARD);
        addProvider(inflater, options, mController.getActiveFeed().getCashPaymentProvider(), LMS_CASH);
    }

    private void addProvider(LayoutInflater inflater, ViewGroup options, final OrderingPaymentProvider provider, String key) {
        // A missing provider adds no row; if all three are missing, the screen shows only its
        // header.
        if (provider == null) {
            return;
        }
        addOption(inflater, options, key, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Order order = mController.getOrder(getActivity());
                // Both the type and the id are copied, so the order records the kind of provider
                // as well as which provider it is.
                order.setPaymentProviderType(provider.getProviderType());
                order.setPaymentProviderId(provider.getProviderId());
                // Every provider leads to the same next screen.
                mController.openNextFragment(getActivity(), IOrderingController.FragmentType.CREDIT_CARD_INFORMATION, false);
            }
        });
    }
}
