/*
 * A form control that inflates a single-line text field, sets its keyboard and length limits from
 * the sub-type, and checks the typed value when asked. setSubType must be called before
 * createControl, because the inflated layout and input type are chosen from mSubType at that
 * point. createControl must run before isValid, clear or showAsInvalid, since those use mEditText
 * directly. Errors set by isValid or showAsInvalid are removed again by the text watcher on the
 * next edit.
 */
package com.zalnovio.app.pages.ordering.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.HashMap;

import org.json.JSONObject;

public class InputTextControl extends RelativeLayout implements IControl{
	private static final String LMS_INVALID_EMAIL = "{$ReportsInvalidEmail}";
	private static final String LMS_INVALID_INPUT_MESSAGE = "{$ReportsInvalidInputMessage}";
	private EditText mEditText;
	/**
	 * Read only in createControl and isValid, so changing it after createControl affects
	 * validation but not the keyboard or layout.
	 */
	private SubType mSubType = SubType.DEFAULT;
	private String mCaption = "";
	private JSONObject mOverrideTranslation;
	/**
	 * Fields are required unless setMandatory(false) is called, so a blank value fails isValid by
	 * default.
	 */
	private boolean mMandatory = true;
	
	public InputTextControl(Context context) {
		super(context);
	}
	public InputTextControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public InputTextControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setSubType(SubType type) {
		// A null type is stored as DEFAULT, so the switch in createControl never receives a null
		// enum, which would throw.
		mSubType = type == null ? SubType.DEFAULT : type;
	}

	/**
	 * Returns null before createControl has run or when the field has no Editable.
	 */
	public String getSelectedText() {
		if(mEditText != null) {
			Editable content = mEditText.getText();
			if(content != null) {
				return content.toString();
			}
		}
		
		return null;
	}
	
	@Override	
	public void setCaption(String caption) {
		mCaption  = caption;
	}

	@Override
	public void createControl(LayoutInflater inflater, boolean isRTL) {
		// Only EMAIL gets the separate email layout; every other sub-type shares the plain layout
		// and is adjusted by the switch below.
		inflater.inflate(SubType.EMAIL.equals(mSubType) ? R.layout.ordering_inputtext_email : R.layout.ordering_inputtext, this);
		// Depends on the inflated layout putting the EditText as the first child of this control.
		mEditText = (EditText) getChildAt(0);
		mEditText.setHintTextColor(LayoutApplier.getInstance().getColorForTag("clr_form_input_txt", "watermark"));
		
		if(isRTL) {
			mEditText.setGravity(Gravity.RIGHT);
		}
		
		//override input type according to our sub types
		switch(mSubType) {
		case PHONE:
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case NUMBER:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case CREDIT_CARD:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case CVV:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// setFilters replaces any filters declared in the layout, so a CVV field accepts at
			// most 4 characters.
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
			break;
		default:
				break;			
		}
		if(SubType.CREDIT_CARD.equals(mSubType)){
			  mEditText.addTextChangedListener(getTextWatcher());			
		} else{
			mEditText.addTextChangedListener(getTextWatcher());
		}
	}
	
	 /**
	  * Clears the error as soon as the text changes, so an error mark lasts only until the user
	  * edits the field.
	  */
	 private TextWatcher getTextWatcher() {

		 return new TextWatcher() {
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	if(mEditText.getError() != null){
						mEditText.setError(null);
					}
		        }
		        @Override
		        public void afterTextChanged(Editable s) {  
		        }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count,
		                int after) {
		        }
		    };
	    } 
	
	public EditText getEditText() {
		return mEditText;
	}

	@Override
	public boolean isValid() {
		String input = mEditText.getText().toString();
		
		// A required field with blank text fails first; the caption fills the "name" placeholder
		// of the translated message.
		if(isMandatory() && Utils.Strings.isBlankString(input)) {
			HashMap<String, String> substitutions = new HashMap<String, String>();
			substitutions.put("name", mCaption);
			markAsInvalid(Utils.Strings.getTranslatedText(LMS_INVALID_INPUT_MESSAGE, getOverrideTranslation(), substitutions));
			return false;
		}
		
		// Example: a PHONE field with "abc" passes here, since only EMAIL is format-checked; an
		// optional EMAIL field left blank also passes; an EMAIL field with text passes only if
		// Utils.Strings.isValidEmail accepts it.
		if(!SubType.EMAIL.equals(mSubType) || Utils.Strings.isBlankString(input) || Utils.Strings.isValidEmail(input)) {
			return true;
		}
		
		markAsInvalidEmail();
		return false;
	}
	
	/**
	 * Shows the invalid-email error with the error icon.
	 */
	private void markAsInvalidEmail(){
		Drawable errIcon = this.getContext().getResources().getDrawable(R.drawable.ic_error);
		// TextView.setError with an icon needs the drawable's bounds set beforehand, so they are
		// set to its intrinsic size.
		errIcon.setBounds(0, 0, errIcon.getIntrinsicWidth(), errIcon.getIntrinsicHeight());

		String error = Utils.Strings.getTranslatedText(LMS_INVALID_EMAIL, getOverrideTranslation(), null);
		mEditText.setError(error, errIcon);
	}
	
	private void markAsInvalid(String errorText) {
		Drawable errIcon = this.getContext().getResources().getDrawable(R.drawable.ic_error);
		errIcon.setBounds(0, 0, errIcon.getIntrinsicWidth(), errIcon.getIntrinsicHeight());
		
		mEditText.setError(errorText, errIcon);
	}

	@Override
	public void showAsInvalid(String errorText) {
		markAsInvalid(errorText);
	}
	
	public void clear() {
		mEditText.setText("");
	}
	
	@Override
	public void setOverrideTranslation(JSONObject pair) {
		mOverrideTranslation = pair;
	}
	
	public JSONObject getOverrideTranslation() {
		return mOverrideTranslation;
	}
	
	public boolean isMandatory() {
		return mMandatory;
	}
	
	@Override
	public void setMandatory(boolean mandatory) {
		mMandatory = mandatory;
	}
}
