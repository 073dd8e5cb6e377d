/*
 * An IControl for a whole number within bounds. The caller sets the caption, bounds, mandatory
 * flag and default text; createControl then inflates a centered text view that opens a list dialog
 * of every number from the minimum to the maximum when tapped. Picking a number stores it, shows
 * it and clears any error. isValid fails only when the control is mandatory and nothing has been
 * picked; it then puts a translated message naming the caption on the text view, so createControl
 * must have run before it.
 */
package com.zalnovio.app.pages.ordering.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Picks a number between a minimum and a maximum (e.g. a card's expiry month) from a list; shows
 * the default selection text (e.g. "MM") until one is picked.
 */
public class NumberPickerControl extends RelativeLayout implements IControl {
	private static final String LMS_INVALID_INPUT_MESSAGE = "{$ReportsInvalidInputMessage}";
	/**
	 * getSelectedNumber returns this value until the user picks a number.
	 */
	public static final int NOT_SELECTED = -1;

	private TextView mSelectionView;
	private String mCaption = "";
	private String mDefaultSelectionText = "";
	private JSONObject mOverrideTranslation;
	/**
	 * Controls are mandatory unless setMandatory(false) is called.
	 */
	private boolean mMandatory = true;
	private int mMinValue = 0;
	/**
	 * With both bounds left at 0, the list offers the single entry "0".
	 */
	private int mMaxValue = 0;
	private int mSelectedNumber = NOT_SELECTED;

	public NumberPickerControl(Context context) {
		super(context);
	}

	public NumberPickerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setSubType(SubType type) {
		// numbers only
	}

	@Override
	public void setMandatory(boolean mandatory) {
		mMandatory = mandatory;
	}

	@Override
	public void setCaption(String caption) {
		mCaption = caption;
	}

	@Override
	public void setOverrideTranslation(JSONObject translation) {
		mOverrideTranslation = translation;
	}

	/**
	 * Updates the view only once it is built and while nothing has been picked, so a chosen number
	 * is never overwritten. Before createControl, the text is just stored, and createControl shows
	 * it.
	 */
	public void setDefaultSelectionText(String text) {
		mDefaultSelectionText = text;
		if (mSelectionView != null && mSelectedNumber == NOT_SELECTED) {
			mSelectionView.setText(text);
		}
	}

	/**
	 * The bounds are read each time the dialog opens, so a change takes effect on the next tap.
	 */
	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}

	/**
	 * The number picked, or NOT_SELECTED.
	 */
	public int getSelectedNumber() {
		return mSelectedNumber;
	}

	@Override
	public void createControl(LayoutInflater inflater, boolean isRTL) {
		inflater.inflate(R.layout.ordering_number_picker, this);
		mSelectionView = (TextView) findViewById(R.id.selection);
		mSelectionView.setText(mDefaultSelectionText);
		mSelectionView.setGravity(Gravity.CENTER);
		mSelectionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPicker();
			}
		});
	}

	private void showPicker() {
		// The list has max - min + 1 entries, or none at all when max is below min. For example,
		// min 1 and max 12 give twelve entries, "1" to "12".
		final String[] numbers = new String[Math.max(0, mMaxValue - mMinValue + 1)];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = String.valueOf(mMinValue + i);
		}
		new AlertDialog.Builder(getContext()).setTitle(mCaption).setItems(numbers, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row index, so adding the minimum turns it back into the number;
				// with min 1, row 2 is 3.
				mSelectedNumber = mMinValue + which;
				mSelectionView.setText(numbers[which]);
				// Clears the error that a failed isValid may have left on the view.
				mSelectionView.setError(null);
			}
		}).show();
	}

	@Override
	public boolean isValid() {
		// A control that is not mandatory always passes; a mandatory one passes once any number
		// has been picked.
		if (mMandatory && mSelectedNumber == NOT_SELECTED) {
			HashMap<String, String> substitutions = new HashMap<String, String>();
			// The caption replaces the "name" placeholder in the invalid-input message.
			substitutions.put("name", mCaption);
			showAsInvalid(Utils.Strings.getTranslatedText(LMS_INVALID_INPUT_MESSAGE, mOverrideTranslation, substitutions));
			return false;
		}
		return true;
	}

	@Override
	public void showAsInvalid(String errorText) {
		// A null error text becomes an empty string. The view is therefore still marked as
		// invalid, whereas setError(null) would clear the error.
		mSelectionView.setError(errorText == null ? "" : errorText);
	}
}
