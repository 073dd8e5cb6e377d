package com.zalnovio.app.payment.stripe;

import com.zalnovio.app.Utils;
import com.zalnovio.app.payment.stripe.data.CreditCardDetails;

import java.util.Calendar;
import java.util.UUID;

/**
 * Stand-in for the card-payment service (Stripe), which isn't rebuilt: it checks the card as the
 * service's client does (number by the Luhn sum, month, year, expiry date, CVV) and answers a
 * made-up token for a publishable key. It charges nothing: the backend charges the token when the
 * order is sent, and the backend stand-in (stubs/server BackendStub) declines such charges with
 * the CRT_CHECKOUT_STRIPE_* answers unless a test approves them.
 */
public class StripeWrapper {

	public static void getTokenForCreditCard(CreditCardDetails card, String publishableKey, IPaymentCallback callback) {
		// Spaces and dashes are dropped, so "1234 5678-9012" counts as "123456789012". A null
		// number becomes empty and fails the check below.
		String number = card.getNumber() == null ? "" : card.getNumber().replaceAll("[\\s-]", "");
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1 to compare with the card's 1-12 month.
		int month = now.get(Calendar.MONTH) + 1;
		// The checks run in this order, and only the first failure is reported.
		if (!number.matches("\\d{12,19}") || !passesLuhn(number)) {
			callback.cardNumberInvalid();
		} else if (card.getExpirationMonth() < 1 || card.getExpirationMonth() > 12) {
			callback.cardExpirationMonthInvalid();
		} else if (card.getExpirationYear() < year) {
			callback.cardExpirationYearInvalid();
		} else if (card.getExpirationYear() == year && card.getExpirationMonth() < month) {
			callback.cardExpirationDateInvalid();
		} else if (card.getCvv() == null || !card.getCvv().matches("\\d{3,4}")) {
			callback.cardCVVInvalid();
		} else if (Utils.Strings.isBlankString(card.getOwnerName())) {
			callback.cardDetailsAInvalid();
		} else if (Utils.Strings.isBlankString(publishableKey)) {
			callback.errorGettingToken("No publishable key");
		} else {
			callback.startGettingToken();
			// For example tok_4242_ followed by eight hex digits. The length check above
			// guarantees at least four digits to take.
			String token = "tok_" + number.substring(number.length() - 4) + "_" + UUID.randomUUID().toString().substring(0, 8);
			// The callback hears finishGettingToken before the token arrives.
			callback.finishGettingToken();
			callback.successGettingToken(token);
		}
	}

	/**
	 * Doubles every second digit from the right and subtracts 9 from two-digit results. For
	 * example, 79927398713 sums to 70 and passes.
	 */
	private static boolean passesLuhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			// By now the number holds only digits, so each value is 0-9.
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}
}
