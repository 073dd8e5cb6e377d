/*
 * Builds the display strings for one loyalty credit: its title, date, points and status. Each
 * method is static and independent, so the list and the details call only the ones they need.
 * Translated labels go through Utils.Strings.getTranslatedText with the translation object the
 * caller passes in.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import org.json.JSONObject;

/**
 * The texts my rewards shows for a credit, shared by the list and the details.
 */
final class LPRewardsTexts
{
	/**
	 * The private constructor means the class is only a holder of static helpers and is never
	 * instantiated.
	 */
	private LPRewardsTexts()
	{
	}

	static String title(ILPPageData.ILoyaltyProgramCreditItemData credit, JSONObject translation)
	{
		// A receipt gets the translated receipt label, and any other credit uses its own activity
		// name.
		return credit.isReceipt() ? Utils.Strings.getTranslatedText("{$LoyaltyProgramReceipt}", translation) : credit.getActivityName();
	}

	static String date(ILPPageData.ILoyaltyProgramCreditItemData credit)
	{
		// A time of zero or less gives null rather than a date; otherwise the date shows the
		// abbreviated month, the day and a four-digit year.
		return credit.getTimeInUTCSeconds() > 0 ? Utils.DateTime.dateStringFromUNIXWithFormat("MMM d, yyyy", credit.getTimeInUTCSeconds()) : null;
	}

	/**
	 * Null while the credit's points are not known (a receipt waiting for review).
	 */
	static String points(ILPPageData.ILoyaltyProgramCreditItemData credit, JSONObject translation)
	{
		// For example, 40 points gives "+40" followed by the translated points sign. Zero still
		// shows "+0", and only a negative value gives null.
		return credit.getPoints() >= 0 ? "+" + credit.getPoints() + Utils.Strings.getTranslatedText("{$LoyaltyProgramPointsSign}", translation) : null;
	}

	static String status(ILPPageData.ILoyaltyProgramCreditItemData credit, JSONObject translation)
	{
		ILPPageData.CreditStatus status = credit.getStatus();
		if (status == null)
		{
			// A missing status shows nothing, not the pending label.
			return "";
		}
		switch (status)
		{
			case APPROVED:
				return Utils.Strings.getTranslatedText("{$LoyaltyProgramStatusApproved}", translation);
			case DENIED:
				return Utils.Strings.getTranslatedText("{$LoyaltyProgramStatusDenied}", translation);
			// Every status other than approved and denied falls here and shows the pending text.
			default:
				return Utils.Strings.getTranslatedText("{$LoyaltyProgramStatusPending}", translation);
		}
	}
}
