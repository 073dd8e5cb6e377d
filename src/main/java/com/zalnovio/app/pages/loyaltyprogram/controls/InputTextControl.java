/*
 * Wraps one text field whose layout, input type and filters are chosen by a subtype, and validates
 * it with translated error messages. setSubType and setCaption must be called before
 * createControl, because createControl reads them once to inflate the layout, set the hint and
 * configure input. After inflation, a text watcher clears any shown error on each edit and
 * forwards the new text to the optional listener. isValid checks for mandatory empty input and
 * badly formed email, and shows an error icon with text looked up through the placeholder keys and
 * the override translation.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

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
import com.zalnovio.app.utils.PrefixedEditText;

import java.util.HashMap;

import org.json.JSONObject;

public class InputTextControl extends RelativeLayout implements IControl{
	/**
	 * These are placeholder keys that Utils.Strings.getTranslatedText resolves, using the override
	 * translation when one is set.
	 */
	private static final String LMS_INVALID_INPUT_MESSAGE = "{$ReportsInvalidInputMessage}";
	private static final String LMS_INVALID_EMAIL = "{$ReportsInvalidEmail}";

	private SubType mSubType = IControl.SubType.DEFAULT;
	private String mCaption = "";
	private EditText mEditText;
	private JSONObject mOverrideTranslation;
	/**
	 * Fields are mandatory unless setMandatory(false) is called.
	 */
	private boolean mMandatory = true;
	private OnTextEditListener mOnTextEditListener;
	
	public void setSubType(SubType subType){
		// A null subtype is stored as DEFAULT, so the comparisons and the switch in createControl
		// always have a value.
		mSubType = subType != null ? subType : IControl.SubType.DEFAULT;
	}
	
	public InputTextControl(Context context) {
		super(context);
	}
	
	public InputTextControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InputTextControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns null until createControl has created the text field.
	 */
	public String getSelectedText() {
		if(mEditText != null){
			Editable text = mEditText.getText();
			if(text != null){
				return text.toString();
			}
		}
		return null;
	}
	
	public void setCaption(String caption){
		mCaption = caption;
	}

	public void createControl(LayoutInflater inflater, boolean isRTL){
    	int layoutId = R.layout.loyalty_program_inputtext;
    	if(IControl.SubType.EMAIL.equals(mSubType)){
    		layoutId = R.layout.ordering_inputtext_email;
    	}
    	else if(IControl.SubType.COUNTRY_CODE.equals(mSubType)){
    		layoutId = R.layout.prefix_inputtext;
    	}
    	else if(IControl.SubType.NUMBER_DECIMAL.equals(mSubType)){
    		layoutId = R.layout.loyalty_program_decimal_inputtext;
    	}
    	inflater.inflate(layoutId, this);
    	// This relies on the inflated field being the first child of this layout, which holds only
    	// when this layout has no earlier children.
    	mEditText = (EditText)getChildAt(0);
    	mEditText.setHint(mCaption);
    	mEditText.setHintTextColor(LayoutApplier.getInstance().getColorForTag(
				"clr_form_input_txt",
				"watermark"));

        if(isRTL){
            mEditText.setGravity(Gravity.RIGHT);
        }

    	switch(mSubType){
    	case PHONE:
    		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    		break;
    	case NUMBER:
    	    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		break;
    	case NUMBER_DECIMAL:
    	    // setFilters replaces the field's filter array, so any filters set by the inflated
    	    // layout are dropped here. The same applies to the CVV and COUNTRY_CODE cases.
    	    mEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
    		break;
    	case CREDIT_CARD:
    		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		break;
    	case CVV:
    		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    		break;
    	case COUNTRY_CODE:
    		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    		((PrefixedEditText)mEditText).setPrefix("+");
    		((PrefixedEditText)mEditText).setPrefixTextColor(LayoutApplier.getInstance().getDefaultBgColorForTag("clr_form_input_txt"));
    		break;
    	default:
    		break;
    	}
    	if(IControl.SubType.CREDIT_CARD.equals(mSubType)){
    		mEditText.addTextChangedListener(getTextWatcher());
    	}
    	else{
    		mEditText.addTextChangedListener(getTextWatcher());
    	}
    }
	
	private TextWatcher getTextWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any visible error is cleared on the first keystroke after validation.
				if(mEditText.getError() != null){
					mEditText.setError(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(mOnTextEditListener != null){
					mOnTextEditListener.afterTextChanged(s.toString());
				}
			}
		};
	}
	
	public EditText getEditText(){
		return mEditText;
	}
	
	public boolean isValid(boolean markAsInvalid){
		// The text is used exactly as entered; it is not trimmed.
		String trimmedText = mEditText.getText().toString();
		// For a mandatory decimal field, a lone "." also counts as empty. For example, "." returns
		// false and, when asked, shows the message with the caption filled in as the "name"
		// parameter.
		if(isMandatory() && (Utils.Strings.isBlankString(trimmedText)
								|| (IControl.SubType.NUMBER_DECIMAL.equals(mSubType) && ".".equals(trimmedText)))){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", mCaption);
			String translatedText = Utils.Strings.getTranslatedText(LMS_INVALID_INPUT_MESSAGE,
					getOverrideTranslation(), params);
			if(markAsInvalid){
				markAsInvalid(translatedText);
			}
			return false;
		}
		else if(IControl.SubType.EMAIL.equals(mSubType)
				&& !Utils.Strings.isBlankString(trimmedText)
					&& !Utils.Strings.isValidEmail(trimmedText)) {
			// Shows the invalid-email error whatever markAsInvalid says.
			markAsInvalidEmail();
			return false;
		}
		return true;
	}

	private void markAsInvalidEmail(){
		Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_error);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		String translatedText = Utils.Strings.getTranslatedText(LMS_INVALID_EMAIL,
				getOverrideTranslation(), null);
		mEditText.setError(translatedText, icon);
	}

	private void markAsInvalid(String translatedText){
		Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_error);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		mEditText.setError(translatedText, icon);
	}
	
	@Override
	public void showAsInvalid(String optionalMessage) {
		// The given message is shown directly, without going through translation.
		markAsInvalid(optionalMessage);
	}
	
	public void clear() {
		// Setting empty text runs the watcher, which clears any error and passes "" to the
		// listener.
		mEditText.setText("");
	}

	@Override
	public void setOverrideTranslation(JSONObject translation) {
		mOverrideTranslation = translation;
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
	
	public void setOnTextEditListener(OnTextEditListener listener) {
		mOnTextEditListener = listener;
	}

	public interface OnTextEditListener{
		public void afterTextChanged(String text);
	}
}
