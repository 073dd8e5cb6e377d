/*
 * Collects the customer's contact and delivery details in the checkout flow, then moves on to
 * payment. The view is built from text-input controls that are registered in one list and bound to
 * a PersonalDetails object. The next button validates every registered control, saves the details,
 * and then routes by the number of payment providers in the active feed: several open a chooser,
 * one is preselected and either starts PayPal or opens card entry. PayPal results arrive through a
 * callback; if the fragment is not resumed when it fires, the result screen is deferred until
 * onResume. When built without a controller, the fragment runs inside a standalone activity and
 * closes it instead of opening payment screens.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.controls.IControl;
import com.zalnovio.app.pages.ordering.controls.InputTextControl;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;
import com.zalnovio.app.utils.KeyboardListenerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two constructors choose the mode: with a controller, the details and order are fetched in
 * onCreateView; without one, they must be supplied up front.
 */
public class OrderingDeliveryDetailsFragment extends ConduitFragment {

    private final String TAG = getClass().getSimpleName();

    private IOrderingController mController;
    private PersonalDetails mPersonalDetails;
    private Order mOrder;
    private ImageView mLocationView;
    private OrderingFooterLayout mFooterLayout;
    private View mDeliveryAddressLayout;
    private String mDeliveryAreas;
    private String mDeliveryHours;

    private static final String LMS_DELIVERY_ADDRESS  = "{$OrderingDeliveryAddress}";
    private static final String LMS_FULL_NAME = "{$OrderingFullName}";
    private static final String LMS_PHONE_NUMBER = "{$OrderingPhoneNumber}";
    private static final String LMS_EMAIL = "{$OrderingEmail}";
    private static final String LMS_ADDRESS_LINE_1 = "{$OrderingAddressLine1}";
    private static final String LMS_ADDRESS_LINE_2 = "{$OrderingAddressLine2}";
    private static final String LMS_ZIP_CODE="{$OrderingZipCode}";
    private static final String LMS_CITY = "{$OrderingCity}";
    private static final String LMS_STATE = "{$OrderingState}";
    private static final String LMS_OPTIONAL = "{$OrderingOptional}";
    private static final String LMS_INVALID_FIELDS = "{$OrderingInvalidFieldsError}";


    /**
     * Only controls created through buildInputTextControl are added here, so validateFields checks
     * exactly the fields that were built for the current order type.
     */
    private ArrayList<InputTextControl> mInputTextControls = new ArrayList<InputTextControl>();

    /**
     * Set when a payment result arrives while the fragment is paused, so onResume can open the
     * matching result screen.
     */
    private boolean mNeedToOpenSuccessFragment = false;
    private boolean mNeedToOpenFailureFragment = false;
    /**
     * Tracks whether the fragment is between onResume and onPause. The payment callback reads it
     * to decide whether to navigate now or later.
     */
    private boolean mResumed = false;

    public OrderingDeliveryDetailsFragment(IOrderingController controller) {
        mController = controller;
    }

    /**
     * Standalone mode: mController stays null, so onCreateView hides the step header and the next
     * action closes the host activity. Delivery areas and hours are only set by this constructor
     * and are shown in the help dialog.
     */
    public OrderingDeliveryDetailsFragment(PersonalDetails personalDetails, Order order, String deliveryAreas, String deliveryHours) {
        mPersonalDetails = personalDetails;
        mOrder = order;
        mDeliveryAreas = deliveryAreas;
        mDeliveryHours = deliveryHours;
    }

