package com.zalnovio.app.pages.ordering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

/**
 * Edits the delivery details outside the ordering page (from the payment screen): shows
 * OrderingDeliveryDetailsFragment for the details and order it is given, and answers the details
 * as typed under "PersonalDetails".
 */
public class OrderingDeliveryDetailsActivity extends FragmentActivity {

    public static final String EXTRA_PERSONAL_DETAILS = "PersonalDetails";
    public static final String EXTRA_ORDER = "Order";
    public static final String EXTRA_DELIVERY_AREAS = "DeliveryAreas";
    public static final String EXTRA_DELIVERY_HOURS = "DeliveryHours";

    private PersonalDetails mPersonalDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts afresh from its intent: the system can't re-create the fragment, which takes the
        // details in its constructor; the manifest keeps the activity across a rotation.
        super.onCreate(null);
        Intent intent = getIntent();
        mPersonalDetails = (PersonalDetails) intent.getSerializableExtra(EXTRA_PERSONAL_DETAILS);
        if (mPersonalDetails == null) {
            mPersonalDetails = new PersonalDetails();
        }
        Order order = (Order) intent.getSerializableExtra(EXTRA_ORDER);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                new OrderingDeliveryDetailsFragment(mPersonalDetails, order != null ? order : new Order(),
                        intent.getStringExtra(EXTRA_DELIVERY_AREAS), intent.getStringExtra(EXTRA_DELIVERY_HOURS))).commit();
    }

    /**
     * Answers the details the fragment read from its fields and closes.
     */
    public void closeActivity() {
        Intent result = new Intent();
        result.putExtra(EXTRA_PERSONAL_DETAILS, mPersonalDetails);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
