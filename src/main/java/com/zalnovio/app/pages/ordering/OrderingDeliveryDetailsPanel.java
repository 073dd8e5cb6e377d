/*
 * Shows the current personal details as one multi-line text, and has a button that opens
 * OrderingDeliveryDetailsActivity to edit them. setSources must run first: it stores the
 * controller and activity that displayDeliveryDetails reads, then calls displayDeliveryDetails
 * once itself. A click packs the details, the order, and the active feed's delivery areas and
 * hours into the intent extras. The fragment passed in starts the activity, so the edited details
 * arrive in that fragment's onActivityResult.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

/**
 * The delivery details on the payment screen, one per line (the address only for delivery), and
 * a button that edits them in OrderingDeliveryDetailsActivity; the edited details come back to the
 * fragment's onActivityResult (request code 0).
 */
public class OrderingDeliveryDetailsPanel extends LinearLayout {

    private static final String LMS_EDIT = "{$OrderingEditDeliveryDetails}";

    private IOrderingController mController;
    private Activity mActivity;

    public OrderingDeliveryDetailsPanel(Context context) {
        super(context);
        buildLayout();
    }

    public OrderingDeliveryDetailsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    /**
     * Both constructors call this method, which inflates the panel's children into the panel
     * itself. Passing a null translation labels the edit button with no feed override.
     */
    private void buildLayout() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.ordering_delivery_details_panel, this);
        Utils.Strings.setTranslatedString((TextView) findViewById(R.id.edit_delivery_details), LMS_EDIT, null);
    }

    /**
     * Starting the activity from the fragment, not the activity, sends the result to the
     * fragment's onActivityResult under request code 0.
     */
    public void setSources(IOrderingController controller, Activity activity, final Fragment fragment) {
        mController = controller;
        mActivity = activity;
        findViewById(R.id.edit_delivery_details).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, OrderingDeliveryDetailsActivity.class);
                intent.putExtra(OrderingDeliveryDetailsActivity.EXTRA_PERSONAL_DETAILS, mController.getPersonalDetails(mActivity));
                intent.putExtra(OrderingDeliveryDetailsActivity.EXTRA_ORDER, mController.getOrder(mActivity));
                // The controller must have an active feed by the time of the click, because its
                // delivery areas and hours are read here without a null check.
                intent.putExtra(OrderingDeliveryDetailsActivity.EXTRA_DELIVERY_AREAS, mController.getActiveFeed().getDeliveryAreas());
                intent.putExtra(OrderingDeliveryDetailsActivity.EXTRA_DELIVERY_HOURS, mController.getActiveFeed().getDeliveryHours());
                fragment.startActivityForResult(intent, 0);
            }
        });
        displayDeliveryDetails();
    }

    /**
     * Reads fresh details and the order on each call, so calling it again after an edit shows the
     * new values. It uses the fields set in setSources, so it must not run before that method.
     */
    public void displayDeliveryDetails() {
        PersonalDetails details = mController.getPersonalDetails(mActivity);
        Order order = mController.getOrder(mActivity);
        StringBuilder text = new StringBuilder();
        append(text, details.getFullName());
        append(text, details.getPhoneNumber());
        append(text, details.getEmail());
        // A take-away order leaves out all five address lines, because only a delivery needs them.
        if (!order.isTakeAway()) {
            append(text, details.getAddress1());
            append(text, details.getAddress2());
            append(text, details.getCity());
            append(text, details.getState());
            append(text, details.getZipCode());
        }
        ((TextView) findViewById(R.id.delivery_details_text)).setText(text.toString());
    }

    /**
     * Blank values are skipped, and a newline goes only between two values. For example, name "A",
     * a blank phone and email "e" give "A\ne", with no empty line and no leading newline.
     */
    private static void append(StringBuilder text, String line) {
        if (!Utils.Strings.isBlankString(line)) {
            text.append(text.length() > 0 ? "\n" : "").append(line);
        }
    }
}