    /**
     * Like the deleted-order screen, this checks for a null active feed, and a controller without
     * one gets null here.
     */
    protected JSONObject getFeedOverrideTranslation() {
        if (mController != null) {
            IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
            if (activeFeed != null) {
                return activeFeed.getCustomTranslation();
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RTL flag picks the mirrored layout. It is also passed to every control and to the
        // optional-caption builder.
        final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        View view = inflater.inflate(isRtl ? R.layout.ordering_delivery_details_rtl : R.layout.ordering_delivery_details, container, false);

        // Registered before the footer is looked up, but its callbacks touch mFooterLayout only
        // when the keyboard later shows or hides.
        addOnSizeChangeListener();

        OrderingHeaderLayout orderingHeaderLayout = (OrderingHeaderLayout)view.findViewById(R.id.ordering_header_layout);
        orderingHeaderLayout.setStep(IOrderingController.Step.DETAILS);

        // In controller mode, the details and order are loaded fresh on each view creation. They
        // replace anything from the second constructor.
        if (mController != null) {
            mPersonalDetails = mController.getPersonalDetails(getActivity());
            mOrder = mController.getOrder(getActivity());
            // This must run before fragmentType is computed below, because preselecting a single
            // provider determines whether isPaypalPayment is true.
            setPaymentProvider();
        } else {
            orderingHeaderLayout.setVisibility(View.GONE);
        }

        // setText returns the translated caption, even if it is blank, and the control receives it
        // as its own caption.
        InputTextControl nameControl = buildInputTextControl(true,
                                                             setText((TextView)view.findViewById(R.id.full_name_title), LMS_FULL_NAME),
                                                             inflater,
                                                             isRtl,
                                                             view,
                                                             R.id.full_name_control);
        mPersonalDetails.setFullNameControl(nameControl);

        InputTextControl phoneControl = buildInputTextControl(true, 
                                                              setText((TextView)view.findViewById(R.id.phone_number_title), LMS_PHONE_NUMBER),
                                                              inflater,
                                                              isRtl,
                                                              view, 
                                                              R.id.phone_number_control,
                                                              IControl.SubType.PHONE);

        mPersonalDetails.setPhoneNumberControl(phoneControl);

        InputTextControl emailControl = buildInputTextControl(true, 
                                                              setText((TextView)view.findViewById(R.id.email_title), LMS_EMAIL),
                                                              inflater, 
                                                              isRtl, 
                                                              view, 
                                                              R.id.email_control,
                                                              IControl.SubType.EMAIL);
        mPersonalDetails.setEmailControl(emailControl);
        
        View deliveryAddressMainLayout = view.findViewById(R.id.delivery_address_main_layout);

        // For take-away orders the whole address block is hidden and none of its controls are
        // built. As a result, address fields are neither registered for validation nor bound to
        // mPersonalDetails.
        if(mOrder.isTakeAway()){
        	deliveryAddressMainLayout.setVisibility(View.GONE);
        }else{
        	deliveryAddressMainLayout.setVisibility(View.VISIBLE);
        	Utils.Strings.setTranslatedString((TextView)view.findViewById(R.id.delivery_address), LMS_DELIVERY_ADDRESS, getFeedOverrideTranslation());
        	mLocationView = (ImageView) view.findViewById(R.id.location);

        	mDeliveryAddressLayout = view.findViewById(R.id.delivery_address_title_layout);

        	InputTextControl addressControl = buildInputTextControl(true, 
                                                                    setText((TextView)view.findViewById(R.id.address_1_title), LMS_ADDRESS_LINE_1),
                                                                    inflater,
                                                                    isRtl, 
                                                                    view, R.id.address_1_control);
            mPersonalDetails.setAddress1Control(addressControl);

            // This is the only non-mandatory field. Its label gets an "optional" marker, but the
            // control's caption is the plain field name returned by setOptionalText.
            InputTextControl addressControl2 = buildInputTextControl(false, 
                                                                     setOptionalText(isRtl, (TextView) view.findViewById(R.id.address_2_title), LMS_ADDRESS_LINE_2), 
                                                                     inflater, 
                                                                     isRtl, 
                                                                     view, 
                                                                     R.id.address_2_control);
            mPersonalDetails.setAddress2Control(addressControl2);

            InputTextControl zipCodeControl = buildInputTextControl(true, 
                                                                    setText((TextView) view.findViewById(R.id.zip_code_title), LMS_ZIP_CODE),
                                                                    inflater, 
                                                                    isRtl,
                                                                    view, 
                                                                    R.id.zip_code_control, 
                                                                    IControl.SubType.NUMBER);
            mPersonalDetails.setZipCodeControl(zipCodeControl);

            InputTextControl cityControl = buildInputTextControl(true,
                                                                 setText((TextView) view.findViewById(R.id.city_title), LMS_CITY),
                                                                 inflater, 
                                                                 isRtl, 
                                                                 view,
                                                                 R.id.city_control);
            mPersonalDetails.setCityControl(cityControl);

            InputTextControl stateControl = buildInputTextControl(true,
                                                                  setText((TextView) view.findViewById(R.id.state_title), LMS_STATE),
                                                                  inflater, 
                                                                  isRtl, 
                                                                  view, 
                                                                  R.id.state_control);
            mPersonalDetails.setStateControl(stateControl);

            // Both listeners depend on views that exist only in the delivery branch, so they are
            // attached only for non-take-away orders.
            setLocationListener(addressControl, cityControl, stateControl, zipCodeControl);
            setHelpListener();
        }

        mFooterLayout = (OrderingFooterLayout) view.findViewById(R.id.ordering_footer_layout);
        mFooterLayout.setOrder(mOrder);

        // No controller means standalone activity mode. Otherwise the footer is set up for PayPal
        // when the preselected provider is PayPal, and for plain delivery details in every other
        // case, including when nothing was preselected.
        IOrderingController.FragmentType fragmentType = (mController == null ? IOrderingController.FragmentType.DELIVERY_DETAILS_ACTIVITY : 
                                                           mOrder.isPaypalPayment()? IOrderingController.FragmentType.PAYPAL : IOrderingController.FragmentType.DELIVERY_DETAILS);

        mFooterLayout.setFragmentType(fragmentType);

        setNextButtonListener();

        // The keyboard is hidden right after building the form, so the footer, which the keyboard
        // listener hides, starts out visible.
        KeyboardListenerManager.getInstance().hideKeyBoard(getActivity());

        LayoutApplier.getInstance().applyColors(view);
      
        return view;
    }

    /**
     * This acts only when the active feed has exactly one payment provider. With zero or several,
     * the order keeps whatever provider it already had, and the choice is made later on the
     * payment options screen.
     */
    private void setPaymentProvider() {
        if (mController != null) {
            IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
            if (activeFeed != null) {
                HashMap<Integer, OrderingPaymentProvider> paymentProvidersMap = activeFeed.getPaymentProvidersMap();
                if (paymentProvidersMap != null && paymentProvidersMap.size() == 1) {
                    // For a one-entry map, the first key is the only key, so this picks that
                    // single provider.
                    Iterator<Integer> iterator = paymentProvidersMap.keySet().iterator();
                    OrderingPaymentProvider orderingPaymentProvider = paymentProvidersMap.get(iterator.next());
                    if (orderingPaymentProvider != null) {
                        mOrder.setPaymentProviderType(orderingPaymentProvider.getProviderType());
                        mOrder.setPaymentProviderId(orderingPaymentProvider.getProviderId());
                    }
                }
            }
        }
    }

    /**
     * Called from onPause so that typed values survive leaving the screen, even if they were never
     * validated.
     */
    private void persistDetails() {
        if (mPersonalDetails != null) {
            mPersonalDetails.loadDeliveryDetailsDataFromControls();
            savePersonalDetails();
        }    
    }

    private void savePersonalDetails() {
        if (mController != null) {
            mController.savePersonalDetails(getActivity());
        }    
    }

    /**
     * Convenience overload that uses the DEFAULT subtype for plain text fields.
     */
    private InputTextControl buildInputTextControl(boolean isMandatory,
                                                   String caption,
                                                   LayoutInflater inflater,
                                                   boolean isRtl,
                                                   View view,
                                                   int controlId) {
        return buildInputTextControl(isMandatory, caption, inflater, isRtl, view, controlId, IControl.SubType.DEFAULT);
    }

    /**
     * The setters run before createControl, so the subtype, mandatory flag, caption and overrides
     * are in place when the control builds its inner views. The control must already exist in the
     * inflated layout under controlId.
     */
    private InputTextControl buildInputTextControl(boolean isMandatory,
                                                   String caption,
                                                   LayoutInflater inflater,
                                                   boolean isRtl,
                                                   View view,
                                                   int controlId,
                                                   IControl.SubType subType) {
        InputTextControl inputTextControl = (InputTextControl) view.findViewById(controlId);
        inputTextControl.setSubType(subType);
        inputTextControl.setMandatory(isMandatory);
        inputTextControl.setCaption(caption);
        inputTextControl.setOverrideTranslation(getFeedOverrideTranslation());
        inputTextControl.createControl(inflater, isRtl);
        // Registering the control here is what puts it into validation. A control built any other
        // way would be skipped by validateFields.
        mInputTextControls.add(inputTextControl);
        return inputTextControl;
    }

    private void setNextButtonListener() {
        mFooterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateFields();
            }

        });
    }

    /**
     * isValid is called on every control because &= does not short-circuit. The result is true
     * only if all of them pass; for example, true, false, true gives false.
     */
    private void validateFields() {
        boolean isValid = true;
        for(InputTextControl inputTextControl:mInputTextControls){
            isValid &= inputTextControl.isValid();
        }

        if(isValid){
            // The order matters: details are read from the controls and saved before navigation,
            // so the next screen and the payment request see the current values.
            mPersonalDetails.loadDeliveryDetailsDataFromControls();
            savePersonalDetails();
            KeyboardListenerManager.getInstance().hideKeyBoard(getActivity());
            mFooterLayout.sendUsage();
            openNextPaymentFragment();
        } else {
            showToast(LMS_INVALID_FIELDS, R.drawable.ic_error);
        }
    }

    /**
     * This routes by provider count. More than one opens payment options, and exactly one is
     * stored on the order and then goes to PayPal or card entry. With an empty or missing map, or
     * no active feed, nothing happens. Any exception is only logged.
     */
    private void openNextPaymentFragment() {
        try {
            if (mController != null) {
                IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
                if (activeFeed != null) {
                    HashMap<Integer, OrderingPaymentProvider> paymentProvidersMap = activeFeed.getPaymentProvidersMap();
                    if (paymentProvidersMap != null) {
                        if (paymentProvidersMap.size() > 1) {
                            // Several payment options found. Let user select one.
                            mController.openNextFragment(getActivity(), IOrderingController.FragmentType.PAYMENT_OPTIONS, false);
                        } else if (paymentProvidersMap.size() == 1) {
                            // Only one payment option available
                            Iterator<Integer> iterator = paymentProvidersMap.keySet().iterator();
                            // The single provider is set on the order again here, so
                            // isPaypalPayment below reflects it even if the order changed since
                            // onCreateView.
                            OrderingPaymentProvider orderingPaymentProvider = paymentProvidersMap.get(iterator.next());
                            if (orderingPaymentProvider != null) {
                                mOrder.setPaymentProviderType(orderingPaymentProvider.getProviderType());
                                mOrder.setPaymentProviderId(orderingPaymentProvider.getProviderId());
                                // PayPal is handled by the footer, which receives the callback
                                // below. The other provider type moves straight to the card
                                // information screen.
                                if (mOrder.isPaypalPayment()) {
                                    mFooterLayout.startPayPalBuyProcess(mController.getActiveFeed(), createPaymentCallBack(),
                                                                        mController.getActiveFeed().getCollectionId(), mPersonalDetails);
                                } else {
                                    mController.openNextFragment(getActivity(), IOrderingController.FragmentType.CREDIT_CARD_INFORMATION, false);
                                }
                            }
                        }
                    }
                }
            } else {
                // Standalone mode: there is no payment step, so the host activity is closed if it
                // is the delivery details activity. Any other host is left as is.
                FragmentActivity activity = getActivity();
                if (activity instanceof OrderingDeliveryDetailsActivity) {
                    OrderingDeliveryDetailsActivity orderingDeliveryDetailsActivity = (OrderingDeliveryDetailsActivity) activity;
                    orderingDeliveryDetailsActivity.closeActivity();
                }
            }
        } catch (Exception ex) {
            Utils.Log.e(TAG, "failed to open next payment fragment", ex);
        }
    }

    /**
     * Both paths dismiss the footer's progress dialog, report usage (1 for success, 2 for failure,
     * with -1 as the error code), and then open a result screen now or defer it to onResume
     * depending on mResumed.
     */
    private CallBack<JSONObject> createPaymentCallBack() {
        return new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                // The order number is read from the "data" object of the result and stored on the
                // controller's order before the success screen is opened.
                JSONObject data = result.optJSONObject("data");
                String orderNumber = ParseUtils.getStringValueNotNull(data, "orderNumber");
                Utils.Log.d(TAG, "createPaymentCallBack order number: " + orderNumber);
                Order order = mController.getOrder(getActivity());
                order.serOrderNumber(orderNumber);

                mFooterLayout.dismissProgressDialog();
                sendPaymentCheckoutUsage(1, -1);

                if (mResumed) {
                    openResultFragment(IOrderingController.FragmentType.SUCCESS);
                } else {
                    mNeedToOpenSuccessFragment = true;
                }

                // The order is cleared after navigation is triggered or deferred. The result
                // screen therefore either opens first or, when deferred, opens after the order has
                // already been cleared.
                order.clear();
            }

            @Override
            public void fail(String error) {
                Utils.Log.e(getClass().getName(), "Failed to submit payment. " + error);
                mFooterLayout.dismissProgressDialog();
                // A non-blank error is parsed as JSON for an "errorCode" value, which is stored on
                // the order. Text that is not valid JSON leaves the order's error code unchanged.
                if (!Utils.Strings.isBlankString(error)) {
			        try {
						JSONObject errorDataJsonObject = new JSONObject(error);
						String errorCode = ParseUtils.getStringValueNotNull(errorDataJsonObject, "errorCode");
			            Order order = mController.getOrder(getActivity());
	 		            order.setErrorCode(errorCode);
					} catch (JSONException e) {
					}
                }
                sendPaymentCheckoutUsage(2, -1);

                if (mResumed) {
                    openResultFragment(IOrderingController.FragmentType.FAILURE);
                } else {
                    mNeedToOpenFailureFragment = true;
                }
            }
        };
    }

    /**
     * Tapping the location icon fills the four address fields from the location module's current
     * address. If no address is available, the fields are left untouched.
     */
    private void setLocationListener(final InputTextControl address1Control,
                                     final InputTextControl cityControl,
                                     final InputTextControl stateControl,
                                     final InputTextControl zipCodeControl) {
        mLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ILocation locationModule = Injector.getInstance().inject(ILocation.class);
                final ILocation.IAddressWrapper currentAddress = locationModule.getCurrentAddress();
                if (currentAddress != null) {
                    Utils.Strings.setTextToTextView(currentAddress.getAddress(), address1Control.getEditText());
                    Utils.Strings.setTextToTextView(currentAddress.getCity(), cityControl.getEditText());
                    Utils.Strings.setTextToTextView(currentAddress.getState(), stateControl.getEditText());
                    Utils.Strings.setTextToTextView(currentAddress.getZipCode(), zipCodeControl.getEditText());
                }
            }

        });
    }

    private void setHelpListener() {
        mDeliveryAddressLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog shows the delivery areas and hours given to the second constructor.
                // In controller mode these fields are never assigned.
                OrderingUtils.displayDeliveryAreaDialog(getActivity(), getFeedOverrideTranslation(), mDeliveryAreas, mDeliveryHours).show();
            }

        });
    }

    /**
     * The listener is registered under the host activity's simple class name. getActivity must
     * therefore be non-null when onCreateView runs.
     */
    private void addOnSizeChangeListener() {
        KeyboardListenerManager.getInstance().addSoftKeyboardListener(new KeyboardListenerManager.SoftKeyboardListener() {

            @Override
            public void onKeyboardHidden() {
                Utils.Log.d(TAG, "onKeyboardHidden");
                mFooterLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyBoardShown() {
                Utils.Log.d(TAG, "onKeyBoardShown");
                // The footer is hidden while the soft keyboard is up and shown again when the
                // keyboard goes away.
                mFooterLayout.setVisibility(View.GONE);
            }

        }, getActivity().getClass().getSimpleName());
    }

    /**
     * Returns the translated text even when it is blank, but updates the TextView only for
     * non-blank text, so a blank translation keeps the layout's default label.
     */
    private String setText(TextView textView, String key) {
        String translatedText = Utils.Strings.getTranslatedText(key, getFeedOverrideTranslation(), null);

        if (!Utils.Strings.isBlankString(translatedText)) {
            textView.setText(translatedText);
        }

        return translatedText;
    }

    /**
     * The optional marker is placed according to reading direction. For example, a field "Address
     * 2" with marker "optional" gives "Address 2 (optional)" in LTR and "(optional) Address 2" in
     * RTL. The return value is the undecorated field name.
     */
    private String setOptionalText(final boolean isRtl, TextView textView, String stringKey) {
        String fieldName = Utils.Strings.getTranslatedText(stringKey, getFeedOverrideTranslation(), null);
        String optionalField = Utils.Strings.getTranslatedText(LMS_OPTIONAL, getFeedOverrideTranslation(), null);

        if (!Utils.Strings.isBlankString(fieldName)) {
            StringBuilder captionBuilder = new StringBuilder();
            if (isRtl) {
                captionBuilder.append("(").append(optionalField).append(") ").append(fieldName);
            } else {
                captionBuilder.append(fieldName).append(" (").append(optionalField).append(")");
            }
            textView.setText(captionBuilder.toString());
        }

        return fieldName;
    }

    private void showToast(String message, int iconResource) {
        Toast toast = new Toast(getActivity());
        TextView toastLayout = (TextView) getActivity().getLayoutInflater().inflate(R.layout.custom_toast_with_image, null);
        String translatedMessage = Utils.Strings.getTranslatedText(message, getFeedOverrideTranslation(), null);
        // If the key has no translation, the raw key string is shown as the message.
        toastLayout.setText(Utils.Strings.isBlankString(translatedMessage) ? message : translatedMessage);
        toastLayout.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
        toast.setView(toastLayout);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * At most one deferred result is opened; success takes priority over failure. mResumed is set
     * only after this, so a callback firing afterwards navigates directly.
     */
    @Override
    public void onResume() {
        super.onResume();

        KeyboardListenerManager.getInstance().hideKeyBoard(getActivity());

        if (mNeedToOpenSuccessFragment) {
            openResultFragment(IOrderingController.FragmentType.SUCCESS);
            mNeedToOpenSuccessFragment = false;
        } else if (mNeedToOpenFailureFragment) {
            openResultFragment(IOrderingController.FragmentType.FAILURE);
            mNeedToOpenFailureFragment = false;
        }

        mResumed = true;
    }

    /**
     * Details are persisted and mResumed is cleared on every pause. A payment result that arrives
     * while paused is then deferred instead of navigating. The footer's progress dialog is
     * dismissed so it does not outlive the visible screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        persistDetails();
        mResumed = false;

        if (mFooterLayout != null) {
            mFooterLayout.dismissProgressDialog();
        }
    }

    private void openResultFragment(IOrderingController.FragmentType fragmentType) {
        mController.openNextFragment(getActivity(), fragmentType, false);
    }

    /**
     * The trailing 1 is passed unchanged to the footer together with the success code and error
     * code.
     */
    private void sendPaymentCheckoutUsage(int success, int errorCode) {
        mFooterLayout.sendPaymentCheckoutUsage(success, errorCode, 1);
    }
}
