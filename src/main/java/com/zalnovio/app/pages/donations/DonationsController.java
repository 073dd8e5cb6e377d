/*
 * Chooses which donations page fragment to show and builds the share action. getPageFragment
 * inspects the first content of the page data. Missing data gives the empty-state fragment, and a
 * feed with no items gives a loading fragment that waits on this controller. Otherwise
 * getDisplayFragment decides. When loading completes, dataFinishedLoading runs the same decision
 * on the loaded feed and swaps the result in. The fragments it creates call back into this
 * controller for the active feed and for executeShare.
 */
package com.zalnovio.app.pages.donations;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.donations.data.IDonationsPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationsController extends BaseCmsPageController<IDonationsPageData, IDonationsPageData.IDonationsFeedData> 
	implements IDonationsController, ILoadingWait {

	//Localization keys
	public static final String LMS_SHARE_NORMAL_TITLE = "{$DonationShareText}";			
	
	public static final String LMS_SHARE_NORMAL_EMAIL_TITLE = "{$DonationShareEmailTitle}";				
	public static final String LMS_SHARE_NORMAL_EMAIL_TEXT = "{$DonationShareEmailBody}";						
	public static final String LMS_PARAM_APP_NAME = "appName";
	public static final String LMS_PARAM_APP_LINK = "appLink";
	public static final String LMS_PARAM_DONATION_SHARE_TWITTER = "DonationShareTwitter";
	public static final String LMS_PARAM_DONATION_SHARE_FACEBOOK = "DonationShareFacebook";
	
	public DonationsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// Checking for null page data first keeps getContent(0) from being called on null.
		if (mNewPageData == null || mNewPageData.getContent(0) == null) {
			return new DonationEmptyFragment(this);
		} else if (mNewPageData.getContent(0).getFeedItemsCount() == 0){
			// This controller is passed twice: once as the page controller and once as the
			// ILoadingWait whose dataFinishedLoading is called later.
			return new LoadingFragment(this, this);
		} else {
			return getDisplayFragment(mNewPageData.getContent(0));
		}	
	}

	@Override
	public Fragment getPageDetailFragment() {		
		return new DonationsDetailsFragment(this);
	}

	@Override
	public void dataFinishedLoading(
			FragmentActivity activity,
			IPageData.IPageFeedData data,
			boolean isFromCache) {
		// The cast assumes the loaded data is a donations feed. A null result from
		// getDisplayFragment leaves the current fragment in place.
		final Fragment f = getDisplayFragment((IDonationsPageData.IDonationsFeedData)data);
		
		if (f == null) return;
		
		doFragmentTransition(activity, f);
	}
	
	/**
	 * Returns the details fragment only when the feed has exactly one item and that item has at
	 * least one payment provider. Every other case yields the empty-state fragment, including a
	 * null feed or any exception while reading the first item. For example, a feed with two items
	 * and one provider falls to the final else branch.
	 */
	private Fragment getDisplayFragment(IDonationsPageData.IDonationsFeedData feed) {
		Fragment result;
		try {
			if(feed != null && feed.getFeedItem(0).getDonationsPayment().getDonationPaymentProviders().size() == 0) {
				result = new DonationEmptyFragment(this);
			} else if (feed != null && 1 == feed.getFeedItemsCount()) {
				result = getPageDetailFragment();
				if (result == null) return null;
				// On a multi-pane display, a fragment that implements IMultiPaneSupport is told to
				// lay out for it.
				if (isMultiPaneDisplay(result)) {
					if (result instanceof IMultiPaneSupport) {
						((IMultiPaneSupport)result).setMultiPaneDisplay((true));
					}
				} 
			} else {
				result = new DonationEmptyFragment(this);
			}
		} catch (Exception e) {
			result = new DonationEmptyFragment(this);
		}
		return result;
	}

	@Override
	public void executeShare(FragmentActivity activity) {		
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		String applicationName = appData.getApplicationLabel();
		String applicationLink = appData.getApplicationLink();		
		
		// These values fill the appName and appLink placeholders in each translated share string.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(LMS_PARAM_APP_NAME, applicationName);
		params.put(LMS_PARAM_APP_LINK, applicationLink);		
		
		JSONObject shareItem = new JSONObject();
		
		ILocalization localizationManager = Injector.getInstance().inject(ILocalization.class);
		String title = localizationManager.getTranslatedString(LMS_SHARE_NORMAL_TITLE, getActiveFeed().getCustomTranslation(), params);
		String emailSubject = localizationManager.getTranslatedString(LMS_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), params);
		String emailBody = localizationManager.getTranslatedString(LMS_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), params);
		String fbDesc = localizationManager.getTranslatedString(LMS_PARAM_DONATION_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), params);
		String twitterTitle = localizationManager.getTranslatedString(LMS_PARAM_DONATION_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), params);
		
		// A JSONException here is ignored, so the share item keeps whatever fields were put before
		// it.
		try {
			shareItem.put("url", applicationLink);
			shareItem.put("title", title);
			shareItem.put("twitterTitle", twitterTitle);
			shareItem.put("fbDesc", fbDesc);
			shareItem.put("emailSubject", emailSubject);
			shareItem.put("emailBody", emailBody);			
		} catch (JSONException e) {
			//Do nothing
		}
		
		Utils.UI.openShareIntent(SocialInfo.build(shareItem),	 				 				 
								 null, 
								 activity,
								 getActiveFeed().getCustomTranslation(),
								 getIPageData().getId());
	}	
	
}
