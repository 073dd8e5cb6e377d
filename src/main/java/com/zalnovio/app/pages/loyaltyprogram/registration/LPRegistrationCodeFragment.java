/*
 * Runs the SMS-code step of loyalty registration: four checkable circles mirror how many
 * characters are in an edit field, and the fourth character sends a login request with the code,
 * phone number and a push context. If the response's data holds a non-blank access token, the
 * fragment stores the returned details through the controller and opens the profile page. Any
 * other outcome goes to handleErrorCode, which either just shakes and clears the entry or shows a
 * translated error text and switches the circles to the error style. Analytics are sent when
 * typing starts, when a code is submitted, and on each valid or invalid result.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.AbstractAnimation;
import com.zalnovio.app.animation.CustomAnimationListener;
import com.zalnovio.app.animation.ShakeAnimation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPSmsHandler;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.views.CheckableView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LPRegistrationCodeFragment extends LPBaseFragment
{
	public static final String LMS_FAILED_TO_SEND_SMS           = "{$LoyaltyProgramFailedToSendSMS}";
	
	public static final String LMS_SMS_SENT = "{$LoyaltyProgramSMSSent}";

	/**
	 * Error codes read from the errorCode field of a failure message; fail() maps them to display
	 * texts through mErrorCodeMap.
	 */
	public static final String CODE_EXPIRED 					= "CODE_EXPIRED";

	public static final String CODE_MISMATCH 					= "CODE_MISMATCH";

	public static final String CUST_NOT_FOUND 					= "CUST_NOT_FOUND";
	
	private static final String LMS_LOCK_SERVER_FAIL_KEY        = "{$LoyaltyProgramLockServiceFail}";

	private static final String LMS_INCORRECT_CODE_DIALOG_TEXT = "{$LoyaltyProgramLockWrongCode}";

	private static final String LMS_EXPIRED_CODE_DIALOG_TEXT = "{$LoyaltyProgramLockCodeExpired}";

	private static final String LMS_CUST_NOT_FOUND_DIALOG_TEXT = "{$LoyaltyProgramCustomerNotFound}";

	private static final String LMS_VALIDATING_CODE                      = "{$LoyaltyProgramValidatingCode}";
	
	private static final String LMS_RESEND_SMS                  = "{$LoyaltyProgramResendSMS}";

	private static final String LMS_REQUEST_A_CALL              = "{$LoyaltyProgramRequestACall}";

	private static final String LMS_LOCK_TITLE_KEY                  = "{$LoyaltyProgramLockTitle}";

	private static final String LMS_LOCK_SUB_TITLE_KEY              = "{$LoyaltyProgramLockSubTitle}";

	private ProgressDialog      mSubmitReportDlg                = null;

	private static final String TAG = LPRegistrationCodeFragment.class.getName();

	private View                      mPassViewLayout;

	private TextView                  mErrorView;

	private LPSmsHandler              mSmsHandler;

	private EditText                  mPassEditText                   = null;
	
	/**
	 * One slot per code character. afterTextChanged and startShakeAnimation call every slot, so
	 * initializePasswordBox must fill all four.
	 */
	private Checkable[]               passViewArr                     = new CheckableView[4];
	
	/**
	 * Filled in the constructor. A code that is not in the map falls back to the generic
	 * server-fail text in fail().
	 */
	private HashMap<String, String> mErrorCodeMap = new HashMap<String,String>();

	public LPRegistrationCodeFragment(ILPController controller)
	{
		super(controller);
		mErrorCodeMap.put(CODE_MISMATCH, LMS_INCORRECT_CODE_DIALOG_TEXT);
		mErrorCodeMap.put(CODE_EXPIRED, LMS_EXPIRED_CODE_DIALOG_TEXT);
		mErrorCodeMap.put(CUST_NOT_FOUND, LMS_CUST_NOT_FOUND_DIALOG_TEXT);
	}

	@Override
	protected int getLayoutId(boolean rtl)
	{
		return R.layout.loyalty_program_registration_code;
	}

	@Override
	protected void displayViews(View view, LayoutInflater inflater, boolean rtl)
	{
		mErrorView = (TextView) view.findViewById(R.id.error);
		final JSONObject customTranslation = mController.getFeedOverrideTranslation();
		TextView titleView = (TextView) view.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(titleView, LMS_LOCK_TITLE_KEY, customTranslation);
		// The full phone number is passed into the subtitle translation under the key phoneNumber.
		String num = mController.getRegistrationDetails().getFullPhoneNumber();
		TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phoneNumber", num);
		String subTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_LOCK_SUB_TITLE_KEY, customTranslation, map);
		Utils.Strings.setTextToTextView(subTitle, subTitleView);
		
		TextView resend = (TextView) view.findViewById(R.id.resend_sms);
		Utils.Strings.setTranslatedString(resend, LMS_RESEND_SMS, customTranslation);
		// Each tap asks the controller to send another SMS and shows a centered toast: short on
		// success, long on failure.
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mController.sendSMS(new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject jsonObject) {
						Toast toast = Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(LMS_SMS_SENT, customTranslation),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					@Override
					public void fail(String s) {
						Toast toast = Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(LMS_FAILED_TO_SEND_SMS, customTranslation),
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

			}
		});


		mPassEditText = (EditText) view.findViewById(R.id.password);

		mPassEditText.setBackgroundResource(0);
		// Cleared before initializePasswordBox adds the watcher, so this reset does not count as
		// the start of typing.
		mPassEditText.setText("");

		initializePasswordBox(view);

		mPassEditText.setVisibility(View.VISIBLE);
		hideKeyBoard();
	}

	public void initializePasswordBox(View view)
	{
		mPassViewLayout = view.findViewById(R.id.view_pass_layout);
		// SHOW_FORCED opens the soft keyboard even though the field has not been tapped.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		// A view that is missing or is not Checkable leaves its slot null.
		View v1 = view.findViewById(R.id.view_pass_1);
		if (v1 != null && v1 instanceof Checkable)
		{
			passViewArr[0] = (Checkable) v1;
		}
		View v2 = view.findViewById(R.id.view_pass_2);
		if (v2 != null && v2 instanceof Checkable)
		{
			passViewArr[1] = (Checkable) v2;
		}
		View v3 = view.findViewById(R.id.view_pass_3);
		if (v3 != null && v3 instanceof Checkable)
		{
			passViewArr[2] = (Checkable) v3;
		}
		View v4 = view.findViewById(R.id.view_pass_4);
		if (v4 != null && v4 instanceof Checkable)
		{
			passViewArr[3] = (Checkable) v4;
		}

		mPassEditText.addTextChangedListener(new TextWatcher()
		{
			// Per-watcher flag, so the code_start event is sent only once per view creation, on
			// the first text change.
			private boolean mSendStatusUsage = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Any edit first returns the circles to the normal style, clearing the error style
				// set by handleErrorCode.
				setPasswordViewsTag(false);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				int len = s.length();
				// Checks the first len circles. With "27" typed, len is 2, so circles 0 and 1 are
				// checked and 2 and 3 are unchecked; five or more characters check all four.
				for (int i = 0; i < passViewArr.length; i++)
				{
					Checkable cb = passViewArr[i];
					cb.setChecked(i < len);
				}

				// Only a length of exactly four submits. A fifth character does not send again,
				// but deleting back to three and retyping does.
				if (len == 4)
				{
					validatePassword(s.toString());
				}
				
				// An empty field leaves the error text showing, which lets handleErrorCode clear
				// the field without hiding its own message.
				if(len > 0){
					mErrorView.setVisibility(View.GONE);
				}
				
				if(!mSendStatusUsage){
					sendUsage(0, "frequentbuyer.insertcode.code_start", "frequentbuyer.insertcode", null, false);
					mSendStatusUsage = true;
				}
			}
		});
	}

	private void validatePassword(String paramPassword) {
		try {
			// Status -1 makes sendUsage skip the global analytics record and send only the
			// code_end event.
			sendUsage(-1,"frequentbuyer.insertcode.code_end","frequentbuyer.insertcode", null,false);
			JSONObject params = new JSONObject();
			LPRegistrationDetails regDetails = mController.getRegistrationDetails();
			ILPPageData.ILoyaltyProgramFeedData activeFeed = mController.getActiveFeed();
			// programProfileId is added only when an active feed exists; putOpt leaves out the
			// phone number if it is null.
			if (activeFeed != null) {
				params.put("programProfileId", activeFeed.getLoyaltyProgramId());
			}
			params.putOpt("phoneNumber", regDetails.getFullPhoneNumberTrimmed());
			params.put("code", paramPassword);
			params.put("customerValidationType", 1);

			JSONObject pushContext = new JSONObject();
			String token = PreferencesWrapper.getStringValue("registration_id");

			// A blank stored push token is left out of the request and is not copied to the
			// registration details.
			if (!Utils.Strings.isBlankString(token)) {
				pushContext.put("pushToken",token);
				regDetails.setPushToken(token);
			}
			pushContext.put("deviceId", Utils.getDeviceUDID());
			// The device type this app sends to the loyalty service.
			pushContext.put("deviceType",DeviceSettings.DEVICE_TYPE_ANDROID);
			pushContext.put("productionAppId", AppEngine.getInstance().getAppId());
			pushContext.put("targetPage",mController.getIPageData().getId());
			params.put("pushContext", pushContext);

			mController.executeService("LOYALTY_PROGRAM_REGISTRATION_LOGIN",
					params,
					null,
					false,
					null,
					new CallBack<JSONObject>() {
						@Override
						public void success(JSONObject result) {
							try {
								JSONObject response = result.optJSONObject("data");
								if(response != null){
									String accessToken = ParseUtils.getStringValueNotNull(response, "accessToken");
									// A response without data, or without a non-blank accessToken,
									// counts as a wrong code and only shakes. An exception while
									// handling the response shows the error text instead.
									if(!Utils.Strings.isBlankString(accessToken)){
										mErrorView.setVisibility(View.GONE);
										hideKeyBoard();
										String birthDay = ParseUtils.getStringValueNotNull(response, "birthDate");
										String name = ParseUtils.getStringValueNotNull(response, "name");
										LPRegistrationDetails regDetails = mController.getRegistrationDetails();
										regDetails.setAccessToken(accessToken);
										regDetails.setResponseJson(response);
										// Birthday and name replace the stored values only when
										// the response has non-blank ones; isNew defaults to false
										// when absent.
										if(!Utils.Strings.isBlankString(birthDay)){
											regDetails.setBirthday(birthDay);
										}

										if(!Utils.Strings.isBlankString(name)){
											regDetails.setName(name);
										}

										regDetails.setNewUser(response.optBoolean("isNew"));
										// Details are saved before the profile page opens, and the
										// valid-code analytics are sent after navigation.
										mController.saveRegistrationDetails();
										mController.openNextFragment(getActivity(), ILPController.FragmentType.PROFILE,true,true);
										sendUsage(1, "frequentbuyer.insertcode.code_valid", "frequentbuyer.insertcode", null, false);
									}else {
										handleErrorCode(LMS_INCORRECT_CODE_DIALOG_TEXT, true);
									}
								}else {
									handleErrorCode(LMS_INCORRECT_CODE_DIALOG_TEXT, true);
								}
							} catch (Exception e) {
								handleErrorCode(LMS_INCORRECT_CODE_DIALOG_TEXT, false);
							}
						}

						@Override
						public void fail(String message) {
							// Defaults to the generic server-fail text, shown in the error style
							// rather than with a shake.
							String errorKey = LMS_LOCK_SERVER_FAIL_KEY;
							boolean onlyShake = false;
							if (!Utils.Strings.isBlankString(message)) {
								try {
									// Example: {"errorCode":"CODE_EXPIRED"} selects the
									// expired-code text and shows it,
									// {"errorCode":"CODE_MISMATCH"} only shakes, and an unmapped
									// code keeps the server-fail text.
									JSONObject response = new JSONObject(message);
									String code = ParseUtils.getStringValueNotNull(response, "errorCode");
									onlyShake = CODE_MISMATCH.equals(code);
									if (mErrorCodeMap.containsKey(code)) {
										errorKey = mErrorCodeMap.get(code);
									}
								} catch (JSONException e) {
									handleErrorCode(LMS_LOCK_SERVER_FAIL_KEY, onlyShake);
								}
							}
							handleErrorCode(errorKey, onlyShake);
							Utils.Log.e(TAG, message);
						}
					});
		} catch (Exception e) {
			// Reached when building or starting the request throws; the failure is only logged and
			// any progress dialog is closed.
			Utils.Log.e(TAG, "Failed to validate registration code", e);
			dismissProgressDialog();
		}
	}

	private void startShakeAnimation()
	{
		// One shake lasting 160 ms on the row of circles.
		ShakeAnimation shake = new ShakeAnimation(mPassViewLayout).setNumOfShakes(1).setDuration(160);
		shake.setListener(new CustomAnimationListener()
		{

			@Override
			public void onAnimationEnd(AbstractAnimation animation)
			{
				for (int i = 0; i < passViewArr.length; i++)
				{
					passViewArr[i].setChecked(false);
				}
				// Clearing the text fires the watcher: beforeTextChanged restores the normal style
				// and afterTextChanged sees length 0. Nothing is submitted and the error text
				// stays visible.
				mPassEditText.setText("");

			}
		});
		shake.animate();

	}

	private void sendUsage(int status, String key, String category, String param, boolean isError)
	{

		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		// Status -1 skips the global record. This class passes 0 when typing starts, 1 for a valid
		// code and 2 for an invalid one, each recorded with category 0 and action 22.
		if (status != -1)
		{
			analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0)
					.action(22).status(status).build());
		}
		Utils.Usages.sendAnalytics(key, category, param, isError);
	}

	private void handleErrorCode(String errorKey, boolean isGental)
	{
		// Gentle errors only shake and leave the error text as it was. Other errors hide the
		// keyboard and show the translated text.
		if (isGental)
		{
			startShakeAnimation();
		}
		else
		{
			hideKeyBoard();
			// Translated with the page's custom translation, not the feed override used elsewhere
			// in this class.
			Utils.Strings.setTextToTextView(Injector.getInstance().inject(ILocalization.class)
					.getTranslatedString(errorKey, mController.getIPageData().getCustomTranslation(), null),
					mErrorView);
			mErrorView.setVisibility(View.VISIBLE);
			// The text is cleared before the circles take the error style. Clearing fires
			// beforeTextChanged, which resets them to the normal style, so the reverse order would
			// lose the error style.
			mPassEditText.setText("");
			setPasswordViewsTag(true);
		}
		Context context = getActivity();
		// getActivity returns null once the fragment is detached, and vibration is then skipped.
		Vibrator v = context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null && v.hasVibrator())
		{
			v.vibrate(500);
			Utils.Log.v(TAG, "Vibrate is supported");
		}
		else
		{
			Utils.Log.v(TAG, "Vibrate is not supported");
		}
		// The analytics parameter is the key name from getLMSKeyName with every "LoyaltyProgram"
		// removed.
		sendUsage(2, "frequentbuyer.insertcode.code_invalid", "frequentbuyer.insertcode",
				Utils.Strings.getLMSKeyName(errorKey).replace("LoyaltyProgram",""), true);
	}

	/**
	 * When isWrong is true the circles take the error style, otherwise the normal style.
	 */
	private void setPasswordViewsTag(boolean isWrong)
	{
		String tag = "clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr shape_circle";
		if (!isWrong)
		{
			tag = "clr_inputLoyalty_bg clr_inputLoyalty_brdr shape_circle";
		}

		for (Checkable cb : passViewArr)
		{
			View v = (View) cb;
			// Circles that already carry the wanted tag are skipped, so the call from
			// beforeTextChanged on every keystroke changes nothing unless the style actually
			// changes. A circle whose tag changes is also unchecked before its colors are
			// reapplied.
			if (!tag.equals(v.getTag()))
			{
				v.setTag(tag);
				cb.setChecked(false);
				LayoutApplier.getInstance().applyColors(v);
			}
		}
	}

	private void hideKeyBoard()
	{
		// Focus is requested even when the activity is gone; only the keyboard call needs the
		// activity.
		mPassEditText.requestFocus();
		if (getActivity() != null)
		{
			Utils.Keyboard.hideKeyBoard(getActivity(), mPassEditText);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		hideKeyBoard();
		// Runs only when an SMS handler has been set.
		if (mSmsHandler != null)
		{
			mSmsHandler.unRegisterSmsReceiver(getActivity());
		}
	}

	private void startProgressDialog()
	{
		mSubmitReportDlg = new ProgressDialog(getActivity());
		String title = Utils.Strings.getTranslatedText(LMS_VALIDATING_CODE, mController.getFeedOverrideTranslation(), null);
		mSubmitReportDlg.setMessage(title);
		// Cancelable, so the user can dismiss it with the back key.
		mSubmitReportDlg.setCancelable(true);
		mSubmitReportDlg.show();
	}

	private void dismissProgressDialog()
	{
		if (mSubmitReportDlg != null)
		{
			mSubmitReportDlg.dismiss();
			// Nulling the field makes a second dismiss call do nothing.
			mSubmitReportDlg = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Sent on every resume.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.insertcode_screen");
	}

}
