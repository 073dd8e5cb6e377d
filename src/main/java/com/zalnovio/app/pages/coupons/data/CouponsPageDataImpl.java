/*
 * Builds each coupons content from its JSON as a feed. The feed is fetched through the
 * CMS_COUPONS_GET service. Its request parameters are copied from the content's own "params"
 * object, and the answer's "items" array is parsed into coupon objects. All feeds share a single
 * parse handler, which is created on first use. Each coupon reads its fields once in its
 * constructor and then only returns them, so a coupon does not change after it is parsed.
 */
package com.zalnovio.app.pages.coupons.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coupons page: each content is a list of coupons fetched through CMS_COUPONS_GET with the
 * content's "params"; the answer's "items" are the coupons.
 */
public class CouponsPageDataImpl extends PageDataImpl<ICouponsPageData.ICouponsFeedData> implements ICouponsPageData {

	public CouponsPageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected ICouponsFeedData buildContentData(JSONObject json) {
		// A null JSON gives no feed, so the base class leaves that content out of the page.
		return json != null ? new CouponsFeedImpl(json) : null;
	}

	private static class CouponsFeedImpl extends PageFeedImpl<Void, ICouponsFeedItemData> implements ICouponsFeedData {
		private static final String COUPONS_SERVICE_NAME = "CMS_COUPONS_GET";
		private static final String KEY_PARAMS = "params";
		private static final String KEY_ITEMS = "items";

		/**
		 * Static, so every coupons feed in the process uses the same handler. This works because
		 * parseResult keeps no state of its own.
		 */
		private static IResponseHandler<Void, ICouponsFeedItemData> sParseHandler;

		private final JSONObject mParams;

		public CouponsFeedImpl(JSONObject json) {
			super(json);
			// Stays null when the content has no "params" object, and getParams then adds nothing.
			mParams = json.optJSONObject(KEY_PARAMS);
		}

		@Override
		protected String getServiceMapKey() {
			return COUPONS_SERVICE_NAME;
		}

		/**
		 * Copies each key of the content's params into the request. A key that is already in
		 * params is overwritten with the content's value.
		 */
		@Override
		protected void getParams(JSONObject params) throws JSONException {
			if (mParams != null) {
				Iterator<String> keys = mParams.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					params.put(key, mParams.get(key));
				}
			}
		}

		@Override
		public IResponseHandler<Void, ICouponsFeedItemData> getResponseHandler() {
			// Created on the first call and reused afterwards.
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<Void, ICouponsFeedItemData>() {
					@Override
					protected Pair<Void, List<ICouponsFeedItemData>> parseResult(JSONObject response, Void header) {
						// When "items" is missing or is not an array, the list stays null instead
						// of empty.
						JSONArray itemsJson = response.optJSONArray(KEY_ITEMS);
						List<ICouponsFeedItemData> items = null;
						if (itemsJson != null) {
							items = new ArrayList<ICouponsFeedItemData>();
							for (int i = 0; i < itemsJson.length(); i++) {
								// optJSONObject returns null for an entry that is not an object,
								// so that entry is skipped. An array such as [{...}, 3, {...}]
								// gives two coupons.
								JSONObject item = itemsJson.optJSONObject(i);
								if (item != null) {
									items.add(new CouponItemImpl(item));
								}
							}
						}
						// The header is always null because the feed's header type is Void.
						return new Pair<Void, List<ICouponsFeedItemData>>(null, items);
					}
				};
			}
			return sParseHandler;
		}
	}

	private static class CouponItemImpl implements ICouponsFeedItemData {
		private final String mId;
		private final String mTitle;
		private final String mCouponImage;
		private final int mType;
		private final int mDiscountOfferType;
		private final int mDiscountType;
		private final double mPrice;
		private final double mDiscount;
		private final String mCurrencySymbol;
		private final String mOfferTitle;
		private final long mValidFrom;
		private final long mValidUntil;
		private final String mDescription;
		private final String mDisclaimer;
		private final String mDealDetails;
		private final String mUrl;
		private final boolean mIsComingSoon;
		private final boolean mClaim;

		/**
		 * The optInt, optLong and optBoolean calls give 0 or false when a key is missing, and
		 * price and discount default to 0. A coupon without "validFrom" and "validUntil" therefore
		 * has both dates at 0, which means unset. The strings read with a null default stay null
		 * when absent.
		 */
		CouponItemImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mCouponImage = ParseUtils.getStringValueNotNull(json, "image", null);
			mType = json.optInt("type");
			mDiscountOfferType = json.optInt("discountOfferType");
			mDiscountType = json.optInt("discountType");
			mPrice = json.optDouble("price", 0);
			mDiscount = json.optDouble("discount", 0);
			mCurrencySymbol = ParseUtils.getStringValueNotNull(json, "currencySymbol");
			mOfferTitle = ParseUtils.getStringValueNotNull(json, "offerTitle");
			mValidFrom = json.optLong("validFrom");
			mValidUntil = json.optLong("validUntil");
			mDescription = ParseUtils.getStringValueNotNull(json, "description", null);
			mDisclaimer = ParseUtils.getStringValueNotNull(json, "disclaimer", null);
			mDealDetails = ParseUtils.getStringValueNotNull(json, "dealDetails", null);
			mUrl = ParseUtils.getStringValueNotNull(json, "url", null);
			mIsComingSoon = json.optBoolean("isComingSoon");
			mClaim = json.optBoolean("claim");
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getCouponImage() {
			return mCouponImage;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public int getDiscountOfferType() {
			return mDiscountOfferType;
		}

		@Override
		public int getDiscountType() {
			return mDiscountType;
		}

		@Override
		public double getPrice() {
			return mPrice;
		}

		@Override
		public double getDiscount() {
			return mDiscount;
		}

		@Override
		public String getCurrencySymbol() {
			return mCurrencySymbol;
		}

		@Override
		public String getOfferTitle() {
			return mOfferTitle;
		}

		@Override
		public long getValidFrom() {
			return mValidFrom;
		}

		@Override
		public long getValidUntil() {
			return mValidUntil;
		}

		@Override
		public String getCouponDescription() {
			return mDescription;
		}

		@Override
		public String getCouponDisclaimer() {
			return mDisclaimer;
		}

		@Override
		public String getDealDetails() {
			return mDealDetails;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public boolean getIsComingSoon() {
			return mIsComingSoon;
		}

		@Override
		public boolean getClaim() {
			return mClaim;
		}
	}
}
