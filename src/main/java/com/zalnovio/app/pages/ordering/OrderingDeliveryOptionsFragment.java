/*
 * Offers a delivery row and a pickup row under the DETAILS step of the header. A tap records
 * take-away or not on the controller's order, then opens DELIVERY_DETAILS without pushing the main
 * menu onto the back stack.
 */
package com.zalnovio.app.pages.ordering;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * For a menu that allows pickup: delivery or pickup; either goes on to the delivery details.
 */
public class OrderingDeliveryOptionsFragment extends OrderingOptionsFragment {

    private static final String LMS_DELIVERY = "{$OrderingDeliveryOption}";
    private static final String LMS_PICKUP = "{$OrderingPickupOption}";

    public OrderingDeliveryOptionsFragment(IOrderingController controller) {
        super(controller);
    }

    @Override
    protected IOrderingController.Step getStep() {
        return IOrderingController.Step.DETAILS;
    }

    @Override
    protected void addOptions(LayoutInflater inflater, ViewGroup options) {
        // Delivery maps to takeAway false and pickup to true; the order of these two calls is the
        // order the rows appear on screen.
        addOption(inflater, options, LMS_DELIVERY, choose(false));
        addOption(inflater, options, LMS_PICKUP, choose(true));
    }

    /**
     * Each listener captures its own flag, so one factory serves both rows.
     */
    private View.OnClickListener choose(final boolean takeAway) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before navigating so that the following screens read the mode
                // just chosen; the details panel, for example, hides the address for pickup.
                mController.getOrder(getActivity()).setTakeAway(takeAway);
                mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
            }
        };
    }
}
