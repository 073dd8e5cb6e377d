package com.zalnovio.app.pages.ordering.controls;

import android.view.LayoutInflater;

import org.json.JSONObject;

/**
 * An input of an ordering form: set up through the setters, built by createControl, then checked
 * by isValid.
 */
public interface IControl {

	/**
	 * What a text input takes, which picks its keyboard and its checks.
	 */
	public enum SubType {
		DEFAULT, PHONE, NUMBER, EMAIL, CREDIT_CARD, CVV
	}

	/**
	 * Controls that take only one kind of input may ignore this.
	 */
	public void setSubType(SubType type);

	public void setMandatory(boolean mandatory);

	public void setCaption(String caption);

	public void setOverrideTranslation(JSONObject translation);

	/**
	 * Call after the setters; it builds the views from their values.
	 */
	public void createControl(LayoutInflater inflater, boolean isRTL);

	/**
	 * False, with the control marked, when the input fails its checks.
	 */
	public boolean isValid();

	/**
	 * Marks the control with the given text; callers may use it for errors found outside isValid.
	 */
	public void showAsInvalid(String errorText);
}
