/*
 * A form field holding one calendar date, implementing IControl. The setters store caption,
 * mandatory flag and max date. createControl then inflates the layout, shows the caption as hint
 * and wires taps: each tap first goes to the outside listener and then opens a DatePickerDialog on
 * the picked date or today. The chosen date is kept in mSelectedDate and shown by showDate in the
 * device locale, while setDate and getSelectedDateFormatted convert to and from caller-given
 * patterns in Locale.US.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A date field: a tap opens a date picker (no later than the max date); the picked date shows in
 * the field.
 */
public class DateControl extends RelativeLayout implements IControl
{
	/**
	 * Pattern of the text shown in the field: abbreviated month name, day without padding,
	 * four-digit year.
	 */
	private static final String DISPLAY_FORMAT = "MMM d, yyyy";

	private String mCaption = "";
	private boolean mMandatory = false;
	/**
	 * -1 means no limit; openPicker applies only values above 0.
	 */
	private long mMaxDate = -1;
	/**
	 * Null until a date is picked or set; isValid and getSelectedDateFormatted both depend on this
	 * null.
	 */
	private Calendar mSelectedDate;
	private TextView mDateTextView;
	private View.OnClickListener mOnClickListener;

	public DateControl(Context context)
	{
		super(context);
	}

	public DateControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DateControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void createControl(LayoutInflater inflater, boolean isRTL)
	{
		inflater.inflate(R.layout.loyalty_program_date_control, this);
		mDateTextView = (TextView) findViewById(R.id.date_text);
		// The caption is read only here, as the hint, so setCaption has to come before
		// createControl.
		mDateTextView.setHint(mCaption);
		// Shows a date given through setDate before the views existed.
		showDate();
		mDateTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnClickListener != null)
				{
					// The listener receives the control itself, not the inner text view.
					mOnClickListener.onClick(DateControl.this);
				}
				openPicker();
			}
		});
	}

	private void openPicker()
	{
		// The picker opens on the selected date if there is one, else on today.
		final Calendar shown = mSelectedDate != null ? mSelectedDate : Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
			{
				Calendar date = Calendar.getInstance();
				// clear resets every field, so after set only year, month and day are filled and
				// the stored value has no time of day.
				date.clear();
				date.set(year, month, dayOfMonth);
				mSelectedDate = date;
				showDate();
			}
		}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
		// Only a positive max date limits the picker; both the default -1 and 0 leave it open.
		if (mMaxDate > 0)
		{
			dialog.getDatePicker().setMaxDate(mMaxDate);
		}
		dialog.show();
	}

	private void showDate()
	{
		// Guards calls made before createControl, when no text view exists yet.
		if (mDateTextView != null)
		{
			mDateTextView.setText(mSelectedDate != null ? new SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(mSelectedDate.getTime()) : "");
		}
	}

	/**
	 * The click is reported to this listener before the picker opens.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		mOnClickListener = listener;
	}

	public void setMaxDate(long maxDate)
	{
		mMaxDate = maxDate;
	}

	/**
	 * A date that does not parse with the format leaves the field as it is.
	 */
	public void setDate(String date, String format)
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			// Locale.US lets month names in the pattern parse the same whatever the device
			// language; a time of day present in the string is kept.
			calendar.setTime(new SimpleDateFormat(format, Locale.US).parse(date));
			mSelectedDate = calendar;
			showDate();
		}
		catch (ParseException e)
		{
			// left as it is
		}
	}

	/**
	 * Null while no date is picked.
	 */
	public String getSelectedDateFormatted(String format)
	{
		// Also uses Locale.US, so a date formatted here with a pattern can be read back by setDate
		// with the same pattern.
		return mSelectedDate != null ? new SimpleDateFormat(format, Locale.US).format(mSelectedDate.getTime()) : null;
	}

	@Override
	public void setSubType(SubType subType)
	{
	}

	@Override
	public void setMandatory(boolean mandatory)
	{
		mMandatory = mandatory;
	}

	@Override
	public void setCaption(String caption)
	{
		mCaption = caption;
	}

	@Override
	public void setOverrideTranslation(JSONObject translation)
	{
	}

	@Override
	public boolean isValid(boolean markAsInvalid)
	{
		// A field that is not mandatory is always valid; a mandatory one needs a date.
		boolean valid = !mMandatory || mSelectedDate != null;
		if (!valid && markAsInvalid)
		{
			showAsInvalid(null);
		}
		return valid;
	}

	@Override
	public void showAsInvalid(String optionalMessage)
	{
		// A null message is replaced by empty text; mDateTextView exists only after createControl.
		mDateTextView.setError(optionalMessage != null ? optionalMessage : "");
	}
}
