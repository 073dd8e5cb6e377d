/*
 * Shows the phone-number step of loyalty registration: a country picker, a country phone-code
 * field and a phone-number field, each built through buildControl and kept in mControls. Picking a
 * country writes its phone code into the code field, and typing a code reselects the country, so
 * the two stay in step; every edit reruns validateFields, which enables the footer only when all
 * controls pass. Initial values come from the device location and then from saved registration
 * details, which are applied later and so take precedence. A footer tap stores and saves the
 * entered values, then asks the controller to send an SMS, opening the code-entry fragment on
 * success or an alert on failure.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.SingleSelectionControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.ArrayList;

import org.json.JSONObject;

public class LPRegistrationFragment extends LPBaseFragment{

	private InputTextControl	mPhoneNumberControl;
	private InputTextControl	mCountryPhoneCodeControl;
	private LPFooterLayout		mFooterLayout;
	/**
	 * Every control built by buildControl, in creation order; validateFields checks only what is
	 * in this list.
	 */
	private ArrayList<IControl> mControls = new ArrayList<IControl>();
	/**
	 * Progress dialog shown while the SMS request runs; null when none is showing, so
	 * dismissProgressDialog can be called from either callback without a prior check.
	 */
	private ProgressDialog 		mSubmitReportDlg = null;
	private TextView			mTitleView;
	private ScrollView			mScrollView;
	private View				mBottomLayout;
	
	/**
	 * Public translation key for the alert shown when the SMS request fails.
	 */
	public static final String LMS_FAILED_TO_REGISTER_PHONE_NUMBER = "{$LoyaltyProgramPhoneRegistrationFailure}";
	
	private static final String LMS_TITLE = "{$LoyaltyProgramPhoneRegistrationTitle}";
	private static final String LMS_SUB_TITLE = "{$LoyaltyProgramPhoneRegistrationSubTitle}";
	private static final String LMS_PHONE_NUMBER_HINT = "{$LoyaltyProgramPhoneNumberHint}";
	private static final String LMS_CHOOSE_A_COUNTRY = "{$LoyaltyProgramChooseACountry}";
	private static final String LMS_INVALID_COUNTRY_CODE = "{$LoyaltyProgramInvalidCountryCode}";
	private static final String LMS_SENDING_SMS = "{$LoyaltyProgramSendingSMS}";
	
	public LPRegistrationFragment(ILPController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutId(boolean rtl) {
		// Picks the mirrored layout when the UI is right-to-left.
		return 	rtl? 
				R.layout.loyalty_program_registration_rtl :
				R.layout.loyalty_program_registration;
	}

	@Override
	protected void displayViews(View view, LayoutInflater inflater, boolean rtl) {
		mScrollView			= (ScrollView)view.findViewById(R.id.scroll_view);
		mBottomLayout	    = view.findViewById(R.id.bottom_layout);
		
		// The footer is looked up and wired before any control is built, because text set on the
		// controls below fires listeners that call validateFields, which needs mFooterLayout.
		mFooterLayout		= (LPFooterLayout)view.findViewById(R.id.loyalty_program_footer_layout);
		mFooterLayout.setFragmentType(ILPController.FragmentType.PHONE_REGISTRATION);
		mFooterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		
		//Load membership phone registration UI
	    JSONObject overrideTranslation = mController.getFeedOverrideTranslation();
	    mTitleView = ((TextView) view.findViewById(R.id.title));
	    Utils.Strings.setTranslatedString(mTitleView, LMS_TITLE, overrideTranslation);
	    TextView subTitleView = ((TextView) view.findViewById(R.id.sub_title));
	    Utils.Strings.setTranslatedString(subTitleView, LMS_SUB_TITLE, overrideTranslation);
	    
	    LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
	    
	    // Mandatory country picker with an empty caption; declared final so the code-field
	    // listener below can drive its selection.
	    final SingleSelectionControl countriesControl = 
	    		(SingleSelectionControl)buildControl(
	    		true, "", inflater, rtl, view, R.id.countries_control, IControl.SubType.COUNTRY); 
	    countriesControl.setDefaultSelectionText(Utils.Strings.getTranslatedText(LMS_CHOOSE_A_COUNTRY, mController.getFeedOverrideTranslation(), null));
	    countriesControl.setOnItemSelectedListener(new SingleSelectionControl.OnItemSelectedListener() 
	    {
			@Override
			public void onItemSelected(SingleSelectionControl.ComboBoxItem selectedItem) 
			{
				String phoneCode = selectedItem.getPhoneCode();
				// mCountryPhoneCodeControl is assigned further down this method, so this listener
				// depends on no selection arriving before that; setting the text also fires the
				// code field's own listener, which reselects the matching country.
				mCountryPhoneCodeControl.getEditText().setText(phoneCode);
				
				// Validate Fields
				validateFields();
				
				// Analytics
				Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.countrycombo_click",
									"frequentbuyer.phonenumber",
									null, false);
				
			}
		});
	    // Translated once and shared by the code-field listener and the saved-details block.
	    final String invalidCountryCodeText = Utils.Strings.getTranslatedText(LMS_INVALID_COUNTRY_CODE, mController.getFeedOverrideTranslation(), null);
	    
	    mCountryPhoneCodeControl = (InputTextControl)buildControl(
	    		true, "", inflater, rtl, 
	    		view, R.id.country_code_control, IControl.SubType.COUNTRY_CODE);
	    
	    mCountryPhoneCodeControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
			
	    	// Per-listener flag, so this analytics event is sent once for the life of the view
	    	// rather than on every keystroke.
	    	private boolean mAnalyticsSent = false;
	    	
			@Override
			public void afterTextChanged(String editedText) {
				
				//Set combo box value by typed phone code
				countriesControl.setSelectedPhoneCode(editedText, invalidCountryCodeText);
				
				// Validate Fields
				validateFields();
				
				// Analytics only on first edit
				if (!mAnalyticsSent)
				{
					Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.codefield_edit",
							   	  			   "frequentbuyer.phonenumber",
							   	  			   null, false);
					mAnalyticsSent = true;
				}
			}
		});
	    
	    mCountryPhoneCodeControl.getEditText().setOnTouchListener(new View.OnTouchListener() {
				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The scroll itself is delayed inside scrollToBottom; returning false leaves the
				// touch unconsumed so the field still gets its normal focus and cursor handling.
				scrollToBottom(v);
				
				return false;
				
			}
		});
	    
	    //Get country code from location
	    ILocation locationService = Injector.getInstance().inject(ILocation.class);
	    // Location prefill: when an address is known, its country code selects a country, and the
	    // non-blank phone code returned by the picker is written into the code field, which in
	    // turn runs the code listener and validateFields.
	    ILocation.IAddressWrapper addressWrapper = locationService.getCurrentAddress();  
	    if(addressWrapper != null)
	    {
		    String countryCode = addressWrapper.getCountryCode();
		    String selectedCountryCode = countriesControl.setSelectedCountryCode(countryCode);		    
		    if(!Utils.Strings.isBlankString(selectedCountryCode))
		    {
		    	mCountryPhoneCodeControl.getEditText().setText(selectedCountryCode);
		    }
	    }
	    
	    // Mandatory phone-number field; the only control here whose caption is a translated hint.
	    mPhoneNumberControl = 
	    	(InputTextControl)buildControl(
	    		true, 
	    		Utils.Strings.getTranslatedText(LMS_PHONE_NUMBER_HINT, mController.getFeedOverrideTranslation(), null), 
	    		inflater, rtl, view, R.id.phone_number_control, IControl.SubType.PHONE);
	    
	    mPhoneNumberControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
			
	    	private boolean mAnalyticsSent = false;
	    	
			@Override
			public void afterTextChanged(String editedText) {
				//Validate Fields
				validateFields();
				
				// Analytics only on first edit
				if (!mAnalyticsSent)
				{
					Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.phonenumber_edit",
							   	  			   "frequentbuyer.phonenumber",
							   	  			   null, false);
					mAnalyticsSent = true;
				}
			}
		});
	    
	    mPhoneNumberControl.getEditText().setOnTouchListener(new View.OnTouchListener() {
				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				scrollToBottom(v);
				
				return false;
				
			}
		});
	    
	    //Set preloaded values
	    if(registrationDetails != null)
	    {
	    	//Country phone code
	    	String countryPhoneCode = registrationDetails.getCountryPhoneCode();
		    // Saved details are applied after the location prefill, so a saved phone code replaces
		    // the one derived from location.
		    if (!Utils.Strings.isBlankString(countryPhoneCode))
		    {
		    	mCountryPhoneCodeControl.getEditText().setText(countryPhoneCode);
		    	countriesControl.setSelectedPhoneCode(countryPhoneCode, invalidCountryCodeText);
		    }
		    
		    //Phone number
		    String phoneNumber = registrationDetails.getPhoneNumber();
		    if (!Utils.Strings.isBlankString(phoneNumber))
		    {
		    	mPhoneNumberControl.getEditText().setText(phoneNumber);
		    }
	    }
	    
	    //Validate Fields
	    validateFields();
	    
	    //Fade in
	    Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
	    // Fades in the whole scrolling form once all fields are filled and validated.
	    mScrollView.startAnimation(fadeAnimation);
	}
	
	/**
	 * Asks each control without showing messages and enables the footer only when all pass; the
	 * loop does not stop at the first failure, so every isValid call runs. With no controls the
	 * footer is enabled.
	 */
	private void validateFields()
	{
		boolean isValid = true;
		for(IControl control : mControls)
		{
			//False = No need to display a message to the user
			if(!control.isValid(false))
			{
				isValid = false;
			}
		}
		mFooterLayout.setEnabled(isValid);
	}
	
	/**
	 * Runs on a footer tap. The entered number and code are stored and saved before the request,
	 * so a later displayViews prefills them even if sending the SMS fails.
	 */
	private void register()
	{		
		mFooterLayout.sendUsage();
		
		String phoneNumber			= mPhoneNumberControl.getSelectedText();
		String countryPhoneCode		= mCountryPhoneCodeControl.getSelectedText();
		
		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		registrationDetails.setPhoneNumber(phoneNumber);
		registrationDetails.setCountryPhoneCode(countryPhoneCode);
		mController.saveRegistrationDetails();
		
		startProgressDialog();
		mController.sendSMS(new CallBack<JSONObject>() {
			
			@Override
			public void success(JSONObject result) 
			{
				dismissProgressDialog();
				
				// The dialog is dismissed first; if the fragment has since detached there is no
				// activity for the keyboard or navigation, so the callback stops here.
				if (getActivity() == null) return;
				
				Utils.Keyboard.hideKeyBoard(getActivity(), mPhoneNumberControl.getEditText());
				
				ILPController.FragmentType fragmentType = ILPController.FragmentType.REGISTRATION_CODE;
				
				// Moves to the code-entry step without adding this screen to the back stack.
				mController.openNextFragment(getActivity(),			//Current Activity
						 					 fragmentType, 			//Next fragment type
						 					 false,					//Add to back stack
						 					 true);					// animation
			}
			
			@Override
			public void fail(String message) 
			{
				dismissProgressDialog();
								
				if (getActivity() == null) return;
				
				// Failure alert with the translated message and a single OK button that only
				// closes it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String failedRegisterMessage = Utils.Strings.getTranslatedText(LMS_FAILED_TO_REGISTER_PHONE_NUMBER, 
						   																 mController.getFeedOverrideTranslation());
				builder.setMessage(failedRegisterMessage);
				
				String okKey = Utils.Strings.getTranslatedText("{$ButtonOk}", mController.getFeedOverrideTranslation(), null);
				builder.setPositiveButton(okKey, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						//Do Nothing here
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				// Analytics
				Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.continue_invalid",
						   	  			   "frequentbuyer.phonenumber",
						   	  			   null, true);
			}
		});

	}
	
	/**
	 * Finds the control by id (the view must implement IControl or the cast fails), applies sub
	 * type, mandatory flag, caption and translation overrides before createControl builds its
	 * contents, then adds it to mControls so validateFields covers it.
	 */
	private IControl buildControl(
			boolean isMandatory,
			String caption, 
			LayoutInflater inflater, 
			boolean rtl,
			View view,
			int controlId,
			IControl.SubType subType)
	{
		IControl control = (IControl)view.findViewById(controlId);
		control.setSubType(subType);
		control.setMandatory(isMandatory);
		control.setCaption(caption);
		control.setOverrideTranslation(mController.getFeedOverrideTranslation());
		control.createControl(inflater, rtl);
		mControls.add(control);
		return control;
	}
	
	private void scrollToBottom(View selectedView)
	{
		// Runs 300 ms later on the touched view's queue; the target is the ScrollView's bottom
		// edge plus 10 pixels, e.g. bottom 1200 gives scrollTo(0, 1210), and ScrollView clamps
		// that to its scrollable range.
		selectedView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				int scrollTo = mScrollView.getBottom() + 10;

				mScrollView.scrollTo(0, scrollTo);						
			}
		}, 300);
	}
	
	private void startProgressDialog()
	{
		mSubmitReportDlg = new ProgressDialog(getActivity());
		
		//ProgressDialog Message
		String sendSMSMessage = Utils.Strings.getTranslatedText(LMS_SENDING_SMS, 
																mController.getFeedOverrideTranslation(),
																null);
		mSubmitReportDlg.setMessage(sendSMSMessage);
		// Cancelable, so the user can close it early; the callbacks still run and
		// dismissProgressDialog handles the already-closed case.
		mSubmitReportDlg.setCancelable(true);
		mSubmitReportDlg.show();
	}
	
	private void dismissProgressDialog()
	{
		// Clearing the field after dismissing lets a second call, or a call with no dialog, do
		// nothing.
		if (mSubmitReportDlg != null)
		{
			mSubmitReportDlg.dismiss();
			mSubmitReportDlg = null;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Sent on every resume, not only the first display.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.addphonenumber_screen");
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		
		// Sent whenever the fragment detaches, whatever caused it.
		Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.back_click",
				   				   "frequentbuyer.phonenumber",
				   				   null, false);
	}

}
