package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.view.LayoutInflater;

import org.json.JSONObject;

/**
 * A form field of the loyalty program screens, configured (subtype, mandatory, caption,
 * translation) before createControl builds its views.
 */
public interface IControl
{
	/**
	 * The kind of value a field takes; each control decides what a kind changes.
	 */
	public enum SubType
	{
		DEFAULT, EMAIL, PHONE, NUMBER, NUMBER_DECIMAL, CREDIT_CARD, CVV, COUNTRY_CODE, COUNTRY
	}

	public void setSubType(SubType subType);

	public void setMandatory(boolean mandatory);

	public void setCaption(String caption);

	public void setOverrideTranslation(JSONObject translation);

	/**
	 * Call the setters first, as the views are built from what they set; isRTL tells a
	 * right-to-left layout.
	 */
	public void createControl(LayoutInflater inflater, boolean isRTL);

	/**
	 * @param markAsInvalid true to show the user what is wrong
	 */
	public boolean isValid(boolean markAsInvalid);

	public void showAsInvalid(String optionalMessage);
}
