/*
 * Page data for a loyalty program page: it keeps the user's registration details, program profile
 * and points balance next to the page's feed, which is built from JSON content. The feed serves
 * two requests, chosen by a flag: the default one loads gift card items, and a receipt feed made
 * through createReceiptFeedData loads credit history. Registration details reach the feed through
 * setRegistrationDetails or when a receipt feed is created, and their access token is sent with
 * each request. A shared response handler turns the response's content array into card or credit
 * items.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPPageData extends PageDataImpl<ILPPageData.ILoyaltyProgramFeedData> implements ILPPageData {
	
	private LPRegistrationDetails mRegistrationDetails;
	
	private LPProfile mProgramProfile;
	
	private int mUserPointsBalance;
	
	public LPPageData(JSONObject contentData) {
		super(contentData);
	}

	/**
	 * Carries over the registration details, profile and points balance returned by the getters of
	 * other.
	 */
	public LPPageData(ILPPageData other){
		super(other);
		mRegistrationDetails = other.getRegistrationDetails();
		mProgramProfile = other.getProgramProfile();
		mUserPointsBalance = other.getUserPointsBalance();
	}

	@Override
	protected ILoyaltyProgramFeedData buildContentData(JSONObject contentData) {
		// A null content object yields no feed.
		if (contentData != null)
			return new LoyaltyProgramFeedData(contentData);
		return null;
	}
	
	@Override
	public LPRegistrationDetails getRegistrationDetails() {
		return mRegistrationDetails;
	}
	
	@Override
	public ILPPageData.ILoyaltyProgramFeedData createReceiptFeedData(ILPPageData.ILoyaltyProgramFeedData feedData, Context context, String pageId){
		// The given feed builds the receipt feed and is handed this page's registration details,
		// so that request carries the same access token.
		return feedData.createReceiptFeedData(context, pageId, getRegistrationDetails());
	}
	
	@Override
	public void setRegistrationDetails(LPRegistrationDetails registrationDetails) {
		mRegistrationDetails = registrationDetails;
		
		// Also pushes the details into the first content feed so its next request sends the access
		// token; with no feed, only the page keeps them.
		ILoyaltyProgramFeedData feedData = getContent(0);
		if (feedData != null){
			feedData.setRegistrationDetails(registrationDetails);
		}
	}

	@Override
	public LPProfile getProgramProfile() {
		return mProgramProfile;
	}

	@Override
	public void setProgramProfile(LPProfile programProfile) {
		mProgramProfile = programProfile;
	}

	@Override
	public ILPPageData cloneData(ILoyaltyProgramFeedData feedData) {
		// Builds a new page from this one through the copy constructor, then adds feedData as its
		// feed.
		LPPageData clonedData = new LPPageData(this);
		clonedData.addFeed(feedData);
		return clonedData;
	}

	@Override
	public LPProfile createProgramProfile(JSONObject profile) {
		// Replaces the stored profile as well as returning it.
		mProgramProfile = new LPProfile(profile);
		return mProgramProfile;
	}
	
	@Override
	public void setUserPointsBalance(int userPointsBalance){
		mUserPointsBalance = userPointsBalance;
	}
	
	@Override
	public int getUserPointsBalance(){
		return mUserPointsBalance;
	}
	
	/**
	 * One class serves both requests: mCreditHistoryRequest selects the service key in
	 * getServiceMapKey and the parsing branch in the response handler.
	 */
	private static class LoyaltyProgramFeedData extends PageFeedImpl<Void,ILoyaltyProgramFeedItemData> implements ILoyaltyProgramFeedData {
		
		private final static String CONTENT_KEY = "content";
		private final static String LOYALTY_PROGRAM_ID_KEY = "loyaltyProgramId";
		private static final String LOYALTY_PROGRAM_RECEIPT_GET = "LOYALTY_PROGRAM_RECEIPT_GET";
		private static final String LOYALTY_PROGRAM_RECEIPTS_GET = "LOYALTY_PROGRAM_RECEIPTS_GET";
		
		private String mPageId;
		private Context mReceiptContext;

		private String mLoyaltyProgramId;
		
		private LPRegistrationDetails mRegistrationDetails;
		
		private IResponseHandler<Void, ILoyaltyProgramFeedItemData> mResponseHandler;
		
		/**
		 * false means gift cards; true means credit history, with the locally pending receipt
		 * added.
		 */
		boolean mCreditHistoryRequest = false;
		
		private LoyaltyProgramFeedData(ILoyaltyProgramFeedData other){
			// Nothing is taken from other; the result is an empty feed in gift-card mode.
			super((JSONObject)null);
			mCreditHistoryRequest = false;
		}	

		public LoyaltyProgramFeedData(JSONObject obj) {
			super(obj);
			// Only the program id is read here; the same JSON is also passed to PageFeedImpl.
			mLoyaltyProgramId = ParseUtils.getStringValueNotNull(obj, LOYALTY_PROGRAM_ID_KEY);
		}
		
		@Override
		public void getFeedInitialItems(
				IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyProgramFeedItemData> callback) {
			
			getFeedItemsInner(callback, 0, getTakeSize(), true, false, CacheMethod.Replace_Not_Cached);
		}
		
		@Override
		protected String getServiceMapKey() {
			if (mCreditHistoryRequest == false){
				return "LOYALTY_PROGRAM_GIFTCARDS_GET";
			}
			return "LOYALTY_PROGRAM_CREDIT_HISTORY_GET";
		}
		
		@Override
		protected void getParams(JSONObject jsonObject) throws JSONException {
			
			// Without registration details no accessToken is added to the request parameters.
			if (mRegistrationDetails != null){
				jsonObject.put("accessToken", mRegistrationDetails.getAccessToken());
			}			
		}
		
		@Override
		public IResponseHandler<Void, ILoyaltyProgramFeedItemData> getResponseHandler() {
			
			// Created once and then reused. It reads mCreditHistoryRequest, mReceiptContext and
			// mPageId at parse time, so later changes to them still take effect.
			if (mResponseHandler == null){
				mResponseHandler = new IResponseHandler<Void, ILoyaltyProgramFeedItemData>(){
					@Override
					protected Pair<Void, List<ILoyaltyProgramFeedItemData>> parseResult(
							JSONObject result, Void continuationToken) {
						
						List<ILoyaltyProgramFeedItemData> feedItems = new ArrayList<ILoyaltyProgramFeedItemData>();
						if (mCreditHistoryRequest){
							LPReceiptDetails receipt = null;
							// Without a receipt context no local receipt is looked up, so only
							// server items are listed.
							if (mReceiptContext != null){
								LPReceiptUtil ocrUtil = LPReceiptUtil.getInstance(mReceiptContext, mPageId);
								receipt = ocrUtil.getReadyForUploadReceipt();
								if (receipt != null){
									receipt.getId();
								}
							}
							
							JSONArray itemsArr = result.optJSONArray(CONTENT_KEY);
							
							if (itemsArr != null){
								int len = itemsArr.length();
								for (int i = 0; i < len; ++i){
									ILoyaltyProgramCreditItemData creditItem = new LoyaltyProgramCreditItemData(itemsArr.optJSONObject(i));
									
									CreditStatus status = creditItem.getStatus();
									int points = creditItem.getPoints();
									int activityType = creditItem.getActivityType();
									String activityName = creditItem.getActivityName();
									// Entries the constructor could not fully read are dropped: a
									// missing or unknown status gives null, missing points or
									// activity type give -1, and the name may be blank. E.g.
									// status 3 or no pointValue drops the row.
									if (status == null || points < 0 || activityType < 0 || Utils.Strings.isBlankString(activityName)){
										continue;
									}
									
									feedItems.add(creditItem);
								}
							}
							
							if (receipt != null){
								// The pending receipt skips the filter and is placed first. Its
								// item has activity type 1, so isReceipt() is true, while its
								// points stay 0 and its name stays null.
								feedItems.add(0, new LoyaltyProgramCreditItemData(receipt));
							}
						} else {
							JSONArray itemsArr = result.optJSONArray(CONTENT_KEY);
							if (itemsArr != null){
								int len = itemsArr.length();
	
								for (int i = 0; i < len; ++i){
									// Every card entry is kept, with no filtering.
									feedItems.add(new LoyaltyProgramCardItemData(itemsArr.optJSONObject(i)));
								}
							}
						}
						// No continuation token is ever returned; paging relies on getNextUrl() in
						// hasMoreItems.
						return new Pair<Void, List<ILoyaltyProgramFeedItemData>>(null, feedItems);
					}
				};
			}
			return mResponseHandler;
		}

		@Override
		public ILoyaltyProgramFeedData clone() {
			// The clone carries over the request flag, program id, registration details,
			// receipt context and page id.
			LoyaltyProgramFeedData clonedData = new LoyaltyProgramFeedData((JSONObject)null);
			clonedData.mCreditHistoryRequest = this.mCreditHistoryRequest;
			clonedData.mLoyaltyProgramId = this.mLoyaltyProgramId;
			clonedData.mRegistrationDetails = this.mRegistrationDetails;
			clonedData.mReceiptContext = this.mReceiptContext;
			clonedData.mPageId = this.mPageId;
			return clonedData;
		}
		
		@Override
		public ILoyaltyProgramFeedData createReceiptFeedData(Context context, String pageId, LPRegistrationDetails regDetails){
			// A fresh feed in credit-history mode; it carries no program id from this feed.
			LoyaltyProgramFeedData receiptFeedData = new LoyaltyProgramFeedData((JSONObject)null);
			receiptFeedData.setReceiptListRequest(true, context, pageId);
			receiptFeedData.setRegistrationDetails(regDetails);
			
			return receiptFeedData;
		}
		
		public void setReceiptListRequest(boolean creditHistoryRequest, Context context, String pageId){
			mCreditHistoryRequest = creditHistoryRequest;
			mReceiptContext = context;
			mPageId = pageId;
		}

		@Override
		public void setRegistrationDetails(
				LPRegistrationDetails registrationDetails) {
			mRegistrationDetails = registrationDetails;
		}
		
		public LPRegistrationDetails getRegistrationDetails(){
			return mRegistrationDetails;
		}
		
		@Override
		public String getLoyaltyProgramId() {
			return mLoyaltyProgramId;
		}

		@Override
		public boolean hasMoreItems() {
			return getNextUrl() != null;
		}
	}
	
	/**
	 * Credit-history row, built either from a server JSON entry or from a local receipt.
	 */
	private static class LoyaltyProgramCreditItemData implements ILoyaltyProgramCreditItemData {

		public static final String ACTIVITY_NAME_KEY = "activityName";
		private static final String ACTIVITY_TIME_KEY = "activityTime";
		private static final String ACTIVITY_TYPE_KEY = "activityType";
		private static final String STATUS_KEY = "status";
		private static final String CASH_VALUE_KEY = "cashValue";
		private static final String POINTS_KEY = "pointValue";
		private static String ID_KEY = "correlationId";
		
		
		private long mUploadTime;
		private double mAmount;
		private int mPoints;
		private int mActivityType;
		private CreditStatus mStatus = null;
		private String mActivityName;
		private LPReceiptDetails mReceiptDetails;
		private int mId;
		
		/**
		 * Receipt rows get activity type 1, which isReceipt() tests; a null receipt leaves every
		 * field at its default, so mStatus stays null.
		 */
		public LoyaltyProgramCreditItemData(LPReceiptDetails receipt){
			if (receipt != null){
				mUploadTime = receipt.getCapturedAt();
				mAmount = receipt.getAmount();
				mStatus = receipt.getStatus();
				mReceiptDetails = receipt;
				mActivityType = 1;
			}
		}
		
		public LoyaltyProgramCreditItemData(JSONObject obj){
			if (obj == null){
				return;
			}
			mUploadTime = obj.optLong(ACTIVITY_TIME_KEY, 0);
			mAmount = obj.optDouble(CASH_VALUE_KEY, 0);
			
			int status = obj.optInt(STATUS_KEY, -1);
			mId = obj.optInt(ID_KEY, -1);
			
			// Codes 0, 1 and 2 map to DENIED, PENDING and APPROVED; any other or missing code
			// leaves mStatus null, and the feed filter drops such rows.
			switch(status){
			case 0: mStatus = CreditStatus.DENIED; break;
			case 1: mStatus = CreditStatus.PENDING; break;
			case 2: mStatus = CreditStatus.APPROVED; break;
			}
			
			mPoints = obj.optInt(POINTS_KEY, -1);
			mActivityType = obj.optInt(ACTIVITY_TYPE_KEY, -1);
			
			mActivityName = ParseUtils.getStringValueNotNull(obj, ACTIVITY_NAME_KEY);
		}
		
		@Override
		public void convertReceiptUploadResponse(JSONObject response){
			if (response != null){
				mPoints = response.optInt("points", -1);
				mId = response.optInt("id", -1);
			}
		}

		@Override
		public long getTimeInUTCSeconds() {
			return mUploadTime;
		}

		@Override
		public double getAmount() {
			return mAmount;
		}

		@Override
		public int getPoints() {
			return mPoints;
		}

		@Override
		public int getActivityType() {
			return mActivityType;
		}

		@Override
		public CreditStatus getStatus() {
			return mStatus;
		}

		@Override
		public String getActivityName() {
			return mActivityName;
		}
		
		@Override
		public LPReceiptDetails getReceiptDetails() {
			return mReceiptDetails;
		}
		
		@Override
		public boolean isReceipt() {
			return mActivityType == 1;
		}
		
		@Override
		public int getId(){
			return mId;
		}
		
		@Override
		public void setTimeInUTCSeconds(long time) {
			mUploadTime = time;
		}

		@Override
		public void setAmount(double amount) {
			mAmount = amount;
		}

		@Override
		public void setPoints(int points) {
			mPoints = points;
		}
		
		@Override
		public void setId(int id){
			mId = id;
		}

		@Override
		public void setStatus(CreditStatus status) {
			mStatus = status;
		}

		@Override
		public void setReceiptDetails(LPReceiptDetails receipt) {
			mReceiptDetails = receipt;
			if (mReceiptDetails != null){
				mStatus = mReceiptDetails.getStatus();
				mAmount = mReceiptDetails.getAmount();
				mUploadTime = mReceiptDetails.getCapturedAt();
			}
		}
		
		@Override
		public void setUploadTime(long mPOSDate) {
			this.mUploadTime = mPOSDate;
		}
	}
	
	/**
	 * Gift card row parsed from a content entry; a null entry leaves number, token and expiry
	 * null.
	 */
	public static class LoyaltyProgramCardItemData implements ILoyaltyProgramCardItemData {

		private String mCardNumber;
		private String mCardToken;
		/**
		 * Not read from JSON; every card starts as OPEN until setCardType changes it.
		 */
		private CardType mCardType = CardType.OPEN;
		private String mExpirationDate;
		
		public LoyaltyProgramCardItemData(JSONObject obj){
			if (obj == null){
				return;
			}
			
			mCardNumber = ParseUtils.getStringValueNotNull(obj, "ccNumber");
			mCardToken = ParseUtils.getStringValueNotNull(obj, "token");
			mExpirationDate = ParseUtils.getStringValueNotNull(obj, "expirationDate");
		}
		
		@Override
		public void setCardNumber(String cardNumber) {
			this.mCardNumber = cardNumber;
		}
		
		@Override
		public void setCardToken(String cardToken){
			mCardToken = cardToken;
		}
		
		@Override
		public String getCardToken(){
			return mCardToken;
		}
		
		@Override
		public void setCardType(CardType cardType) {
			this.mCardType = cardType;
		}

		@Override
		public String getCardNumber() {
			return mCardNumber;
		}

		@Override
		public CardType getCardType() {
			return mCardType;
		}

		@Override
		public String getExpirationDate() {
			return mExpirationDate;
		}

		@Override
		public void setExpirationDate(String expirationDate) {
			this.mExpirationDate = expirationDate;
		}
	}
}
