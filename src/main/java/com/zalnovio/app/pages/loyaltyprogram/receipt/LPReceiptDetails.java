package com.zalnovio.app.pages.loyaltyprogram.receipt;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt: its picture, amount, when it was captured (UTC seconds), its status and the points it
 * earned. A receipt not yet accepted by the server has id -1.
 */
public class LPReceiptDetails {

	private static final String ID_KEY = "id";
	private static final String AMOUNT_KEY = "amount";
	private static final String CAPTURED_AT_KEY = "capturedAt";
	private static final String STATUS_KEY = "status";
	private static final String POINTS_KEY = "points";
	private static final String IMAGE_PATH_KEY = "imagePath";

	/**
	 * -1 until the server gives an id; points of -1 mean none known yet.
	 */
	private int mId = -1;
	private double mAmount;
	private long mCapturedAt;
	private CreditStatus mStatus = CreditStatus.PENDING;
	private int mPoints = -1;
	private String mImagePath;

	public LPReceiptDetails(String imagePath, double amount, long capturedAt) {
		mImagePath = imagePath;
		mAmount = amount;
		mCapturedAt = capturedAt;
	}

	/**
	 * Reads a receipt as the server or toString gives it; the status is coded as for credits
	 * (0 denied, 1 pending, 2 approved).
	 */
	public LPReceiptDetails(JSONObject json) {
		// A null json keeps the defaults: id -1, amount 0, capture time 0, pending, points -1.
		if (json == null) {
			return;
		}
		mId = json.optInt(ID_KEY, -1);
		mAmount = json.optDouble(AMOUNT_KEY, 0);
		mCapturedAt = json.optLong(CAPTURED_AT_KEY, 0);
		mPoints = json.optInt(POINTS_KEY, -1);
		mImagePath = ParseUtils.getStringValueNotNull(json, IMAGE_PATH_KEY, null);
		int status = json.optInt(STATUS_KEY, 1);
		// A code outside 0 to 2 falls back to pending, e.g. 3 reads as PENDING.
		mStatus = status >= 0 && status < CreditStatus.values().length ? CreditStatus.values()[status] : CreditStatus.PENDING;
	}

	public int getId() {
		return mId;
	}

	public double getAmount() {
		return mAmount;
	}

	public long getCapturedAt() {
		return mCapturedAt;
	}

	public CreditStatus getStatus() {
		return mStatus;
	}

	public int getPoints() {
		return mPoints;
	}

	public String getImagePath() {
		return mImagePath;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(ID_KEY, mId);
			json.put(AMOUNT_KEY, mAmount);
			json.put(CAPTURED_AT_KEY, mCapturedAt);
			// Written as the ordinal, the coding the JSON constructor reads, so a receipt survives
			// being stored as text and read back.
			json.put(STATUS_KEY, mStatus.ordinal());
			json.put(POINTS_KEY, mPoints);
			// putOpt skips a null image path, so the key is then absent.
			json.putOpt(IMAGE_PATH_KEY, mImagePath);
		} catch (JSONException e) {
			// not thrown for these values
		}
		return json.toString();
	}
}
