/*
 * Shows the confirmation screen after an order is submitted: the header set to the SUBMIT step,
 * translated success texts, the order number, the delivery phone and a way back to the menu. All
 * data comes from the IOrderingController given to the constructor, which must already hold an
 * order and an active feed when onCreateView runs. Every translated text uses the active feed's
 * custom translation as overrides.
 */
package com.zalnovio.app.pages.ordering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.IOrderingController.Step;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.Order;

import java.util.HashMap;

import org.json.JSONObject;

public class OrderingSuccessFragment extends ConduitFragment {

    public static final String LMS_BACK_TO_MENU = "{$OrderingBackToMenu}";

    private static final String LMS_ORDER_NUMBER = "{$OrderingReservationNumber}";
    private static final String LMS_RESERVATION_HAS_BEEN_SENT_TO_US = "{$OrderingReservationSent}";
    private static final String LMS_SENT_AN_EMAIL = "{$OrderingsSentAnEmailConfirmation}";
    private static final String LMS_SUCCESS = "{$OrderingSuccess}";
    
    private IOrderingController mController;
    
    public OrderingSuccessFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ordering_success_page, container, false);
        
        OrderingHeaderLayout headerLayout = (OrderingHeaderLayout) view.findViewById(R.id.ordering_header_layout);
        headerLayout.setStep(Step.SUBMIT);
        
        Strings.setTranslatedString((TextView) view.findViewById(R.id.title), LMS_SUCCESS, getFeedOverrideTranslation());
        Strings.setTranslatedString((TextView) view.findViewById(R.id.on_the_way), LMS_RESERVATION_HAS_BEEN_SENT_TO_US, getFeedOverrideTranslation());
            
        // getOrder must return an order here; its number fills the "number" variable of the
        // reservation-number text.
        Order order = mController.getOrder(getActivity());
        
        TextView number = (TextView) view.findViewById(R.id.reservation_number);
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("number", order.getOrderNumber());
        Strings.setTranslatedString(number, LMS_ORDER_NUMBER, getFeedOverrideTranslation(), vars);
        
        Strings.setTranslatedString((TextView) view.findViewById(R.id.email), LMS_SENT_AN_EMAIL, getFeedOverrideTranslation());
        
        TextView phoneNumberTextView = (TextView) view.findViewById(R.id.phone_number);
        ImageView phoneIcon = (ImageView) view.findViewById(R.id.phone_icon);
        String phoneNumber = mController.getActiveFeed().getDeliveryPhone();
        Strings.setTextToTextView(phoneNumber, phoneNumberTextView);
        // One listener serves both the phone number text and its icon, so a tap on either opens
        // the same dialer intent.
        OnClickListener phoneClick = getPhoneClickListener(phoneNumber);
        phoneNumberTextView.setOnClickListener(phoneClick);
        phoneIcon.setOnClickListener(phoneClick);
        
        TextView backToMenu = (TextView) view.findViewById(R.id.back_to_menu);
        Strings.setTranslatedString(backToMenu, LMS_BACK_TO_MENU, getFeedOverrideTranslation());
        
        backToMenu.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openMainMenu();
            }
        });
        
        LayoutApplier.getInstance().applyColors(view);
        
        return view;
    }
    
    private OnClickListener getPhoneClickListener(final String number) {
        return new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A null number makes taps do nothing. Otherwise the dialer opens prefilled with a
                // tel: URI, without placing the call. If no app handles ACTION_DIAL, the exception
                // is swallowed and the tap has no effect.
                if (number != null) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + number));
                    try {
                        getActivity().startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        //do nothing
                    }
                }
            }
        };
    }
    
    private void openMainMenu() {
        // Navigates to the MAIN ordering fragment through the controller.
        mController.openNextFragment(getActivity(), FragmentType.MAIN, false);
    }
    
    protected JSONObject getFeedOverrideTranslation() {
        // Overrides come from the active feed, so that feed must be non-null whenever any text on
        // this screen is set.
        IOrderingFeedData activeFeed = mController.getActiveFeed();
        return activeFeed.getCustomTranslation();
    }
}
