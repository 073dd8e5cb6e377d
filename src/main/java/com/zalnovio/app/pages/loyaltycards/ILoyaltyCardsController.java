package com.zalnovio.app.pages.loyaltycards;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;

public interface ILoyaltyCardsController extends IFragmentListController<ILoyaltyCardsPageData,ILoyaltyCardsFeedData> {

	/**
	 * Action codes passed to openValidationFragment; any other value opens no validation fragment,
	 * since the controller's switch leaves the fragment null.
	 */
	public static final int VALIDATION_STAMP=0;
	public static final int VALIDATION_SUCCESS =1;
	
	/**
	 * Function to open a validation fragment (stamp or success) for the given card
	 * @param activity
	 * @param currentFeedItem - Current card item
	 * @param action - VALIDATION_STAMP or VALIDATION_SUCCESS
	 */
	public void openValidationFragment(FragmentActivity activity, ILoyaltyCardsFeedItemData currentFeedItem,int action);
	
	/**
	 * This will open the share intent for the given card
	 * @param activity
	 * @param currentFeedItem - Current card item
	 * @param isFreebieShare - Whether the share is of the next freebie slot or of the card itself
	 */
	public void executeShare(FragmentActivity activity,ILoyaltyCardsFeedItemData currentFeedItem,boolean isFreebieShare);

}
