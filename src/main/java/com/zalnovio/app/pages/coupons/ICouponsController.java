package com.zalnovio.app.pages.coupons;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The coupons page's controller as its list and details fragments see it: the generic list
 * controller over the coupon feeds, and sharing one coupon.
 */
public interface ICouponsController extends IFragmentListController<ICouponsPageData, ICouponsPageData.ICouponsFeedData> {

	/**
	 * Shares one coupon of this page's feeds, using context to start the share.
	 */
	public void shareAction(ICouponsPageData.ICouponsFeedItemData item, FragmentActivity context);
}
