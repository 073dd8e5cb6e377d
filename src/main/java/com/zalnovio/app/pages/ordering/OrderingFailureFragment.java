/*
 * Shows the page that appears after a failed order submission. It inflates the failure layout and
 * marks the ordering header at the SUBMIT step. It then chooses a message by looking up the
 * order's stored error code in a fixed table of card errors, falling back to a generic failure
 * key. The error code is cleared once read, so the next visit shows the generic message unless a
 * later checkout stores a new code. The feed's delivery phone is shown with tap-to-dial on both
 * the number and its icon. A back button asks the controller to open the MAIN fragment, and every
 * translation lookup uses the active feed's custom translation object.
 */
package com.zalnovio.app.pages.ordering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.Order;

import java.util.HashMap;

import org.json.JSONObject;

public class OrderingFailureFragment extends ConduitFragment 
{
	private static final String LMS_FAILURE_MESSAGE = "{$OrderingFailureMessage}";
	private static final String LMS_BACK_TO_MENU = "{$OrderingBackToMenu}";
	private static final String LMS_SORRY = "{$OrderingSorry}";
	
    private IOrderingController mController;
    /**
     * Maps checkout error codes to translation keys. Only the four codes put in the constructor
     * get a specific message; any other code keeps LMS_FAILURE_MESSAGE.
     */
    private final HashMap<String,String> mErrorCodeMap;

	public OrderingFailureFragment(IOrderingController controller)
	{
		mController = controller;

        // Initialize error code map
        mErrorCodeMap = new HashMap<String, String>();
        mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_INCORRECT_CVC",    "{$OrderingCheckoutIncorrectCVC}");
        mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_EXPIRED_CARD",     "{$OrderingCheckoutExpiredCard}");
        mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_INCORRECT_NUMBER", "{$OrderingCheckoutIncorrectNumber}");
        mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_CARD_DECLINED",    "{$OrderingCheckoutCardDeclined}");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View root = inflater.inflate(R.layout.ordering_failure_page, container, false);
    	
		OrderingHeaderLayout header = (OrderingHeaderLayout)root.findViewById(R.id.ordering_header_layout);
		header.setStep(IOrderingController.Step.SUBMIT);
        TextView title = (TextView) root.findViewById(R.id.title);
        Utils.Strings.setTranslatedString(title, LMS_SORRY, getFeedOverrideTranslation());
    	
        // Get error code, store the corresponding translation key
        String errorTranslationKey = LMS_FAILURE_MESSAGE;
        // The order comes from the controller for this activity; a null order leaves the generic
        // key and nothing is cleared.
        Order order = mController.getOrder(getActivity());
        if(order != null)
        {
            String errorCode = order.getErrorCode();
            // For example, "CRT_CHECKOUT_STRIPE_EXPIRED_CARD" selects
            // "{$OrderingCheckoutExpiredCard}", while a blank code or an unknown one such as "XYZ"
            // keeps the generic key.
            if(!Utils.Strings.isBlankString(errorCode) && mErrorCodeMap.containsKey(errorCode))
                errorTranslationKey = mErrorCodeMap.get(errorCode);
            
            // Empty the stored error code, so the next checkout may or may not set a new error code
            order.setErrorCode(null);
        }
    	
        TextView failureMessage = (TextView) root.findViewById(R.id.failure_message);
        String translatedMsg = Utils.Strings.getTranslatedText(errorTranslationKey, getFeedOverrideTranslation(), null);
        // When no translation is returned, the text from the layout is left as it is.
        if(translatedMsg!=null)
        {
        	// Translations can hold a literal backslash followed by n; each is turned into a real
        	// line break before display.
        	translatedMsg = translatedMsg.replace("\\n", "\n");
        	failureMessage.setText(translatedMsg);
        }
        
        
        TextView phoneNumberView = (TextView)root.findViewById(R.id.phone_number);
        ImageView phoneIconView = (ImageView)root.findViewById(R.id.phone_icon);
        // The number may be null, in which case the shared click listener does nothing on tap.
        final String phoneNumber = mController.getActiveFeed().getDeliveryPhone();
        
        Utils.Strings.setTextToTextView(phoneNumber, phoneNumberView);
        
        View.OnClickListener phoneClickListener = getPhoneClickListener(phoneNumber);
        phoneNumberView.setOnClickListener(phoneClickListener);
        phoneIconView.setOnClickListener(phoneClickListener);
        
        TextView backToMenuButton = (TextView) root.findViewById(R.id.back_to_menu);
        Utils.Strings.setTranslatedString(backToMenuButton, LMS_BACK_TO_MENU, getFeedOverrideTranslation());
        backToMenuButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				mController.openNextFragment(getActivity(), IOrderingController.FragmentType.MAIN,false);
			}
		});
        
        // Runs last so the colour scheme reaches every view set up above.
        LayoutApplier.getInstance().applyColors(root);
        
        return root;
    }

	
    /**
     * Returns one listener shared by the number and the icon. ACTION_DIAL only opens the dialer
     * with the number filled in; when no app handles it, the failure is logged and a translated
     * toast is shown instead of crashing.
     */
    private View.OnClickListener getPhoneClickListener(final String phoneNumber)
	{
        return new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				if (phoneNumber != null)
				{
					Intent intent;
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
	   				try
	   				{
	   					getActivity().startActivity(intent);
	   				}
	   				catch(ActivityNotFoundException e)
	   				{
	   					Utils.Log.i("Utils.Navigation", "handleActionUri: Unable to perform action: phone call");
	   					Toast.makeText(getActivity(), Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$ToastMessageActionNotSupported}", null, null), Toast.LENGTH_SHORT).show();
	   				}
				}
			}
		};
	}

    /**
     * Feed-level translation overrides, passed to every translated lookup on this page.
     */
    protected JSONObject getFeedOverrideTranslation()
	{
		return mController.getActiveFeed().getCustomTranslation();
	}

}
