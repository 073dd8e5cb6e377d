package com.zalnovio.app.payment.stripe.data;

/**
 * A card as typed: number, expiry month (1-12) and four-digit year, CVV and the name on it.
 */
public class CreditCardDetails {
	/**
	 * May hold spaces or dashes; StripeWrapper drops them before checking.
	 */
	private final String mNumber;
	private final int mExpirationMonth;
	private final int mExpirationYear;
	/**
	 * Kept as text so a leading zero survives, as in "012".
	 */
	private final String mCvv;
	private final String mOwnerName;

	public CreditCardDetails(String number, int expirationMonth, int expirationYear, String cvv, String ownerName) {
		mNumber = number;
		mExpirationMonth = expirationMonth;
		mExpirationYear = expirationYear;
		mCvv = cvv;
		mOwnerName = ownerName;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getExpirationMonth() {
		return mExpirationMonth;
	}

	public int getExpirationYear() {
		return mExpirationYear;
	}

	public String getCvv() {
		return mCvv;
	}

	public String getOwnerName() {
		return mOwnerName;
	}
}
