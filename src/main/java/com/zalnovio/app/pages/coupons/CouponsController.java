/*
 * Picks which coupons screen to show and builds the share payload for a coupon. On phones,
 * getPageFragment chooses between a loading placeholder, a single-coupon detail view and the list,
 * depending on how many items the first feed holds. The controller passes itself to
 * LoadingFragment as the loading waiter, so dataFinishedLoading later swaps in the real fragment
 * through getDisplayFragment. Tablets always get the list. shareAction draws on the injected app
 * data and localization to fill a SocialInfo for the platform share sheet.
 */
package com.zalnovio.app.pages.coupons;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the controller for both the list and detail fragments, and as the ILoadingWait
 * callback that receives loaded feed data.
 */
public class CouponsController extends BaseCmsPageController<ICouponsPageData, ICouponsPageData.ICouponsFeedData> implements ICouponsController, ILoadingWait {

    public static final String HTML_TEXT_COUPONS_VALIDITY = "{$CouponsTitleValid}";
    public static final String HTML_TEXT_COUPONS_VALID_FROM = "{$ValidFrom}";
    public static final String DATE_SHORT_YEAR_KEY = "{$_shortDate1UNI}";
    public static final String HTML_TEXT_COUPONS_VALID_UNTIL = "{$ValidUntil}";

    public CouponsController(final IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // Tablets skip every branch below and go straight to the list; on phones the first feed
        // (index 0) must already exist.
        if (!DeviceSettings.isTablet() && mNewPageData != null && ((ICouponsPageData) mNewPageData).getContent(0) != null) {
            if (mNewPageData.getContent(0).getFeedItemsCount() == 0) {
                // An empty first feed means data is not in yet, so a loading fragment stands in
                // until dataFinishedLoading replaces it.
                return new LoadingFragment(this, this);
            } else if (getActiveFeed() != null && getActiveFeed().getFeedItemsCount() == 1) {
                return getPageDetailFragment();
            } else {
                return getDisplayFragment(mNewPageData.getContent(0));
            }
        }
        return new CouponsListFragment(this);
    }

    private Fragment getDisplayFragment(final ICouponsPageData.ICouponsFeedData data) {
        Fragment fragment;
        // A null feed or any count other than exactly one (0, 2, 3, …) gives the list; only a
        // single coupon opens straight into its details.
        if (null == data || 1 != data.getFeedItemsCount()) {
            fragment = new CouponsListFragment(this);
        } else {
            fragment = getPageDetailFragment();
            if (fragment == null) {
                // A null result here makes dataFinishedLoading return without any fragment
                // transition.
                return null;
            }
            // The multi-pane flag is set only when the base class reports a multi-pane layout and
            // the detail fragment can take the flag.
            if (isMultiPaneDisplay(fragment) && (fragment instanceof IMultiPaneSupport)) {
                IMultiPaneSupport parent = (IMultiPaneSupport) fragment;
                parent.setMultiPaneDisplay(true);
            }
        }
        return fragment;
    }

    @Override
    public void dataFinishedLoading(final FragmentActivity activity, final IPageData.IPageFeedData feed, final boolean useCachedData) {
        final Fragment fragment = getDisplayFragment((ICouponsPageData.ICouponsFeedData) feed);
        if (fragment == null) return;
        doFragmentTransition(activity, fragment);
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new CouponsDetailsFragment(this);
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment detailFragment) {
        // Allows any detail fragment to be shown in dual-pane mode.
        return true;
    }

    @Override
    public void shareAction(ICouponsPageData.ICouponsFeedItemData item, FragmentActivity context) {
        final String appName = context.getString(R.string.app_name);
        final String offerTitle = item.getOfferTitle();
        // These keys let the share description text mention the app and the offer by name.
        final HashMap<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("appName", appName);
        placeholders.put("offerTitle", offerTitle);
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        JSONObject socialInfoJson = new JSONObject();
        String link = appData.getApplicationLink();
        final ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        // Title and body both use the active feed's custom translation, so a feed can override the
        // shared wording.
        final String title = localization.getTranslatedString("{$HtmlTextCouponsShareTitle}", getActiveFeed().getCustomTranslation(), null);
        final String emailBody = localization.getTranslatedString("{$HtmlTextCouponsShareDescription}", getActiveFeed().getCustomTranslation(), placeholders);
        try {
            // putOpt leaves out a key whose value is null, so a missing link or translation just
            // drops that field.
            socialInfoJson.putOpt("url", link);
            socialInfoJson.putOpt("title", title);
            socialInfoJson.putOpt("emailBody", emailBody);
        } catch (JSONException e) {
        }
        SocialInfo socialInfo = SocialInfo.build(socialInfoJson);
        // The coupon id goes with the share so the share action can be tied to this item.
        Utils.UI.openShareIntent(socialInfo, null, context, getActiveFeed().getCustomTranslation(), item.getId());
    }
}
