/*
 * Shows the appointment the user picked, takes their first name, last name, phone and email, and
 * sends the booking. The constructor stores the controller and the time-slot map, and onCreateView
 * then reads that map to fill the summary rows and prefills the form from saved preferences. The
 * book button's listener checks the four fields in order and saves them. It then calls
 * postConfirmationPage, which builds the JSON request, runs the create service and reports status
 * 0, 1 or 2 to analytics. Focus listeners scroll the form and re-enable the book button whenever a
 * field gains focus.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingConfirmationFragment extends ConduitFragment {

	private ISchedulingController mController;
	private ISchedulingPageData.ISchedulingFeedData mFeedData;
	private EditText mName;
	private EditText mLastName;
	private EditText mPhone;
	private EditText mEmail;
	private TextView cName;
	private TextView cLastName;
	private TextView cPhone;
	/**
	 * Time-slot values from the caller, read by key: startTime, duration, serviceId, personnelId
	 * and timeZone.
	 */
	private HashMap<String, String> timeSlotParams;
	/**
	 * Pattern passed to Utils.DateTime.parseStartTime to read the startTime value, such as
	 * 2024-03-05T14:30.
	 */
	public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private ScrollView mScrollView;
	private TextView mContinue;
	private InputMethodManager imm;
	/**
	 * Preference keys for the saved customer details; the email is stored as Base64 text under
	 * SCHEDULING_EMAIL.
	 */
	public static final String SCHEDULING_NAME = "scheduling_name";
	public static final String SCHEDULING_LAST_NAME = "scheduling_last_name";
	public static final String SCHEDULING_PHONE = "scheduling_phone";
	public static final String SCHEDULING_EMAIL = "scheduling_email";

	/**
	 * The map is kept as given and read later by onCreateView and postConfirmationPage.
	 */
	public SchedulingConfirmationFragment(ISchedulingController controller, HashMap<String, String> timeSlotParams) {
		this.mController = controller;
		this.timeSlotParams = timeSlotParams;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;
		// The app-wide RTL flag picks between two mirrored layouts; every view id looked up below
		// must exist in both.
		if (Injector.getInstance().inject(IAppData.class).isRtl()) {
			view = inflater.inflate(R.layout.scheduling_confirmation_layout_rtl, container, false);
		} else {
			view = inflater.inflate(R.layout.scheduling_confirmation_layout_ltr, container, false);
		}

		mFeedData = mController.getActiveFeed();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Integer.valueOf throws NumberFormatException if duration is missing or not a number.
		// Index 4 of the result fills the day view and index 3 the month view.
		String[] timeSlot = Utils.DateTime.parseStartTime(TIME_FORMAT, (timeSlotParams.get("startTime")), Integer.valueOf(timeSlotParams.get("duration")), mFeedData.getCustomTranslation());

		mScrollView = (ScrollView)  view.findViewById(R.id.confirmation_scrollview);

		((TextView) view.findViewById(R.id.appointments_date_day)).setText(timeSlot[4]);
		((TextView) view.findViewById(R.id.appointments_date_month)).setText(timeSlot[3]);

		// start time and day of week row
		((TextView) view.findViewById(R.id.appointments_time)).setText(SchedulingUtils.stringBuilderStartTimeAndDay(timeSlot, true));

		// type name and price row
		((TextView) view.findViewById(R.id.appointments_type)).setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(mFeedData.getServiceObj(timeSlotParams.get("serviceId"))));

		// personnel row
		ISchedulingPageData.ISchedulingPersonnelData personnelObj = mFeedData.getPersonnelObj(timeSlotParams.get("personnelId"));
		((TextView) view.findViewById(R.id.appointments_personnel)).setText(personnelObj.getFullName());
		((ImageView) view.findViewById(R.id.appointments_personnel_icon)).setImageResource(SchedulingUtils.GetGenderIcon(personnelObj));

		// location address row
		((TextView) view.findViewById(R.id.appointments_address)).setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));


		//cutomer information

		Utils.Strings.setTranslatedString((TextView) view.findViewById(R.id.costumer_title), "{$SchedulingSetAppointmentYourInformationTitle}", mFeedData.getCustomTranslation(), null);
		// The assignments inside the casts keep the three title views so the focus listeners can
		// set their text again later.
		Utils.Strings.setTranslatedString((TextView)(cName = (TextView) view.findViewById(R.id.costumer_name_title)), "{$SchedulingSetAppointmentNameTitle}", mFeedData.getCustomTranslation(), null);
		Utils.Strings.setTranslatedString((TextView)(cLastName = (TextView) view.findViewById(R.id.costumer_last_name_title)), "{$SchedulingSetAppointmentLastNameTitle}", mFeedData.getCustomTranslation(), null);
		Utils.Strings.setTranslatedString((TextView)(cPhone = (TextView) view.findViewById(R.id.costumer_phone_title)), "{$SchedulingSetAppointmentPhoneNumberTitle}", mFeedData.getCustomTranslation(), null);
		Utils.Strings.setTranslatedString((TextView) view.findViewById(R.id.costumer_email_title), "{$SchedulingSetAppointmentEmailTitle}", mFeedData.getCustomTranslation(), null);
		Utils.Strings.setTranslatedString((TextView) view.findViewById(R.id.costumer_notification_msg), "{$SchedulingSetAppointmentEmailWarningLabel}", mFeedData.getCustomTranslation(), null);

		// Only the saved email decides below whether the form is prefilled; the other three values
		// are used only when it exists.
		final String existingName = PreferencesWrapper.getStringValue(SCHEDULING_NAME);
		final String existingLastName = PreferencesWrapper.getStringValue(SCHEDULING_LAST_NAME);
		final String existingPhone = PreferencesWrapper.getStringValue(SCHEDULING_PHONE);
		final String existingEmail = PreferencesWrapper.getStringValue(SCHEDULING_EMAIL);

		String emailAfterDecoding = null;

		if (existingEmail != null) {
			byte[] data = Base64.decode(existingEmail, Base64.NO_WRAP);
			try {
				emailAfterDecoding = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		final String emailAddress = emailAfterDecoding;

		mName = (EditText) view.findViewById(R.id.costumer_name);
		mName.setOnFocusChangeListener(mNameFocusListener);

		mLastName = (EditText) view.findViewById(R.id.costumer_last_name);
		mLastName.setOnFocusChangeListener(mLastNameFocusListener);

		mPhone = (EditText) view.findViewById(R.id.costumer_phone);
		mPhone.setOnFocusChangeListener(mPhoneFocusListener);

		mEmail = (EditText) view.findViewById(R.id.costumer_email);
		// Gives the field its normal tag before the layout's colors are applied at the end of this
		// method.
		mEmail.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
		mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mScrollView.scrollTo(0, mEmail.getBottom());
					// The dialog appears each time the field gains focus while a saved email
					// exists.
					if(existingEmail!=null){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressTitle}", mFeedData.getCustomTranslation(), null))
						.setMessage(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressText}", mFeedData.getCustomTranslation(), null))
						.setPositiveButton(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressChange}", mFeedData.getCustomTranslation(), null), new DialogInterface.OnClickListener() {

							// Change puts back the normal tag and reapplies colors, replacing the
							// tag set when the field was prefilled.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mEmail.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
								LayoutApplier.getInstance().applyColors(mEmail);
								dialog.dismiss();
							}
						})

						.setNegativeButton(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressCancel}", mFeedData.getCustomTranslation(), null), new DialogInterface.OnClickListener()
						{
							// Cancel drops focus and hides the keyboard, so the prefilled email
							// stays untouched.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mEmail.clearFocus();
								imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
								dialog.dismiss();
							}
						}).show();
					}

					mContinue.setEnabled(true);
				}
			}
		});

		// Prefilled fields get a different tag, which the applyColors call below turns into
		// colors.
		if(existingEmail != null){
			mName.setText(existingName);
			mLastName.setText(existingLastName);
			mPhone.setText(existingPhone);
			mEmail.setText(emailAddress);
			mEmail.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_subTxt");
		}

		mContinue = (TextView) view.findViewById(R.id.costumer_continue_button);
		mContinue.setText(Utils.Strings.getTranslatedText("{$SchedulingSetAppointmentBookIt}", mFeedData.getCustomTranslation(), null));
		mContinue.setOnClickListener(mContinueButtonListener);
		// Applies colors to the whole inflated tree, including the tags set above on the email
		// field.
		LayoutApplier.getInstance().applyColors(view);

		return view;
	}

	/**
	 * Like the last-name and phone listeners, it scrolls the field's bottom into view, sets its
	 * title text again and re-enables the book button, so a failed or finished attempt can be
	 * retried.
	 */
	View.OnFocusChangeListener mNameFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mScrollView.scrollTo(0, mName.getBottom());
				Utils.Strings.setTranslatedString(cName, "{$SchedulingSetAppointmentNameTitle}", mFeedData.getCustomTranslation(), null);
				mContinue.setEnabled(true);
			} 
		}
	};

	View.OnFocusChangeListener mLastNameFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				mScrollView.scrollTo(0, mLastName.getBottom());
				Utils.Strings.setTranslatedString(cLastName, "{$SchedulingSetAppointmentLastNameTitle}", mFeedData.getCustomTranslation(), null);
				mContinue.setEnabled(true);
			} 
		}
	};

	View.OnFocusChangeListener mPhoneFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				mScrollView.scrollTo(0, mPhone.getBottom());
				Utils.Strings.setTranslatedString(cPhone, "{$SchedulingSetAppointmentPhoneNumberTitle}", mFeedData.getCustomTranslation(), null);
				mContinue.setEnabled(true);
			} 
		}
	};

	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Fields are checked in the order name, last name, phone, email. The first bad one is tagged,
	 * focused and scrolled to, and the tap ends there, so one tap marks at most one field.
	 */
	View.OnClickListener mContinueButtonListener = new View.OnClickListener() {

		String userName;
		String lastName;
		String userPhone;
		String userEmail;
		boolean validUserName;
		boolean validLastName;
		boolean validUserPhone;
		boolean validUserEmail;
		

		@Override
		public void onClick(View v) {

			// Values are read again on every tap, so edits made since the last attempt count.
			userName = mName.getText().toString();
			lastName = mLastName.getText().toString();
			userPhone = mPhone.getText().toString();
			userEmail = mEmail.getText().toString();

			//name validation
			if(TextUtils.isEmpty(userName)){
				// An empty name fails here.
				validUserName = false;
				mName.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
				LayoutApplier.getInstance().applyColors(mName);
				mName.requestFocus();
				mScrollView.scrollTo(0, mName.getBottom());
				return;
			}else{
				// The tag is reset only if it is the one set on a failed check, so colors are
				// reapplied only when a field goes from bad to good.
				validUserName = true;
				if(((String) mName.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4")){
					mName.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
					LayoutApplier.getInstance().applyColors(mName);	
				}
			}

			//lastname validation
			if(TextUtils.isEmpty(lastName)){
				validLastName = false;
				mLastName.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
				LayoutApplier.getInstance().applyColors(mLastName);
				mLastName.requestFocus();
				mScrollView.scrollTo(0, mLastName.getBottom());
				return;
			}else{
				validLastName = true;
				if(((String) mLastName.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4")){
					mLastName.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
					LayoutApplier.getInstance().applyColors(mLastName);
				}
			}

			//phone validation
			if(TextUtils.isEmpty(userPhone) || !android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(userPhone)){
				// Besides being non-empty, the phone must pass isGlobalPhoneNumber, which takes an
				// optional leading plus then digits, dots or dashes, so 555-1234 passes and (555)
				// 1234 fails.
				validUserPhone  = false;
				mPhone.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
				LayoutApplier.getInstance().applyColors(mPhone);
				mPhone.requestFocus();
				mScrollView.scrollTo(0, mPhone.getBottom());
				return;
			}else{
				validUserPhone = true;
				if(((String) mPhone.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4")){
					mPhone.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_txt");
					LayoutApplier.getInstance().applyColors(mPhone);
				}
			}

			//email address validation
			if(!isValidEmail(userEmail)){
				validUserEmail = false;
				mEmail.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
				LayoutApplier.getInstance().applyColors(mEmail);
				mEmail.requestFocus();
				mScrollView.scrollTo(0, mEmail.getBottom());
				return;
			}else{
				validUserEmail = true;
				if(((String) mEmail.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4")){
					mEmail.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
					LayoutApplier.getInstance().applyColors(mEmail);
				}
			}

			byte[] data = null;
			data = userEmail.getBytes();

			// Stored in the same NO_WRAP Base64 form that onCreateView decodes when it prefills
			// the email.
			String emailAddrsesBase64 = Base64.encodeToString(data, Base64.NO_WRAP);

			// The details are saved before the request is sent, so they prefill the form next time
			// even if booking fails.
			PreferencesWrapper.saveString(SCHEDULING_EMAIL, emailAddrsesBase64, true);
			PreferencesWrapper.saveString(SCHEDULING_NAME, userName, true);
			PreferencesWrapper.saveString(SCHEDULING_LAST_NAME, lastName, true);
			PreferencesWrapper.saveString(SCHEDULING_PHONE, userPhone, true);


			imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

			// Every earlier failure returned, so all four flags are true here and the post runs;
			// the button is then disabled until a focus change or a failure enables it again.
			if(validUserName && validLastName && validUserPhone && validUserEmail){
				postConfirmationPage(userName, lastName, userPhone, userEmail);
				mContinue.setEnabled(false);
			}
		}
	};

	/**
	 * Builds the nested JSON body and the request metadata, then runs
	 * SCHEDULING_APPOINTMENT_CREATE over the network and handles the reply in the callback.
	 */
	private void postConfirmationPage(String userName, String lastName, String phone, String email){

		final String personnelId = timeSlotParams.get("personnelId");
		final String service = timeSlotParams.get("serviceId");
		final String feedDataLocationId = mFeedData.getLocationId();

		// The price object copies the chosen service's price and is placed inside timeSlot below.
		JSONObject priceData = new JSONObject();

		try {
			ISchedulingPageData.ISchedulingPriceData pd= mFeedData.getServiceObj(service).getPrice();
			priceData.put("type", pd.getType());
			priceData.put("amount", pd.getAmount());
			priceData.put("description", pd.getDescription());
			priceData.put("currency", pd.getCurrency());
		} catch (JSONException e1) {

		}

		// Time-slot values are passed on as the caller's strings, so duration is sent as text.
		JSONObject timeSlot = new JSONObject();

		try {
			timeSlot.put("personnelId", personnelId);
			timeSlot.put("duration", timeSlotParams.get("duration"));
			timeSlot.put("startTime", timeSlotParams.get("startTime"));
			timeSlot.put("timeZone", timeSlotParams.get("timeZone"));
			timeSlot.put("price", priceData);

		} catch (JSONException e1) {

		}

		// Top-level body: place, service, contact details and the nested timeSlot with its price.
		JSONObject params = new JSONObject();

		try {

			params.put("placeId", feedDataLocationId);
			params.put("service", service);
			params.put("email", email);
			params.put("firstName", userName);
			params.put("lastName", lastName);
			params.put("phone", phone);
			params.put("timeSlot", timeSlot);

		} catch (JSONException e1) {

		}

		// The JSON text is wrapped as a UTF-8 string entity; the empty BasicHttpEntity is kept
		// only if that wrapping throws.
		HttpEntity httpParams = new BasicHttpEntity();
		try {
			httpParams = (HttpEntity)new StringEntity(params.toString(), HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {

		}

		// Passed as the service's parameter object: userId is the Base64 of the email, along with
		// the provider id and the app id.
		JSONObject localParams = new JSONObject();
		try {
			localParams.put("userId", Base64.encodeToString(email.getBytes(), Base64.NO_WRAP));
			localParams.put("providerId", mFeedData.getProviderId());
			localParams.put("globalAppId", Injector.getInstance().inject(IAppData.class).getAppId());
		} catch (JSONException e1) {

		}

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		// The body entity goes to the service under the %entity key, with the JSON content type
		// header built just above.
		HashMap<String, Object> postBody = new HashMap<String, Object>();
		postBody.put("%entity", httpParams);

		// Status 0 is recorded before the request; the callback records 1 on success and 2 on
		// failure.
		sendUsageConfirmation(feedDataLocationId, service, personnelId, 0); //sending usage analytics

		try {

			// FORCE_NETWORK is passed as the execution type. Any exception thrown while starting
			// the call is only printed, and neither callback runs then.
			Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_APPOINTMENT_CREATE", localParams, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject response) {

					sendUsageConfirmation(feedDataLocationId, service, personnelId, 1); //sending usage analytics

					// On success the controller moves to the appointments screen.
					mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.APPOINTMENTS, null);
				}

				@Override
				public void fail(String errorCode) {
					// Failure re-enables the book button so the user can retry.
					mContinue.setEnabled(true);

					sendUsageConfirmation(feedDataLocationId, service, personnelId, 2); //sending usage analytics

					try {
						// The error text is read as JSON; if it cannot be parsed, the failure is
						// only logged and no field is marked.
						JSONObject jsonObject = new JSONObject (errorCode);
						String errorCodeString = jsonObject.optString("errorCode");

						// Only INVALID_PHONE_NUMBER gets field feedback, marking the phone field
						// with the same tag the local check uses.
						if(errorCodeString.equalsIgnoreCase("INVALID_PHONE_NUMBER")){
							mPhone.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
							LayoutApplier.getInstance().applyColors(mPhone);
							mPhone.requestFocus();
							mScrollView.scrollTo(0, mPhone.getBottom());
							return;
						}
					} catch (JSONException e) {
						Utils.Log.e(getClass().getSimpleName(), "failed to parse error message", e);
					}
				}
			}, postBody, IServices.ExecType.FORCE_NETWORK, null, headers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status is the request stage from postConfirmationPage (0 sent, 1 success, 2 failure); action
	 * is always 30.
	 */
	public void sendUsageConfirmation(String locationId, String serviceId, String personnelId, Integer status){
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
		.locationId(locationId)
		.serviceId(serviceId)
		.personnelId(personnelId)
		.status(status)
		.action(30)
		.build());
	}
}
