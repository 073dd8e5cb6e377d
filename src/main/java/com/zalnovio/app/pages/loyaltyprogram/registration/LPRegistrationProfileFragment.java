/*
 * Shows the profile step of loyalty registration: a mandatory name field and an optional birthday
 * picker, both built through buildControl and tracked in mControls so validateFields can enable
 * the footer. Both fields are prefilled from the controller's registration details, and a
 * bonus-points label appears when the program rewards a birthday and none is stored yet. A footer
 * tap writes name and birthday into the details and calls registerProfile on the controller;
 * success completes and saves the registration and opens the main fragment, failure shows a short
 * centered toast. Confirmed single taps on the name field scroll it into view.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.controls.DateControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LPRegistrationProfileFragment extends LPBaseFragment {

	private InputTextControl				mNameControl;
	private DateControl						mDateControl;
	private LPFooterLayout					mFooterLayout;
	/**
	 * Every control built by buildControl; validateFields checks only these.
	 */
	private ArrayList<IControl> 			mControls = new ArrayList<IControl>();
	private ScrollView						mScrollView;
	private boolean							mOpeningMainFragment = false; 
	/**
	 * Built with the fragment; only confirmed single taps, not double taps, trigger the scroll,
	 * and the null checks cover taps before displayViews has built the name control.
	 */
	private final GestureDetector			mTapGestureDetector = 
			new GestureDetector (getActivity(), new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {				
				if (mNameControl != null && mNameControl.getEditText() != null)
				{
					scrollToBottomOfView(mNameControl.getEditText());
				}
				return super.onSingleTapConfirmed(e);
			}
	});

	
	/**
	 * Public key used for the failure toast and, stripped, as the failure analytics label.
	 */
	public static final String 	LMS_ACTION_UNAVAILABLE = "{$LoyaltyProgramActionUnavailable}";
	private static final String	LMS_NAME = "{$LoyaltyProgramName}";
	private static final String	LMS_NAME_HINT = "{$LoyaltyProgramNameHint}";
	private static final String LMS_TITLE_KEY = "{$LoyaltySetYourProfile}";
	private static final String LMS_BIRTHDAY = "{$LoyaltyProgramBirthday}";
	public static final String LMS_DATE = "{$LoyaltyProgramDate}";
	
	public LPRegistrationProfileFragment(ILPController controller) {
		super(controller);
	}
	
	@Override
	protected int getLayoutId(boolean rtl) {
		return rtl ? 
				R.layout.loyalty_program_profile_rtl :
				R.layout.loyalty_program_profile;
	}
	
	@Override
	protected void displayViews(View view, LayoutInflater inflater, boolean rtl) {
		
		mScrollView = (ScrollView)view.findViewById(R.id.scroll_view);
		
		JSONObject overrideTranslation = mController.getFeedOverrideTranslation();
		final TextView titleView = ((TextView) view.findViewById(R.id.title));
	    Utils.Strings.setTranslatedString(titleView, LMS_TITLE_KEY, overrideTranslation);
	    
	    LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
	    
	    //Name control
	    TextView nameTitleView = ((TextView) view.findViewById(R.id.name_title));
	    // Name title gets an asterisk marking it mandatory.
	    setMandatoryText(rtl, nameTitleView, LMS_NAME);
	    mNameControl = (InputTextControl)buildControl(
	    		true, 
	    		Utils.Strings.getTranslatedText(LMS_NAME_HINT, overrideTranslation), 
	    		inflater, rtl, view, R.id.name_control);
	    
	    EditText nameEditText = mNameControl.getEditText();
	    String name = registrationDetails.getName();
	    if (!Utils.Strings.isBlankString(name)) 
	    {
	    	nameEditText.setText(name);
	    }
	    
	    // Each touch goes to the gesture detector; returning false lets the edit text still handle
	    // it normally.
	    mNameControl.getEditText().setOnTouchListener(new View.OnTouchListener() {
				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				mTapGestureDetector.onTouchEvent(event);
				
				return false;
				
			}
		});
	    
	    mNameControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
			
	    	private boolean mAnalyticsSent = false;
	    	
			@Override
			public void afterTextChanged(String editedText) {
	    			
				//Validate Fields
		    	validateFields();
		    	
		    	// Analytics only on first edit
		    	if (!mAnalyticsSent)
		    	{
		    		Utils.Usages.sendAnalytics("frequentbuyer.profile.name_add",
		 			  			   			   "frequentbuyer.profile",
		 			  			   			   null, false);
		    		mAnalyticsSent = true;
		    	}
		    	
			}
		});
	    
	    //Date control
	    TextView dateTitleView = ((TextView) view.findViewById(R.id.birthday_title));
	    Utils.Strings.setTranslatedString(dateTitleView, LMS_BIRTHDAY, overrideTranslation);
	    // Birthday is not mandatory, so an empty date does not by itself disable the footer.
	    mDateControl = (DateControl)buildControl(
	    		false, 
	    		Utils.Strings.getTranslatedText(LMS_DATE, overrideTranslation, null), 
	    		inflater, rtl, view, R.id.birthday_date_control);
	    
	    //Max date = current date
	    mDateControl.setMaxDate(new GregorianCalendar().getTimeInMillis());
	    
	    String birthday = registrationDetails.getBirthday();
	    if (!Utils.Strings.isBlankString(birthday))
	    {
	    	// The stored birthday may use this ISO-like pattern or the "yyyy-MM-dd" form saved
	    	// in registerProfile. Both formats are handled when reading it back.
	    	String dateFormat = birthday.contains("T") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd"; 
	    	// For example "2000-05-01" has no T and uses the plain pattern, while
	    	// "2000-05-01T00:00:00.000Z" uses the ISO-like one.
	    	mDateControl.setDate(birthday, dateFormat);
	    }
	    
	    mDateControl.setOnClickListener(new View.OnClickListener() {
	    	
	    	private boolean mAnalyticsSent = false;
	    	
			@Override
			public void onClick(View v) { 
				// Analytics only on first click
				if (!mAnalyticsSent)
				{
					Utils.Usages.sendAnalytics("frequentbuyer.profile.bday_add",
							   	  			   "frequentbuyer.profile",
							   	  			   null, false); 
					mAnalyticsSent = true;
				}
			}
		});
	    
	    //Set Points according to bday
	    TextView pointsTextView = (TextView) view.findViewById(R.id.birthday_points_title);
	    // Label is set only when the birthday reward is positive and no birthday is stored; 500
	    // points gives "+", the localized "500", then the translated points sign.
	    int points = mController.getIPageData().getProgramProfile().getBirthdayProvidedRewardsPoints();
	    if(points > 0 && Utils.Strings.isBlankString(registrationDetails.getBirthday()))
        {
	    	ILocalization localizationService = Injector.getInstance().inject(ILocalization.class);
	    	String formattedPoints = localizationService.formatNumber(points);
	    	
	    	String pointsSign = Utils.Strings.getTranslatedText("{$LoyaltyProgramPointsSign}", overrideTranslation);
	    	formattedPoints += pointsSign;
	    	formattedPoints = "+" + formattedPoints;
	    	
        	pointsTextView.setText(formattedPoints);
        }
        
	    // The footer is assigned only here, and the first validateFields call comes after it; the
	    // name text was set before its listener was attached, so no validation ran earlier.
	    mFooterLayout = (LPFooterLayout)view.findViewById(R.id.loyalty_program_footer_layout);
		mFooterLayout.setFragmentType(ILPController.FragmentType.PROFILE);
		mFooterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerProfile();
			}
		});
		
		//Default UI validation
	    validateFields();
	    
	    //Focus the name field and keep the keyboard hidden
	    nameEditText.requestFocus();
	    // Name field takes focus while the keyboard is explicitly hidden.
	    Utils.Keyboard.hideKeyBoard(getActivity(), nameEditText);
	}
	
	/**
	 * Enables the footer only when every control, including the optional date, reports valid
	 * without showing messages; with no controls it is enabled.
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
	 * Name, loaded flag and birthday in yyyy-MM-dd form go into the details before the request;
	 * they are saved only on success, and that plain form is one of the two patterns displayViews
	 * reads back.
	 */
	private void registerProfile()
	{		
		mFooterLayout.sendUsage();
		
		String name	  = mNameControl.getSelectedText();
		String birthdayFormated = mDateControl.getSelectedDateFormatted("yyyy-MM-dd");
		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		
		registrationDetails.setName(name);
		registrationDetails.setLoaded(true);
		registrationDetails.setBirthday(birthdayFormated);

		mController.registerProfile(new CallBack<JSONObject>() {
			
			@Override
			public void success(JSONObject result) 
			{
				// Registration is completed before saving so the saved state includes completion.
				mController.getRegistrationDetails().CompleteRegistration();
				mController.saveRegistrationDetails();
				
				//Hide keyboard
				Utils.Keyboard.hideKeyBoard(getActivity(), null);
				
				Utils.Usages.sendAnalytics("frequentbuyer.profile.done_click.success",
		   					   			   "frequentbuyer.profile",
		   					   			   null, false);
								
				// Opens the main fragment and, unlike the phone step, adds it to the back stack.
				mOpeningMainFragment = true;
				mController.openNextFragment(getActivity(), 			//Current Activity
											 ILPController.FragmentType.MAIN, 		//Next fragment type
											 true, 						//Add to back stack
											 true);						//Animation
			}
			
			@Override
			public void fail(String message) 
			{
				// Analytics is sent before the activity check, so failures are recorded even when
				// the fragment has detached; the label is the key name with "LoyaltyProgram"
				// removed.
				Utils.Usages.sendAnalytics("frequentbuyer.profile.done_click.fail",
		   					   			   "frequentbuyer.profile",
		   					   			   Utils.Strings.getLMSKeyName(
		   					   					   				LMS_ACTION_UNAVAILABLE).
		   					   					   			replace("LoyaltyProgram", ""), false);
				
				if (getActivity() == null)
				{
					return;
				}
				
				Toast errorMessage = Toast.makeText(getActivity(), 
						   Utils.Strings.getTranslatedText(LMS_ACTION_UNAVAILABLE, 
								   						   mController.getFeedOverrideTranslation()), 
						   Toast.LENGTH_SHORT);
				
				errorMessage.setGravity(Gravity.CENTER, 0, 0);
				errorMessage.show();
			}
		});
	}
	
	/**
	 * Appends or prepends " *" by direction: "Name" becomes "Name *" left-to-right and "* Name"
	 * right-to-left; blank text leaves the view unchanged. Returns the translated text either way.
	 */
	private String setMandatoryText(boolean rtl, TextView mandatoryView, String key)
	{
		JSONObject overrideTranslation = mController.getFeedOverrideTranslation();
		String text = Utils.Strings.getTranslatedText(key, overrideTranslation, null);
		if(!Utils.Strings.isBlankString(text))
		{
			StringBuilder sb = new StringBuilder();
			if(rtl)
			{
				sb.append("* ").append(text);
			}else
			{
				sb.append(text).append(" *");
			}
			mandatoryView.setText(sb.toString());
		}
		return text;
	}
	
	/**
	 * Same as the phone step's builder but sets no sub type; setters run before createControl,
	 * then the control joins mControls.
	 */
	private IControl buildControl(
			boolean isMandatory,
			String caption, 
			LayoutInflater inflater, 
			boolean rtl,
			View view,
			int controlId)
	{
		IControl control = (IControl)view.findViewById(controlId);
		control.setMandatory(isMandatory);
		control.setCaption(caption);
		control.setOverrideTranslation(mController.getFeedOverrideTranslation());
		control.createControl(inflater, rtl);
		mControls.add(control);
		return control;
	}
	
	private void scrollToBottomOfView(final View child)
	{
		// Zero delay still posts the scroll after the current touch handling; getBottom is in the
		// child's parent coordinates, so the scroll target is exact only when that parent starts
		// at the top of the scroll content.
		child.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (child != null && mScrollView != null)
				{
					//This Scrolls the child to the bottom of the parent
					int scrollTo = child.getBottom();
					
					mScrollView.scrollTo(0, scrollTo);	
				}
								
			}
		}, 0);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Sent on every resume.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.profile_screen");
	}

}
