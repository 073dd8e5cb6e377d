/*
 * Adds to the list controller the loyalty program's screen flow, its stored registration details,
 * the user's points balance and the program's network calls. Each call reports its JSON result
 * through a CallBack. A screen asks for the next one by passing a FragmentType to
 * openNextFragment.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import org.json.JSONObject;

/**
 * The loyalty program page's controller as its screens see it: the screen flow, the stored
 * registration and the program's network calls.
 */
public interface ILPController extends IFragmentListController<ILPPageData, ILPPageData.ILoyaltyProgramFeedData> {

	/**
	 * LPFooterLayout lowercases these names into analytics keys, so renaming MY_REWARDS changes
	 * frequentbuyer.my_rewards.continue_click. Its caption is chosen for WELCOME, PROFILE and
	 * MAIN; every other type shows the continue caption.
	 */
	public enum FragmentType {
		COMING_SOON, WELCOME, MAIN, PHONE_REGISTRATION, REGISTRATION_CODE, PROFILE, MY_REWARDS, MY_REWARDS_DETAILS
	}

	public void saveRegistrationDetails();
	public LPRegistrationDetails getRegistrationDetails();
	public void setUserPointsBalance(int pointsBalance);
	public void openNextFragment(FragmentActivity activity, FragmentType type, boolean clearBackStack, boolean isOverCurrent);
	public void startRecipeScan(Fragment fromFragment, int requestCode);
	public void claimGiftCard(CallBack<JSONObject> callback);
	public void getCustomer(CallBack<JSONObject> callback);
	public void revealGiftCard(String giftCardToken, CallBack<JSONObject> callback);
	public void getReceipt(int receiptId, CallBack<JSONObject> callback);
	public void sendSMS(CallBack<JSONObject> callback);
	public void registerProfile(CallBack<JSONObject> callback);
	/**
	 * The result arrives through callback, not as a return value.
	 */
	public void executeService(String relatedId, JSONObject request, JSONObject criteria, boolean showPopupOnloading, IServices.ExecType execType, CallBack<JSONObject> callback);
	public JSONObject getFeedOverrideTranslation();
}
