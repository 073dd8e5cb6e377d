/*
 * Base of chooser-style form fields. createControl inflates a shared layout, shows the default
 * text and attaches the subclass's listener from getOnClickListener to the selection area.
 * Subclasses open their own chooser and report the choice through setSelectedText and
 * mItemSelected; the default text is shown only while nothing is selected. The configuration
 * setters only store values for subclasses to read.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

import org.json.JSONObject;

/**
 * A field showing its selection as text; a tap opens the subclass's chooser.
 */
public abstract class DropDownListAbstractControl extends RelativeLayout implements IControl
{
	protected SubType mSubType = SubType.DEFAULT;
	protected String mCaption = "";
	protected JSONObject mOverrideTranslation;
	/**
	 * These fields start out mandatory until setMandatory(false) is called.
	 */
	protected boolean mMandatory = true;
	/**
	 * Nothing in this class sets it; setDefaultSelectionText reads it to decide whether it may
	 * overwrite the shown text.
	 */
	protected boolean mItemSelected = false;
	protected String mDefaultSelectionText = "";
	protected TextView mSelectionTextView;
	protected View mSelectionLayout;

	public DropDownListAbstractControl(Context context)
	{
		super(context);
	}

	public DropDownListAbstractControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DropDownListAbstractControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Called once, in createControl; the listener it returns is the field's only tap handling.
	 */
	protected abstract View.OnClickListener getOnClickListener();

	@Override
	public void createControl(LayoutInflater inflater, boolean setHeight)
	{
		inflater.inflate(R.layout.loyalty_program_dropdown, this);
		mSelectionLayout = findViewById(R.id.selection_layout);
		mSelectionTextView = (TextView) findViewById(R.id.selection_text);
		// A default text given before createControl shows here; a later one goes through
		// setDefaultSelectionText.
		mSelectionTextView.setText(mDefaultSelectionText);
		mSelectionLayout.setOnClickListener(getOnClickListener());
	}

	/**
	 * Also shown at once while nothing is selected.
	 */
	public void setDefaultSelectionText(String text)
	{
		mDefaultSelectionText = text;
		// A null text view means createControl has not run yet; the stored text is shown once it
		// does.
		if (!mItemSelected && mSelectionTextView != null)
		{
			mSelectionTextView.setText(text);
		}
	}

	public void setSelectedText(String text)
	{
		// Does not change mItemSelected; the subclass has to set it.
		if (mSelectionTextView != null)
		{
			mSelectionTextView.setText(text);
		}
	}

	public boolean isItemSelected()
	{
		return mItemSelected;
	}

	public boolean isMandatory()
	{
		return mMandatory;
	}

	@Override
	public void setSubType(SubType subType)
	{
		// Null falls back to DEFAULT, so subclasses can switch on mSubType without checking for
		// null.
		mSubType = subType != null ? subType : SubType.DEFAULT;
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
		mOverrideTranslation = translation;
	}
}
