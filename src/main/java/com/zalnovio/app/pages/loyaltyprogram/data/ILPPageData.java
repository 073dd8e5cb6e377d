package com.zalnovio.app.pages.loyaltyprogram.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;

import org.json.JSONObject;

/**
 * A loyalty program page: its feed of gift cards (or of credit history, for my rewards), the
 * program profile, the user's registration details and points balance.
 */
public interface ILPPageData extends IPageData<ILPPageData.ILoyaltyProgramFeedData> {

	/**
	 * The program's state as the server codes it, 0 to 6 in this order.
	 */
	public enum ProgramStatus {
		/**
		 * The position is the server's code, so constants may only be added at the end.
		 */
		UNKNOWN, DRAFT, PENDING_PAYMENT, PENDING_REVIEW, REJECTED, ACTIVE, SUSPENDED
	}

	/**
	 * The state of a credit (a receipt sent or another activity), coded 0 to 2 in this order.
	 */
	public enum CreditStatus {
		/**
		 * LPReceiptDetails reads codes by position here and writes the ordinal back, so the order
		 * must not change.
		 */
		DENIED, PENDING, APPROVED
	}

	/**
	 * One item of a loyalty feed: a gift card or a credit.
	 */
	public interface ILoyaltyProgramFeedItemData {
	}

	public interface ILoyaltyProgramCardItemData extends ILoyaltyProgramFeedItemData {

		public enum CardType {
			OPEN, LOCKED
		}

		public void setCardNumber(String cardNumber);
		public String getCardNumber();
		public void setCardToken(String cardToken);
		public String getCardToken();
		public void setCardType(CardType cardType);
		public CardType getCardType();
		public String getExpirationDate();
		public void setExpirationDate(String expirationDate);
	}

	public interface ILoyaltyProgramCreditItemData extends ILoyaltyProgramFeedItemData {
		public void convertReceiptUploadResponse(JSONObject response);
		/**
		 * Seconds since the epoch in UTC, not milliseconds.
		 */
		public long getTimeInUTCSeconds();
		public double getAmount();
		public int getPoints();
		public int getActivityType();
		public CreditStatus getStatus();
		public String getActivityName();
		public LPReceiptDetails getReceiptDetails();
		/**
		 * The details screen fetches details from the server only for receipts.
		 */
		public boolean isReceipt();
		/**
		 * Details are fetched only for ids of 0 or more; the receipt waiting for upload has none
		 * yet.
		 */
		public int getId();
		public void setTimeInUTCSeconds(long time);
		public void setAmount(double amount);
		public void setPoints(int points);
		public void setId(int id);
		public void setStatus(CreditStatus status);
		public void setReceiptDetails(LPReceiptDetails receipt);
		public void setUploadTime(long uploadTime);
	}

	public interface ILoyaltyProgramFeedData extends IPageData.IPageFeedData<Void, ILoyaltyProgramFeedItemData> {
		/**
		 * Returns this feed's type, so callers need no cast.
		 */
		public ILoyaltyProgramFeedData clone();
		/**
		 * A new feed of the user's credit history (my rewards), with the receipt waiting for upload
		 * on top.
		 */
		public ILoyaltyProgramFeedData createReceiptFeedData(Context context, String pageId, LPRegistrationDetails regDetails);
		public void setRegistrationDetails(LPRegistrationDetails registrationDetails);
		public String getLoyaltyProgramId();
		public boolean hasMoreItems();
	}

	public LPRegistrationDetails getRegistrationDetails();
	public void setRegistrationDetails(LPRegistrationDetails registrationDetails);
	public ILoyaltyProgramFeedData createReceiptFeedData(ILoyaltyProgramFeedData feedData, Context context, String pageId);
	public LPProfile getProgramProfile();
	public void setProgramProfile(LPProfile programProfile);
	/**
	 * Builds the profile from the server's JSON without storing it; use setProgramProfile to keep
	 * it.
	 */
	public LPProfile createProgramProfile(JSONObject profile);
	/**
	 * A copy of this page holding only the given feed.
	 */
	public ILPPageData cloneData(ILoyaltyProgramFeedData feedData);
	public void setUserPointsBalance(int userPointsBalance);
	public int getUserPointsBalance();
}
