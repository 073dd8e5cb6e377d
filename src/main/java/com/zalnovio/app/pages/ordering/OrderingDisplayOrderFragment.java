/*
 * Shows the current order as a vertical list, with its total, a minimum-order notice and a
 * checkout footer. The order comes from the controller in onCreateView and is shared with
 * OrderAdapter, which reports totals through onPriceUpdate and item clicks through
 * onOrderItemSelected. A click opens a SubOptionsSelectionDialog on the entry returned by
 * cloneData. Update copies the edited fields back onto the order item, while Delete removes it
 * and, once the order is empty, deletes the order and opens the deleted-order screen. Checkout is
 * enabled only while the minimum is reached and the payment provider is supported.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.utils.KeyboardListenerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderingDisplayOrderFragment extends ConduitFragment implements OrderAdapter.OrderViewHolder.OnOrderClickListener{

    private final String TAG = getClass().getSimpleName();
    private IOrderingController mController;
    private OrderAdapter mOrderAdapter;
    private RecyclerView mRecyclerView;
    private View mBottomLayout;
    private TextView mTotalTitle;
    private TextView mTotal;
    private TextView mMinimumOrderView;
    private Order mOrder;
    private String mCurrencySign;
    private OrderingFooterLayout mCheckoutButton;

    public OrderingDisplayOrderFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_display_order_layout_rtl :
                R.layout.ordering_display_order_layout
                , container, false);

        mRecyclerView = (RecyclerView) layout.findViewById(R.id.order_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // The order is dereferenced at once for its currency sign, so getOrder must return an
        // order here.
        mOrder = mController.getOrder(getActivity());
        mCurrencySign = mOrder.getCurrencySign();
        mOrderAdapter = new OrderAdapter(mController, this, mCurrencySign, getFeedOverrideTranslation(), mOrder);
        mRecyclerView.setAdapter(mOrderAdapter);
        //set total value into view
        mBottomLayout = layout.findViewById(R.id.bottom_layout);
        mTotalTitle = (TextView)layout.findViewById(R.id.order_total_title);
        Utils.Strings.setTranslatedString(mTotalTitle, "{$OrderingTotal}", getFeedOverrideTranslation());
        mTotal = (TextView)layout.findViewById(R.id.order_total_value);
        // Shows the starting total computed by the adapter and stores it on the order.
        onPriceUpdate(mOrderAdapter.calculateTotalPrice());
        mMinimumOrderView = (TextView)layout.findViewById(R.id.minimum_order_title);
        IOrderingPageData.IOrderingFeedData feedData = mController.getActiveFeed();
        if(feedData != null) {
            double minimum = feedData.getMinimumOrder();
            // The minimum-order text is filled in only for a positive minimum; the pattern used
            // here asks for fixed two decimals, unlike the optional decimals of the total.
            if(minimum > 0){
                HashMap<String, String> params = new HashMap<>();
                String currency = mCurrencySign;
                // Escape the dollar sign so it stays literal when substituted
                if("$".equals(currency)) {
                    currency = "\\$";
                }
                // If formatNumber throws, the plain String.valueOf text is kept, for example
                // "15.0".
                String value = String.valueOf(minimum);
                try {
                    value = Injector.getInstance().inject(ILocalization.class).formatNumber((float)minimum, "###,###,###,###,###.00");
                }catch (Exception e){
                    Utils.Log.e(TAG, "failed to format minimum value", e);
                }
                params.put("amount", currency + value);
                Utils.Strings.setTranslatedString(mMinimumOrderView, "{$OrderingMinimumOrderTitle}", null, params);
            }
        }

        mCheckoutButton = (OrderingFooterLayout)layout.findViewById(R.id.ordering_footer_layout);
        // Sets the enabled state of checkout and the visibility of the minimum notice from the
        // adapter's minimum check.
        enableCheckoutButton();
        mCheckoutButton.setOrder(mOrder);
        mCheckoutButton.setFragmentType(IOrderingController.FragmentType.ORDER);
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutSelected();
            }
        });
        LayoutApplier.getInstance().applyColors(layout);

        addOnSizeChangeListener();

        return layout;
    }

    private void addOnSizeChangeListener()
    {
        // Hides the bottom total and checkout area while the soft keyboard is shown, and brings it
        // back when the keyboard is hidden; the listener is registered under the activity's simple
        // class name.
        KeyboardListenerManager.getInstance().addSoftKeyboardListener(new KeyboardListenerManager.SoftKeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                mBottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyBoardShown() {
                mBottomLayout.setVisibility(View.GONE);
            }
        }, getActivity().getClass().getSimpleName());
    }

    // Called when an item in the order list is selected
    @Override
    public void onOrderItemSelected(final IOrderingPageData.IOrderingFeedItemData orderEntry, final int position) {
        // The dialog edits this copy, so the order item changes only when Update copies the fields
        // back.
        IOrderingPageData.IOrderingFeedItemData entry = orderEntry.cloneData();
        SubOptionsSelectionDialog dialog = new SubOptionsSelectionDialog(getActivity(),R.style.verificationDialogStyle, entry, getFeedOverrideTranslation(), true, new SubOptionsSelectionDialog.ItemActionButtonListener(){

            @Override
            public void OnDeleteButtonClicked() {
                ArrayList<IOrderingPageData.IOrderingFeedItemData> orderItems = mOrder.getOrderItems();
                // Removes the clicked position from the list returned by getOrderItems, then
                // reports the delete with action type 2 and the empty flag.
                orderItems.remove(position);
                boolean emptyOrder = orderItems.isEmpty();
                sendCartInteractionUsage(orderEntry, 2, emptyOrder);
                if (emptyOrder) {
                    mController.deleteOrder(getActivity());
                    mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELETED_ORDER, false);
                }
                mOrderAdapter.onItemChanged();
                enableCheckoutButton();
            }

            @Override
            public void OnUpdateButtonClicked() {
                // Copies comments, quantity and sub-options from the edited copy, refreshes the
                // list and reports action type 3.
                orderEntry.setComments(entry.getComments());
                orderEntry.setQuantity(entry.getQuantity());
                orderEntry.setSubOptions(entry.getSubOptions());
                mOrderAdapter.onItemChanged();
                sendCartInteractionUsage(orderEntry, 3, false);
                enableCheckoutButton();
            }

            @Override
            public void OnAddButtonClicked() {

            }});
        dialog.show();
    }

    private void enableCheckoutButton()
    {
        // Checkout needs both a reached minimum and a supported payment provider, but the minimum
        // notice depends only on the minimum.
        boolean checkoutEnabled = mOrderAdapter.isReachedMinimumOrder();
        mCheckoutButton.setFooterEnabled(mController.isPaymentProviderSupported() && checkoutEnabled);
        if(checkoutEnabled){
            mMinimumOrderView.setVisibility(View.GONE);
        } else {
            mMinimumOrderView.setVisibility(View.VISIBLE);
        }
    }

    private void sendCartInteractionUsage(IOrderingPageData.IOrderingFeedItemData entry, int actionType, boolean emptyOrder)
    {
        Utils.Usages.sendCartInteractionUsage(actionType, mOrder.getSessionId(), mController.getActiveFeed().getParentId(), null, entry.getId(), false, emptyOrder, -1);
    }

    public void onCheckoutSelected() {
        mCheckoutButton.sendUsage();
        IOrderingPageData.IOrderingFeedData feedData = mController.getActiveFeed();
        // When pickup is allowed, the user first chooses a delivery option; otherwise checkout
        // goes straight to delivery details.
        if (feedData.isAllowPickup()) {
            mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_OPTIONS, false);
        } else {
            mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
        }

    }

    @Override
    public void onPriceUpdate(float updatedPrice) {
        // The total uses optional decimals, and the float value is also written to the order as
        // its total price.
        mTotal.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber(updatedPrice, "###,###,###,###,###.##"));
        mOrder.setTotalPrice(updatedPrice);
    }

    protected JSONObject getFeedOverrideTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }
}
