package com.zalnovio.app.payment.stripe;

/**
 * The answers of StripeWrapper.getTokenForCreditCard: a field the card check refused, or the
 * token (between startGettingToken and finishGettingToken), or the error getting it.
 */
public interface IPaymentCallback {
	public void cardNumberInvalid();
	public void cardExpirationMonthInvalid();
	public void cardExpirationYearInvalid();
	public void cardExpirationDateInvalid();
	public void cardCVVInvalid();
	/**
	 * The name on the card is blank.
	 */
	public void cardDetailsAInvalid();
	public void startGettingToken();
	public void finishGettingToken();
	/**
	 * Also called, with no start or finish call, when the publishable key is blank.
	 */
	public void errorGettingToken(String errorMessage);
	public void successGettingToken(String token);
}
