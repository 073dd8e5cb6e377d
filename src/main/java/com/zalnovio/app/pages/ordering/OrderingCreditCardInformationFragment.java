/*
 * Runs the payment step of ordering. For Stripe orders it builds input controls for the cardholder
 * name, card number, CVV and expiry month and year, plus a privacy-policy web view when one is
 * available; for other payment types the card body is hidden. A footer tap runs validateFields.
 * The Stripe branch first fetches a token and then calls submitPayment, the cash branch calls
 * submitPayment directly, and the remaining case hands the PayPal flow to the footer. Each of
 * these paths ends in the callback from createPaymentCallBack, which stores the order number or
 * error code, reports usage and opens a success or failure fragment. A result that arrives while
 * the fragment is paused is held in pending flags until onResume.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.IServices.ExecType;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.controls.IControl;
import com.zalnovio.app.pages.ordering.controls.IControl.SubType;
import com.zalnovio.app.pages.ordering.controls.InputTextControl;
import com.zalnovio.app.pages.ordering.controls.NumberPickerControl;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;
import com.zalnovio.app.payment.stripe.IPaymentCallback;
import com.zalnovio.app.payment.stripe.StripeWrapper;
import com.zalnovio.app.payment.stripe.data.CreditCardDetails;
import com.zalnovio.app.utils.KeyboardListenerManager;
import com.zalnovio.app.utils.KeyboardListenerManager.SoftKeyboardListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderingCreditCardInformationFragment extends ConduitFragment {

	/**
	 * Each key in the {$...} form is resolved through Utils.Strings.getTranslatedText with the
	 * feed's custom translation. showToast takes a key and translates it when it shows the toast.
	 */
	private static final String LMS_INVALID_FIELDS = "{$OrderingInvalidFieldsError}";

	private static final String LMS_STRIPE_PRIVACY_POLICY = "{$OrderingStripePrivacyPolicy}";

	private static final String LMS_STRIPE_INVALID_CARD_NUMBER = "{$OrderingStripeInvalidCardNumber}";
	private static final String LMS_STRIPE_INVALID_EXPIRATION_MONTH = "{$OrderingStripeInvalidExpirationMonth}";
	private static final String LMS_STRIPE_INVALID_EXPIRATION_YEAR = "{$OrderingStripeInvalidExpirationYear}";
	private static final String LMS_STRIPE_INVALID_EXPIRATION_DATE = "{$OrderingStripeInvalidExpirationDate}" ;
	private static final String LMS_CREDIT_CARD_CVV = "{$OrderingCreditCardCVV}";
	private static final String LMS_STRIPE_INVALID_CVV = "{$OrderingStripeInvalidCVV}" ;

	private static final String LMS_CREDIT_CARD_FULL_NAME = "{$OrderingNameOnCard}";
	private static final String LMS_CREDIT_CARD_NUMBER = "{$OrderingCreditCardNumber}";
	private static final String LMS_CREDIT_CARD_EXPIRATION = "{$OrderingCreditCardExpiration}";
	private static final String LMS_MONTH = "{$OrderingMonth}";
	private static final String LMS_YEAR = "{$OrderingYear}";

	private static final String LMS_STRIPE_INVALID_CARD_DETAILS = "{$OrderingStripeInvalidCardDetails}";
	/**
	 * These are placeholder texts that the expiry pickers show until the user picks a number.
	 */
	public static final String MONTHS_DEFAULT_SELECTION_TEXT = "MM";
	public static final String YEARS_DEFAULT_SELECTION_TEXT = "YY";

	/**
	 * This is the service name that submitPayment passes to IServices.executeService for the
	 * checkout post.
	 */
	private static final String ORDERING_CHECKOUT_BUYNOW_POST = "ORDERING_CHECKOUT_BUYNOW";

	/**
	 * The constructor supplies this controller, and it must not be null. The active feed, the
	 * order and the personal details are all read through it.
	 */
	private final IOrderingController mController;
	private PersonalDetails mPersonalDetails;
	/**
	 * Holds every control that buildControl creates, in creation order, and validateFields checks
	 * each one. The list stays empty for cash and PayPal orders, so validation always passes for
	 * them.
	 */
	private ArrayList<IControl> mInputTextControls = new ArrayList<IControl>();
	private WebView mPrivacyPolicyWebView;
	private InputTextControl mCVVControl;
	private InputTextControl mCreditCardNumberControl;
	private NumberPickerControl mExpirationMonthsControl;
	private NumberPickerControl mExpirationYearsControl;
	private OrderingFooterLayout mFooterLayout;
	private OrderingDeliveryDetailsPanel mDeliveryDetailsPanel;

	/**
	 * buildControl's payment callback sets one of these flags when a result arrives while the
	 * fragment is not resumed. onResume clears one flag per resume, and it checks the success flag
	 * first.
	 */
	private boolean mNeedToOpenSuccessFragment = false;
	private boolean mNeedToOpenFailureFragment = false;
	/**
	 * This flag is true only between onResume and onPause. The payment callback reads it to decide
	 * whether to navigate now or later.
	 */
	private boolean mResumed = false;

	public OrderingCreditCardInformationFragment(IOrderingController controller) {
		mController = controller;
	}

	/**
	 * The feed-level translation overrides are used for every text lookup and are handed to each
	 * control.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return mController.getActiveFeed().getCustomTranslation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The RTL flag picks the mirrored layout and is also passed to each control's
		// createControl.
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		View rootView = inflater.inflate(isRtl ? R.layout.ordering_credit_card_information_rtl : R.layout.ordering_credit_card_information, container, false);
		// Registers a soft-keyboard listener keyed by the activity's simple class name. The footer
		// is hidden while the keyboard is shown and made visible again when the keyboard is
		// hidden.
		addOnSizeChangeListener();
		OrderingHeaderLayout headerLayout = (OrderingHeaderLayout)rootView.findViewById(R.id.ordering_header_layout);
		headerLayout.setStep(IOrderingController.Step.PAYMENT);
		mDeliveryDetailsPanel = (OrderingDeliveryDetailsPanel)rootView.findViewById(R.id.delivery_details_panel);
		mDeliveryDetailsPanel.setSources(mController, getActivity(), this);
		// mPersonalDetails must be set here because onPause and onActivityResult use it on every
		// payment type.
		mPersonalDetails = mController.getPersonalDetails(getActivity());
		View bodyView = rootView.findViewById(R.id.body);
		// Card fields exist only for Stripe orders. For cash and PayPal orders no controls are
		// built and the card fields stay null.
		if ( !isStripePayment() ) {
			bodyView.setVisibility(View.GONE);
		} else {
			bodyView.setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView)rootView.findViewById(R.id.credit_card_owner_full_name_title);
			// setText returns the translated caption even when it is blank, and that caption
			// becomes the control's caption.
			String caption = setText(titleTextView, LMS_CREDIT_CARD_FULL_NAME);
			InputTextControl creditCardOwnerFullNameControl = (InputTextControl)buildControl(true, caption, inflater, isRtl, rootView, R.id.credit_card_owner_full_name_control);
			// PersonalDetails holds the name control instead of a field here. generatePaymentToken
			// reads it back through getCreditCardOwnerFullNameControl, and onPause copies its
			// data.
			mPersonalDetails.setCreditCardOwnerFullNameControl(creditCardOwnerFullNameControl);

			titleTextView = (TextView)rootView.findViewById(R.id.credit_card_number_title);
			caption = setText(titleTextView, LMS_CREDIT_CARD_NUMBER);
			mCreditCardNumberControl = (InputTextControl)buildControl(true, caption, inflater, isRtl, rootView, R.id.credit_card_number_control, SubType.CREDIT_CARD);

			titleTextView = (TextView)rootView.findViewById(R.id.cvv_title);
			caption = setText(titleTextView, LMS_CREDIT_CARD_CVV);
			mCVVControl = (InputTextControl)buildControl(true, caption, inflater, isRtl, rootView, R.id.cvv_control, SubType.CVV);
			mCVVControl.getEditText().setGravity(Gravity.CENTER);

			titleTextView = (TextView) rootView.findViewById(R.id.credit_card_expiration_title);
			setText(titleTextView, LMS_CREDIT_CARD_EXPIRATION);

			String months = Utils.Strings.getTranslatedText(LMS_MONTH, getFeedOverrideTranslation(), null);
			mExpirationMonthsControl = (NumberPickerControl)buildControl(true, months, inflater, isRtl, rootView, R.id.credit_card_expiration_months_control);
			mExpirationMonthsControl.setDefaultSelectionText(MONTHS_DEFAULT_SELECTION_TEXT);
			// Calendar months are zero-based (JANUARY is 0, DECEMBER is 11). Adding 1 gives the
			// picker the range 1 to 12, and getSelectedNumber passes that value on to
			// CreditCardDetails.
			mExpirationMonthsControl.setMinValue(Calendar.JANUARY+1);
			mExpirationMonthsControl.setMaxValue(Calendar.DECEMBER+1);

			String years = Utils.Strings.getTranslatedText(LMS_YEAR, getFeedOverrideTranslation(), null);
			mExpirationYearsControl = (NumberPickerControl)buildControl(true, years, inflater, isRtl, rootView, R.id.credit_card_expiration_years_control);
			mExpirationYearsControl.setDefaultSelectionText(YEARS_DEFAULT_SELECTION_TEXT);
			// The year picker offers a fixed range from 2015 through 2200.
			mExpirationYearsControl.setMinValue(2015);
			mExpirationYearsControl.setMaxValue(2200);

			String privacyPolicyContent = Utils.Strings.getTranslatedText(LMS_STRIPE_PRIVACY_POLICY, getFeedOverrideTranslation(), null);
			// The web view is loaded only when the translated policy text is non-blank. Otherwise
			// mPrivacyPolicyWebView stays null.
			if ( !Utils.Strings.isBlankString(privacyPolicyContent) ) {
				mPrivacyPolicyWebView = (WebView)rootView.findViewById(R.id.privacy_policy_webview);
				mPrivacyPolicyWebView.setTag("clr_contTypeB_txt");
				// The dimension resource is read as a string and passed on as the text size.
				String textSizeStr = getActivity().getString(R.dimen.text_size_0);
				String htmlInline = "body{text-align:center;}";
				Utils.UI.loadHtmlInWebView(getActivity(), mPrivacyPolicyWebView, privacyPolicyContent, false, htmlInline, null, null, null, textSizeStr, null);
			}
		}

		mFooterLayout = (OrderingFooterLayout)rootView.findViewById(R.id.ordering_footer_layout);
		mFooterLayout.setOrder(mController.getOrder(getActivity()));
		// Only PayPal orders get the PAYPAL footer type. Both Stripe and cash orders use
		// CREDIT_CARD_INFORMATION.
		FragmentType fragmentType = isPaypalPayment() ? FragmentType.PAYPAL : FragmentType.CREDIT_CARD_INFORMATION;
		mFooterLayout.setFragmentType(fragmentType);
		setNextButtonListener();
		LayoutApplier.getInstance().applyColors(rootView);
		return rootView;
	}

	/**
	 * Each of these three checks reads the order from the controller on every call, so they
	 * reflect the order's current payment choice.
	 */
	public boolean isCashPayment() {
		Order order = mController.getOrder(getActivity());
		return order.isCashPayment();
	}

	public boolean isStripePayment() {
		Order order = mController.getOrder(getActivity());
		return order.isStripePayment();
	}

	public boolean isPaypalPayment() {
		Order order = mController.getOrder(getActivity());
		return order.isPaypalPayment();
	}

	/**
	 * This overload builds a control with SubType.DEFAULT. Only the card number and CVV controls
	 * use a specific subtype.
	 */
	private IControl buildControl(boolean isMandatory, String caption, LayoutInflater inflater, boolean isRtl, View rootView, int controlId) {
		return buildControl(isMandatory, caption, inflater, isRtl, rootView, controlId, SubType.DEFAULT);
	}

	@SuppressWarnings({ "rawtypes" })
	private IControl buildControl(boolean isMandatory, String caption, LayoutInflater inflater, boolean isRtl, View rootView, int controlId, SubType subType) {
		IControl control = (IControl)rootView.findViewById(controlId);
		control.setSubType(subType);
		control.setMandatory(isMandatory);
		control.setCaption(caption);
		control.setOverrideTranslation( getFeedOverrideTranslation() );
		control.createControl(inflater, isRtl);
		mInputTextControls.add(control);
		return control;
	}

	private void setNextButtonListener() {
		mFooterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateFields();
			}
		});
	}

	/**
	 * Every control's isValid is called, and the loop does not stop at the first invalid one. For
	 * example, if both the card number and the CVV are invalid, both are still checked.
	 */
	private void validateFields() {
		boolean isValid = true;
		for ( IControl control : mInputTextControls ) {
			if ( ! control.isValid() ) {
				isValid = false;
			}
		}
		if ( isValid ) {
			hideKeyBoard();
			// The branches are tested in order: Stripe, then cash, and otherwise PayPal.
			if ( isStripePayment() ) {
				generatePaymentToken();
			} else if ( isCashPayment() ){
				submitPayment(null);

			}
			else
			{
				// enter paypal's flow
				IOrderingFeedData feed = mController.getActiveFeed();
				// The PayPal flow reports through the same callback as the server submit, so
				// success and failure are handled the same way.
				mFooterLayout.startPayPalBuyProcess( feed, createPaymentCallBack(), mController.getActiveFeed().getCollectionId(), mPersonalDetails );

			}

		} else {
			// If any control is invalid, only this toast is shown. The keyboard stays open and no
			// payment starts.
			showToast( LMS_INVALID_FIELDS, R.drawable.ic_error );
		}
	}

	/**
	 * A new callback is created for each attempt. On success the order number is read from the
	 * "orderNumber" field inside the response's "data" object.
	 */
	private CallBack createPaymentCallBack() {
		CallBack cb = new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject response) {
				String orderNumber = ParseUtils.getStringValueNotNull( response.optJSONObject("data"), "orderNumber" );
				Order order = mController.getOrder(getActivity());
				order.serOrderNumber( orderNumber );
				mFooterLayout.dismissProgressDialog();
				// Usage result 1 marks success and 2 marks failure. Here the error code is -1; the
				// Stripe validation callbacks use codes 0 to 6 instead.
				sendPaymentCheckoutUsage( 1, -1 );

				// When not resumed, the result fragment is opened later from onResume.
				if ( mResumed ) { // activity/fragment is still in resumed state
					openResultFragment(FragmentType.SUCCESS);
				} else {
					mNeedToOpenSuccessFragment = true;
				}

				// The order is cleared only on success. On failure it is kept, and only its error
				// code is changed.
				order.clear();
			}

			@Override
			public void fail(String error) {
				Utils.Log.e(getClass().getName(), "Failed to submit payment. " + error );
				mFooterLayout.dismissProgressDialog();
				// The error text is parsed as JSON to read errorCode. If the text is not JSON, it
				// is ignored and the order's error code is left unchanged.
				if ( ! Utils.Strings.isBlankString(error) ) {
					try {
						JSONObject json = new JSONObject(error);
						String errorCode = ParseUtils.getStringValueNotNull( json, "errorCode" );
						mController.getOrder(getActivity()).setErrorCode(errorCode);
					} catch (JSONException e) {}
				}

				sendPaymentCheckoutUsage( 2, -1 );
				if ( mResumed ) {// activity/fragment is still in resumed state
					openResultFragment(FragmentType.FAILURE);
				} else {
					mNeedToOpenFailureFragment = true;
				}
			}

		};
		return cb;
	}

	private void openResultFragment(FragmentType resultFragment) {
		mController.openNextFragment(getActivity(), resultFragment, false);
	}

	/**
	 * The card values are read from the controls into CreditCardDetails. The feed's Stripe
	 * publishable key is then used to request a token through StripeWrapper.
	 */
	private void generatePaymentToken() {
		String userName = null;
		int expirationMonth = -1;
		int expirationYear = -1;
		String cvv = null;
		String creditCardNumber = null;

		try {
			userName = mPersonalDetails.getCreditCardOwnerFullNameControl().getSelectedText();
			cvv = mCVVControl.getEditText().getText().toString();
			creditCardNumber = mCreditCardNumberControl.getEditText().getText().toString();
			expirationMonth = mExpirationMonthsControl.getSelectedNumber();
			expirationYear = mExpirationYearsControl.getSelectedNumber();
			final CreditCardDetails ccd = new CreditCardDetails(creditCardNumber, expirationMonth, expirationYear, cvv, userName);
			IOrderingFeedData feed = mController.getActiveFeed();
			OrderingPaymentProvider stripePaymentProvider = feed.getStripePaymentProvider();
			// If the feed has no Stripe provider, nothing else happens: no progress dialog, no
			// request and no message.
			if ( stripePaymentProvider != null ) {
				String publishableKey = stripePaymentProvider.getPublishableKey();
				// The progress dialog starts before the token request. Every failure callback
				// dismisses it, but successGettingToken leaves it open until the payment callback
				// or the submitPayment exception path closes it.
				mFooterLayout.startProgressDialog();
				StripeWrapper.getTokenForCreditCard(ccd, publishableKey, new IPaymentCallback() {
					@Override public void cardNumberInvalid() {
						Utils.Log.w(getClass().getName(), "cardNumberInvalid");
						mFooterLayout.dismissProgressDialog();
						// Card number and CVV failures show an inline translated message on the
						// control plus the general invalid-fields toast. Expiry failures mark the
						// picker with a null message and show a toast specific to the failure.
						String invalidCardNumberText = getTranslatedText(LMS_STRIPE_INVALID_CARD_NUMBER);
						mCreditCardNumberControl.showAsInvalid(invalidCardNumberText);
						// All token failures report usage result 2. The second argument identifies
						// which check failed, from 0 for the card number through 6 for a token
						// error.
						sendPaymentCheckoutUsage( 2, 0 );
						showToast( LMS_INVALID_FIELDS, R.drawable.ic_error );
					
					}
					@Override public void cardExpirationMonthInvalid() {
						mFooterLayout.dismissProgressDialog();
						Utils.Log.w(getClass().getName(), "cardExpirationMonthInvalid");
						mExpirationMonthsControl.showAsInvalid(null);
						sendPaymentCheckoutUsage( 2, 1 );
						showToast( LMS_STRIPE_INVALID_EXPIRATION_MONTH, R.drawable.ic_error );
					}
					@Override public void cardExpirationYearInvalid() {
						mFooterLayout.dismissProgressDialog();
						Utils.Log.w(getClass().getName(), "cardExpirationYearInvalid");
						mExpirationYearsControl.showAsInvalid(null);
						sendPaymentCheckoutUsage( 2, 2 );
						showToast( LMS_STRIPE_INVALID_EXPIRATION_YEAR, R.drawable.ic_error );
					}
					@Override public void cardExpirationDateInvalid() {
						mFooterLayout.dismissProgressDialog();
						Utils.Log.w(getClass().getName(), "cardExpirationDateInvalid");
						// A date that is invalid as a whole marks both the month and the year
						// picker.
						mExpirationMonthsControl.showAsInvalid(null);
						mExpirationYearsControl.showAsInvalid(null);
						sendPaymentCheckoutUsage( 2, 3 );
						showToast( LMS_STRIPE_INVALID_EXPIRATION_DATE, R.drawable.ic_error );
					}
					@Override public void cardCVVInvalid() {
						Utils.Log.w(getClass().getName(), "cardCVVInvalid");
						mFooterLayout.dismissProgressDialog();
						String CVVInvalidText = getTranslatedText(LMS_STRIPE_INVALID_CVV);
						mCVVControl.showAsInvalid(CVVInvalidText);
						sendPaymentCheckoutUsage( 2, 4 );
						showToast( LMS_INVALID_FIELDS, R.drawable.ic_error );
					}
					@Override public void cardDetailsAInvalid() {
						Utils.Log.w(getClass().getName(), "cardDetailsAInvalid");
						mFooterLayout.dismissProgressDialog();
						sendPaymentCheckoutUsage( 2, 5 );
						showToast( LMS_STRIPE_INVALID_CARD_DETAILS, R.drawable.ic_error );
					}
					// The start and finish notifications are only logged and change no UI.
					@Override public void startGettingToken() {
						Utils.Log.w(getClass().getName(), "startGettingToken");
					}
					@Override public void finishGettingToken() {
						Utils.Log.w(getClass().getName(), "finishGettingToken");
					}
					@Override public void errorGettingToken(String errorMessage) {
						Utils.Log.w(getClass().getName(), "errorGettingToken");
						mFooterLayout.dismissProgressDialog();
						sendPaymentCheckoutUsage( 2, 6 );
						showToast( LMS_STRIPE_INVALID_CARD_DETAILS, R.drawable.ic_error );
					}
					@Override public void successGettingToken(String token) {
						// Passing the token on leads submitPayment into its non-cash branch, so
						// the Stripe provider is posted.
						submitPayment(token);
					}
				});
			}
		} catch (Exception e) {
			Utils.Log.e(getClass().getName(), "Failed to perform ordering payment", e);
		}
	}

	private String getTranslatedText(String tranlsationStr) {
		return Utils.Strings.getTranslatedText(tranlsationStr, getFeedOverrideTranslation(), null);
	}

	/**
	 * The token is null for cash orders and holds the Stripe token otherwise. The footer puts it
	 * into the post parameters together with the collection id, order and personal details.
	 */
	private void submitPayment(String token) {
		try {
			IOrderingFeedData feed = mController.getActiveFeed();
			String collectionId = feed.getCollectionId();
			Order order = mController.getOrder(getActivity());
			HashMap<String,Object> fileParams = mFooterLayout.getPaymentPostParams(token, collectionId, order, mPersonalDetails);
			HashMap<String, String> extraHeaders = new HashMap<String, String>();
			// This header declares the request body as JSON.
			extraHeaders.put("Content-Type", "application/json");

			JSONObject postData = new JSONObject();
			postData.put( "globalAppId", AppEngine.getInstance().getAppId() );

			OrderingPaymentProvider provider;
			// The cash path starts the progress dialog here because no token request started one.
			// On the Stripe path, generatePaymentToken has already started it.
			if ( isCashPayment() ) {
				mFooterLayout.startProgressDialog();
				provider = feed.getCashPaymentProvider();
			} else {
				provider = feed.getStripePaymentProvider();
			}

			// The provider's JSON is added to the post only when the feed defines a provider of
			// the chosen kind.
			if ( provider != null ) {
				postData.put( "provider", provider.getJson() );
			}

			IServices services = Injector.getInstance().inject(IServices.class);
			// FORCE_NETWORK makes the checkout go to the network. The callback created here
			// delivers the outcome.
			services.executeService( ORDERING_CHECKOUT_BUYNOW_POST, postData, createPaymentCallBack(), fileParams, ExecType.FORCE_NETWORK, null, extraHeaders, 30000);
		} catch (Exception e) {
			// If building the request throws, the dialog is dismissed and no callback runs, so no
			// result fragment opens.
			Utils.Log.e(getClass().getName(), "Failed to submit payment. ", e );
			mFooterLayout.dismissProgressDialog();
		}
	}

	/**
	 * A blank translation leaves the layout's own text in place, but the blank value is still
	 * returned to the caller.
	 */
	private String setText(TextView view, String lmsText) {
		String text = Utils.Strings.getTranslatedText(lmsText, getFeedOverrideTranslation(), null);
		if ( !Utils.Strings.isBlankString(text) ) {
			view.setText(text);
		}

		return text;
	}

	/**
	 * The text argument is a translation key. The toast shows at the top for a short time, with
	 * the icon drawn to the left of the text.
	 */
	private void showToast(String text, int iconResId) {
		Toast toast = new Toast(getActivity());
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		TextView view = (TextView)layoutInflater.inflate(R.layout.custom_toast_with_image, null);
		text = Utils.Strings.getTranslatedText(text, getFeedOverrideTranslation(), null);
		view.setText(text);
		view.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		toast.setView(view);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	private void addOnSizeChangeListener() {
		KeyboardListenerManager.getInstance().addSoftKeyboardListener(new SoftKeyboardListener() {

			@Override public void onKeyboardHidden() {
				mFooterLayout.setVisibility(View.VISIBLE);
			}

			@Override public void onKeyBoardShown() {
				mFooterLayout.setVisibility(View.GONE);
			}
		}, getActivity().getClass().getSimpleName() );
	}

	/**
	 * On SDK versions below 11 the keyboard is hidden using the window's current focus. Newer
	 * versions act only when the input method is accepting text and some view has focus.
	 */
	private void hideKeyBoard() {
		 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 if ( Build.VERSION.SDK_INT < 11 ) {
		    imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		 } else {
			 if ( imm.isAcceptingText() ) {
			     View currentFocus = getActivity().getCurrentFocus();
			     if ( currentFocus != null ) {
			    	 imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			     }
			 }
		 }
	}

	/**
	 * Forwards the result and error code to the footer, adding a payment type of 1 for PayPal or 4
	 * for Stripe and cash.
	 */
	private void sendPaymentCheckoutUsage(int result, int errorCode) {

		// payment type: 1 for PayPal, 4 otherwise
		int paymentType = isPaypalPayment() ? 1 : 4;
		mFooterLayout.sendPaymentCheckoutUsage(result, errorCode, paymentType);
	}

	/**
	 * Handles only request code 0 with RESULT_OK. The returned delivery details are merged into
	 * the existing personal details, saved through the controller and shown again in the panel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			PersonalDetails personalDetails = (PersonalDetails) intent.getSerializableExtra("PersonalDetails");
			mPersonalDetails.loadDeliveryDetailsData(personalDetails);
			mController.savePersonalDetails(getActivity(), mPersonalDetails);
			mDeliveryDetailsPanel.displayDeliveryDetails();
		}
	}

	/**
	 * super is not called here, so the base class's state saving is skipped as well.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// intentionally saves no state
	}

	/**
	 * Deferred navigation runs before mResumed is set. Only one pending result is consumed, and
	 * its flag is reset afterwards.
	 */
	@Override public void onResume() {
		super.onResume();
		if ( mNeedToOpenSuccessFragment ) {
			openResultFragment(FragmentType.SUCCESS);
			mNeedToOpenSuccessFragment = false;
		} else if (mNeedToOpenFailureFragment ) {
			openResultFragment(FragmentType.FAILURE);
			mNeedToOpenFailureFragment = false;
		}

		mResumed = true;
	}

	/**
	 * mResumed is cleared first so that callbacks arriving later are deferred. Card data is copied
	 * from the controls and saved, and any open dialog is dismissed if the footer exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
		mPersonalDetails.loadCreditCardDataFromControls();
		mController.savePersonalDetails(getActivity());
		if ( mFooterLayout != null ) {
			mFooterLayout.dismissProgressDialog();
		}
	}

}
