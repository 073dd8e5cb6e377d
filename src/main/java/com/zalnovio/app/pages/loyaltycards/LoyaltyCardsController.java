/*
 * Picks the fragment that shows the loyalty-card page, opens the stamp and success validation
 * screens, and builds the share text for a card. On a handset with loaded content, getPageFragment
 * shows the card itself when the feed holds exactly one card, and the card list otherwise. While
 * the feed still has zero items it shows a LoadingFragment instead. dataFinishedLoading then makes
 * the same single-card-or-list choice through getDisplayFragment and moves to that fragment. Page
 * data (mNewPageData) and the active feed come from the base controller and are shared with the
 * fragments this controller creates.
 */
package com.zalnovio.app.pages.loyaltycards;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsController extends BaseCmsPageController<ILoyaltyCardsPageData, ILoyaltyCardsFeedData> implements ILoyaltyCardsController,ILoadingWait{

	public LoyaltyCardsController(IPageData pageData) {
		super(pageData);
	}
	
	@Override
	public Fragment getPageFragment() {
		// Tablets, missing page data and a missing first feed all get the list fragment, so only a
		// handset with a feed can reach the single-card shortcut below.
		if(DeviceSettings.isTablet() || mNewPageData == null || mNewPageData.getContent(0) == null)
		{
			return new LoyaltyCardsListFragment(this);
		}
		
		ILoyaltyCardsFeedData cardsFeed = mNewPageData.getContent(0);
		// An empty feed is treated as not yet loaded, and this controller is passed to
		// LoadingFragment both as controller and as the ILoadingWait listener.
		if(cardsFeed.getFeedItemsCount() == 0)
			return new LoadingFragment(this,this);
		
		// With a non-empty feed, getDisplayFragment gives the detail fragment for exactly one card
		// and the list for two or more.
		return getDisplayFragment(mNewPageData.getContent(0));
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return new LoyaltyCardsDetailsFragment(this);
	}
	
	@Override
	public void openValidationFragment(FragmentActivity activity,
			ILoyaltyCardsFeedItemData currentFeedItem,int action) {
		FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = null;
        
        // Only the two validation constants create a fragment; any other action leaves fragment
        // null when it reaches openDetailsFragment.
        switch (action) {
		case VALIDATION_STAMP:
			fragment = new LoyaltyCardsStampFragment(this,currentFeedItem);
			break;
		case VALIDATION_SUCCESS:
			fragment = new LoyaltyCardsSuccessFragment(this,currentFeedItem);
			// Pops the top back stack entry before the success fragment is added, so success takes
			// the place of the stamp screen instead of stacking above it.
			manager.popBackStack(); // Removing validation fragment
			break;
		default:
			break;
		}

        openDetailsFragment(activity, fragment, true);
	}

	@Override
	public void executeShare(FragmentActivity activity,
			ILoyaltyCardsFeedItemData currentFeedItem, boolean isFreebieShare) {
		
		String appName = activity.getString(R.string.app_name);
		String cardName = currentFeedItem.getTitle();
		ILoyaltyCardsFeedItemSlot nextSlotToProcess = currentFeedItem.getNextSlotToProcess();
		// The default freebie name comes from the last slot of the active feed's current item, not
		// from currentFeedItem; with 10 slots this reads get(9).
		String freebieName = ((LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemSlot)((ILoyaltyCardsFeedItemData)getActiveFeed().getCurrentFeedItem()).getSlotsArray().get(((ILoyaltyCardsFeedItemData)getActiveFeed().getCurrentFeedItem()).getSlotsArray().size()-1)).getFreebieName();
		if(Utils.Strings.isBlankString(freebieName))
		{
			// A blank name from the last slot is replaced with the localized default freebie name.
			freebieName = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsDefaultFreebieName}", getActiveFeed().getCustomTranslation(),null);
			
		}
		
		// When sharing a mid-card freebie, the name of the next slot's freebie (translated)
		// replaces the final freebie's name; any exception keeps the earlier name.
		if(isFreebieShare && nextSlotToProcess != null && nextSlotToProcess.getSlotType().equalsIgnoreCase("mid-freebie"))
		{
			try
			{
				freebieName = Injector.getInstance().inject(ILocalization.class).getTranslatedString(nextSlotToProcess.getFreebieName(),getActiveFeed().getCustomTranslation(),null);
			}catch(Exception e){}
		}
		String appLink = Injector.getInstance().inject(IAppData.class).getApplicationLink();

		// These four values are the parameters passed to every share template translated below.
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("cardName", cardName);
		paramsMap.put("appName", appName);
		paramsMap.put("freebieName", freebieName);
		paramsMap.put("appLink", appLink);
		
		JSONObject socialInfoJson = new JSONObject();
		String twitterTitle = null;
		String emailTitle = null;
		String emailText = null;
		String fbTextStr = null;
		
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		// Template set by case: a card share, no pending slot, or a next slot of type "punch" uses
		// the generic texts; "mid-freebie" uses the MidFreebie texts; "freebie" uses the Win
		// texts; any other slot type leaves all four strings null.
		if(!isFreebieShare || (nextSlotToProcess == null || nextSlotToProcess.getSlotType().equalsIgnoreCase("punch")))
		{
			emailTitle =  localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			fbTextStr = localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			twitterTitle =  localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareTwitterTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			emailText = localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailText}", getActiveFeed().getCustomTranslation(), paramsMap);
		}
		else if(nextSlotToProcess.getSlotType().equalsIgnoreCase("mid-freebie"))
		{
			emailTitle =  localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieEmailTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			fbTextStr = localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			twitterTitle =  localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieTwitterTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			emailText = localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareMidFreebieEmailText}", getActiveFeed().getCustomTranslation(), paramsMap);
			
		}
		else if(nextSlotToProcess.getSlotType().equalsIgnoreCase("freebie"))
		{
			emailTitle =  localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareWinEmailTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			fbTextStr = localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareWinTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			twitterTitle =  localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareWinTwitterTitle}", getActiveFeed().getCustomTranslation(), paramsMap);
			emailText = localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareWinEmailText}", getActiveFeed().getCustomTranslation(), paramsMap);
		}
		
		try {
			// The email title also fills "title", and the Facebook text also fills "shortDesc";
			// org.json removes a key when put is given null, so null strings leave their keys out.
			socialInfoJson.put("url", appLink);
			socialInfoJson.put("title", emailTitle);
			socialInfoJson.put("fbDesc", fbTextStr);
			socialInfoJson.put("emailSubject", emailTitle);
			socialInfoJson.put("shortDesc", fbTextStr);
			socialInfoJson.put("twitterTitle", twitterTitle);
			socialInfoJson.put("emailBody", emailText);
		} catch (JSONException e) {
			//this shouldn't happen
		}

		SocialInfo socialInfo = SocialInfo.build(socialInfoJson);

		// The card id is passed along with the social data to the share intent.
		Utils.UI.openShareIntent(socialInfo, null, activity, getActiveFeed().getCustomTranslation(), currentFeedItem.getId());
	}

	@Override
	public void dataFinishedLoading(FragmentActivity activity, IPageFeedData data,boolean dataLoadedFromCache) {
		// The loaded data is cast to the loyalty feed type before the same single-card-or-list
		// choice is made.
		Fragment fragment = getDisplayFragment((ILoyaltyCardsFeedData) data);
		// Null comes back only when getPageDetailFragment yields null, and in that case the screen
		// stays as it is.
		if(fragment == null)
		{
			return;
		}
		
		doFragmentTransition(activity, fragment);

	}
	
	/**
	 * Helper function to get the right fragment to display, if one card exists display it,
	 * else display the cards list.
	 */
	private Fragment getDisplayFragment(ILoyaltyCardsFeedData feedData)
	{
		// Exactly one card opens its details directly; a null feed, zero cards or, say, three
		// cards give the list.
		if(feedData != null && 1 == feedData.getFeedItemsCount())
		{
			Fragment fragment = getPageDetailFragment();
			if(fragment == null)
				return null;
			// The multi-pane flag lets LoyaltyCardsDetailsFragment rebuild its punch grid on
			// configuration changes.
			if(isMultiPaneDisplay(fragment))
			{
				if(fragment instanceof IMultiPaneSupport)
				{
					((IMultiPaneSupport)fragment).setMultiPaneDisplay(true);
				}
			}
			return fragment;
		}
		else
		{
			return new LoyaltyCardsListFragment(this);
		}
	}
	
	/**
	 * Returns true for every fragment, so this page always takes part in dual-pane display
	 * wherever the base controller offers it.
	 */
	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}

	
}
