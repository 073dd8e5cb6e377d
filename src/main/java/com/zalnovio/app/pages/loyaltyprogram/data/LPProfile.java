/*
 * Builds a read-only loyalty-program profile from a server JSON response, all in the constructor,
 * and then only exposes the results through getters. Everything is read from the response's "data"
 * object. The code maps the numeric status to a ProgramStatus and scans the rewards for the
 * birthday points. It copies value and style fields from the first card, builds one Branch per
 * branch entry, and reads the geolocation flag and currency sign. Any section that is absent
 * leaves the matching field at its initial value.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.ParseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LPProfile {

	public static final String STYLE_KEY = "style";
	public static final String META_KEY = "meta";
	public static final String CARD_IMAGE_URL_KEY = "cardImageUrl";
	public static final String NAME_KEY = "name";
	public static final String POINTS_VALUE_KEY = "pointsValue";
	public static final String ADDRESS_KEY = "address";
	public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
	public static final String TEXT_COLOR_KEY = "textColor";
	public static final String CARD_ID_KEY = "id";
	public static final String DATA_KEY = "data";
	public static final String BRANCHES_KEY = "branches";
	public static final String TYPE_KEY = "type";
	public static final String LOGO_URL_KEY = "logoUrl";
	public static final String TEXT_KEY = "text";
	public static final String LOCATION_KEY = "location";
	public static final String LAT_KEY = "lat";
	public static final String LNG_KEY = "lng";
	public static final String RADIUS_KEY = "radius";
	public static final String CASH_VALUE_KEY = "cashValue";

	private static final String STATUS_KEY = "status";
	public static final String USE_BRANCHES_GEOLOCATION_KEY = "useBranchesGeolocation";
	public static final String CURRENCY_SIGN_KEY = "currencySign";
	private static final String REWARDS_KEY = "rewards";
	private static final String CARDS_KEY = "cards";
	private static final String ACTIVITY_TYPE_KEY = "activityType";

	public static final String DEFAULT_BG_COLOR = "#ff888888";
	public static final String DEFAULT_TEXT_COLOR = "#FFFFFF";

	/**
	 * These colour defaults survive only when no card is parsed; once a card exists, its style's
	 * values replace them.
	 */
	private String mCurrencySign = "$", mBackgroundColor = DEFAULT_BG_COLOR, mTextColor = DEFAULT_TEXT_COLOR;
	/**
	 * mCashValue starts at 10, but a parsed card overwrites it, with -1 when "cashValue" is
	 * absent; the other three stay 0 without a card.
	 */
	private int mCardId, mPointsValue, mCashValue = 10, mStyleType;
	/**
	 * Stays null when the response or its data is missing, or when the status code falls outside
	 * 0..6.
	 */
	private ILPPageData.ProgramStatus mStatus;
	private String mCardImageUrl;
	private String mLogoUrl;
	/**
	 * Null when the data has no "branches" array, and an empty list when that array is empty.
	 */
	private ArrayList<Branch> mBranches;

	private boolean mUseBranchesGeolocation;

	/**
	 * As a non-static inner class, each Branch needs an enclosing LPProfile; the constructor
	 * creates them. Coordinates and radius stay 0 without a location object, and are -1 for each
	 * location key that is missing.
	 */
	public class Branch {

		private int mId;
		private String mName, mAddress;
		private double mLat, mLon, mRadius;

		public double getRadius() {
			return mRadius;
		}

		public void setRadius(double mRadius) {
			this.mRadius = mRadius;
		}

		public void setId(int id) {
			this.mId = id;
		}

		public int getId() {
			return mId;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public String getName() {
			return mName;
		}

		public void setAddress(String address) {
			this.mAddress = address;
		}

		public String getAddress() {
			return mAddress;
		}

		public void setLat(double lat) {
			this.mLat = lat;
		}

		public double getLat() {
			return mLat;
		}

		public void setLon(double lon) {
			this.mLon = lon;
		}

		public double getLon() {
			return mLon;
		}
	}

	/**
	 * -1 means no reward had activityType 6, or the matching reward had no pointsValue.
	 */
	private int mBirthdayProvidedRewardsPoints = -1;

	/**
	 * A null response or missing data object leaves every field at its initial value.
	 */
	public LPProfile(JSONObject response) {
		if (response != null) {

			JSONObject orderData = response.optJSONObject(DATA_KEY);
			if (orderData != null) {

				// A missing status reads as 0 and maps to UNKNOWN; for example, 5 gives ACTIVE,
				// while 7 falls to default and leaves mStatus null.
				switch (orderData.optInt(STATUS_KEY, 0)) {
				case 0:
					mStatus = ILPPageData.ProgramStatus.UNKNOWN;
					break;
				case 1:
					mStatus = ILPPageData.ProgramStatus.DRAFT;
					break;
				case 2:
					mStatus = ILPPageData.ProgramStatus.PENDING_PAYMENT;
					break;
				case 3:
					mStatus = ILPPageData.ProgramStatus.PENDING_REVIEW;
					break;
				case 4:
					mStatus = ILPPageData.ProgramStatus.REJECTED;
					break;
				case 5:
					mStatus = ILPPageData.ProgramStatus.ACTIVE;
					break;
				case 6:
					mStatus = ILPPageData.ProgramStatus.SUSPENDED;
					break;
				default:
					break;
				}

				JSONArray rewards = orderData.optJSONArray(REWARDS_KEY);
				if (rewards != null && rewards.length() > 0) {
					int rewardsCount = rewards.length();
					for (int i = 0; i < rewardsCount; i++) {
						JSONObject reward = rewards.optJSONObject(i);
						// Only the first reward with activityType 6 counts, because break ends the
						// scan. For example, [{activityType:2},{activityType:6,pointsValue:50}]
						// gives 50.
						if (reward.optInt(ACTIVITY_TYPE_KEY, -1) == 6) {
							mBirthdayProvidedRewardsPoints = reward
									.optInt(POINTS_VALUE_KEY, -1);
							break;
						}
					}
				}

				JSONArray cards = orderData.optJSONArray(CARDS_KEY);
				if (cards != null && cards.length() > 0) {
					// Only the first card is read; any further cards are ignored.
					JSONObject card = cards.optJSONObject(0);
					mCashValue = card.optInt(CASH_VALUE_KEY, -1);
					mCardId = card.optInt(CARD_ID_KEY, -1);
					mPointsValue = card.optInt(POINTS_VALUE_KEY, -1);
					mCardImageUrl = ParseUtils.getStringValueNotNull(card,
							CARD_IMAGE_URL_KEY);
					JSONObject style = card.optJSONObject(STYLE_KEY);
					mStyleType = style.optInt(TYPE_KEY, -1);
					mLogoUrl = ParseUtils.getStringValueNotNull(style,
							LOGO_URL_KEY);
					mBackgroundColor = ParseUtils.getStringValueNotNull(style,
							BACKGROUND_COLOR_KEY);
					mTextColor = ParseUtils.getStringValueNotNull(style,
							TEXT_COLOR_KEY);
				}

				JSONArray branches = orderData.optJSONArray(BRANCHES_KEY);
				if (branches != null) {
					int branchesCount = branches.length();
					JSONObject objBranch;
					JSONObject objAddress;
					JSONObject objLoc;
					// The list is created only when the array exists, which is how callers can
					// tell null (no array) from empty.
					mBranches = new ArrayList<LPProfile.Branch>();
					Branch item;
					for (int i = 0; i < branchesCount; i++) {
						item = new Branch();
						objBranch = branches.optJSONObject(i);
						// The branch id uses the same "id" key as the card id.
						item.setId(objBranch.optInt(CARD_ID_KEY, -1));
						item.setName(ParseUtils.getStringValueNotNull(
								objBranch, NAME_KEY));
						objAddress = objBranch.optJSONObject(ADDRESS_KEY);
						// The address stays null when the branch has no address object.
						if (objAddress != null)
							item.setAddress(ParseUtils.getStringValueNotNull(
									objAddress, TEXT_KEY));
						objLoc = objBranch.optJSONObject(LOCATION_KEY);
						if (objLoc != null) {
							item.setLat(objLoc.optDouble(LAT_KEY, -1));
							item.setLon(objLoc.optDouble(LNG_KEY, -1));
							item.setRadius(objLoc.optDouble(RADIUS_KEY, -1));
						}
						mBranches.add(item);
					}

					boolean useBranchesGeolocation = orderData.optBoolean(
							USE_BRANCHES_GEOLOCATION_KEY, true);
				}
				// Defaults to true when the key is absent, whether or not branches were present.
				mUseBranchesGeolocation = orderData.optBoolean(
						USE_BRANCHES_GEOLOCATION_KEY, true);
				JSONObject meta = orderData.optJSONObject(META_KEY);
				if (meta != null) {
					// The "$" fallback matches the field's initial value, so a missing meta object
					// or key both give "$".
					mCurrencySign = ParseUtils.getStringValueNotNull(meta,
							CURRENCY_SIGN_KEY, "$");
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect this profile.
	 */
	public ArrayList<Branch> getBranches() {
		return mBranches;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public String getTextColor() {
		return mTextColor;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public int getStyleType() {
		return mStyleType;
	}

	public String getCardImageUrl() {
		return mCardImageUrl;
	}

	public ILPPageData.ProgramStatus getStatus() {
		return mStatus;
	}

	public int getPointsValue() {
		return mPointsValue;
	}

	public int getCashValue() {
		return mCashValue;
	}

	public int getCardId() {
		return mCardId;
	}

	public String getCurrencySign() {
		return mCurrencySign;
	}

	public int getBirthdayProvidedRewardsPoints() {
		return mBirthdayProvidedRewardsPoints;
	}

	public boolean isUseBranchesGeolocation() {
		return mUseBranchesGeolocation;
	}
}
