package com.zalnovio.app.pages.coupons.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A coupons page: feeds of coupons.
 */
public interface ICouponsPageData extends IPageData<ICouponsPageData.ICouponsFeedData> {

	/**
	 * The header type is Void, so coupon feeds carry no header.
	 */
	public interface ICouponsFeedData extends IPageData.IPageFeedData<Void, ICouponsFeedItemData> {
	}

	/**
	 * One coupon. Dates are epoch seconds, zero when unset; prices and discounts are plain numbers
	 * in the coupon's currency.
	 */
	public interface ICouponsFeedItemData {
		public String getId();
		public String getTitle();
		public String getCouponImage();

		/**
		 * 1 discount, 2 special offer, 3 offer title.
		 */
		public int getType();

		/**
		 * 1 amount off, 2 price left, 4 special offer.
		 */
		public int getDiscountOfferType();

		/**
		 * 1 fixed amount, 0 percentage.
		 */
		public int getDiscountType();
		/**
		 * Read together with getDiscountType. A discount of 20 means 20 percent when the type is
		 * 0, and 20 in the coupon's currency when it is 1.
		 */
		public double getPrice();
		public double getDiscount();
		public String getCurrencySymbol();
		public String getOfferTitle();
		/**
		 * The date is in epoch seconds, and 0 means no start or no end.
		 */
		public long getValidFrom();
		public long getValidUntil();
		public String getCouponDescription();
		public String getCouponDisclaimer();

		/**
		 * The deal's details as paragraph HTML.
		 */
		public String getDealDetails();

		/**
		 * The terms page's address, or null.
		 */
		public String getUrl();
		/**
		 * False when the coupon doesn't say.
		 */
		public boolean getIsComingSoon();

		/**
		 * Whether the coupon can be redeemed in the app.
		 */
		public boolean getClaim();
	}
}
