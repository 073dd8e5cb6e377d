/*
 * Drives a loyalty program page through loading, registration and server calls. getPageFragment
 * returns a loading fragment that waits for the profile service, plus the customer and
 * credit-history services for a user who has a token and a name. When loading ends, it routes to
 * the coming-soon, welcome, phone-registration, profile, main or error screen. Registration
 * details live on the page data and are read once from preferences under a per-page key. They are
 * mirrored to the focused tab's data when that tab is a loyalty page, and the points balance is
 * mirrored the same way. Each server call builds request and criteria JSON, usually with the
 * access token, and passes through executeService, which adds the global app id, sends the body as
 * a UTF-8 JSON entity and forwards the result to the optional callback.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsDetailsFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsListFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptScanActivity;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPComingSoonFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationCodeFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationProfileFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPWelcomeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LPController extends BaseCmsPageController<ILPPageData, ILPPageData.ILoyaltyProgramFeedData> implements ILPController
{
	/**
	 * Set once the preferences copy has been read, so later calls skip that read even when the
	 * page data holds no details.
	 */
	private boolean mRegistrationDetailsLoadedFromFile = false;
	
	public LPController(IPageData pageData)
	{
		super(pageData);
	}

	@Override
	public Fragment getPageFragment()
	{
		Injector.getInstance().inject(ILocation.class).refreshCurrentAddress();
		
		// The profile service is always awaited; the customer and credit-history services are
		// added only when the stored details have both a non-blank access token and a non-blank
		// name.
		List<String> servicesToWaitFor = new ArrayList<String>();
		servicesToWaitFor.add("LOYALTY_PROGRAM_PROFILE_GET");
		
		// Captured by the callback below, so routing uses this reference rather than reading the
		// details again.
		final LPRegistrationDetails registrationDetails = getRegistrationDetails();
		if(registrationDetails != null && registrationDetails.isLoaded())
		{
			if(!Utils.Strings.isBlankString(registrationDetails.getAccessToken()) && !Utils.Strings.isBlankString(registrationDetails.getName()))
			{
				servicesToWaitFor.add("LOYALTY_PROGRAM_CUSTOMER_GET");
				servicesToWaitFor.add("LOYALTY_PROGRAM_CREDIT_HISTORY_GET");
			}
		}
		
		return new LPLoadingFragment(this, servicesToWaitFor, new ILoadingWait()
		{
			@Override
			public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData feedDataUnused, boolean success)
			{
				LPProfile profile = getIPageData().getProgramProfile();
				// Routing order: a failed load or a missing profile gives the error screen. A
				// status other than ACTIVE or SUSPENDED gives coming soon. After that, the first
				// missing registration step decides: details absent or not loaded, or a blank
				// phone, gives welcome; a blank token gives phone registration; a blank name or a
				// started but uncompleted registration gives profile. Otherwise the main screen
				// opens.
				if(profile != null && success)
				{
					ILPPageData.ProgramStatus status = profile.getStatus();
					if(!ILPPageData.ProgramStatus.ACTIVE.equals(status) && !ILPPageData.ProgramStatus.SUSPENDED.equals(status))
					{
						Fragment fragment = new LPComingSoonFragment(LPController.this);
						doFragmentTransition(activity, fragment);
						
					}
					else if(registrationDetails == null || !registrationDetails.isLoaded())
					{
						Fragment landing = new LPWelcomeFragment(LPController.this);
						doFragmentTransition(activity, landing);						
					}
					else if(Utils.Strings.isBlankString(registrationDetails.getPhoneNumber()))
					{
						Fragment landing = new LPWelcomeFragment(LPController.this);
						doFragmentTransition(activity, landing);						
					}
					else if(Utils.Strings.isBlankString(registrationDetails.getAccessToken()))
					{
						Fragment landing = new LPRegistrationFragment(LPController.this);
						doFragmentTransition(activity, landing);
					}
					else if(Utils.Strings.isBlankString(registrationDetails.getName()) ||
					   (registrationDetails.isRegistrationStarted() && !registrationDetails.isRegistrationCompleted()))
					{
						Fragment fragment = new LPRegistrationProfileFragment(LPController.this);
						doFragmentTransition(activity, fragment);
					}
					else
					{
						// Send the push token to the server when it changed
						String currentPushToken = registrationDetails.getPushToken();
						// The new token comes from the "registration_id" preference. For example,
						// a stored null and a preference value "abc" sends an update, equal values
						// send nothing, and a null preference value skips the update.
						String newPushToken = getRegistrationId();
						if(newPushToken != null && !newPushToken.equals(currentPushToken))
						{
							JSONObject request = new JSONObject();
							try
							{
								request.putOpt("deviceId", Utils.getDeviceUDID());
								// deviceType is sent as the same constant on every update.
								request.put("deviceType", DeviceSettings.DEVICE_TYPE_ANDROID);
								request.put("productionAppId", AppEngine.getInstance().getAppId());
								request.put("targetPage", getIPageData().getId());
								request.put("pushToken", newPushToken);
								
								JSONObject criteria = new JSONObject();
								criteria.putOpt("accessToken", registrationDetails.getAccessToken());
								
								// Passes no exec type (so forced network) and no callback, and the
								// main screen opens without waiting for the result.
								executeService("LOYALTY_PROGRAM_UPDATE_NOTIFICATION_DATA_PUT", request, criteria, true, null, null);
							}
							catch (JSONException e)
							{
								Utils.Log.e(getClass().getName(), "Failed to get card number. ", e);
							}
						}
						
						Fragment fragment = new LPMainFragment(LPController.this);
						doFragmentTransition(activity, fragment);
					}
				}
				else
				{
					Fragment fragment = new LPErrorFragment(LPController.this);
					doFragmentTransition(activity, fragment);
				}
			}
		});
	}
	
	private String getRegistrationDetailsFileName()
	{
		// For example, page id 42 gives the key loyaltyProgramRegistrationDetails_42, so each
		// loyalty page keeps its own stored details.
		return "loyaltyProgramRegistrationDetails_" + getIPageData().getId();
	}
	
	@Override
	public void saveRegistrationDetails()
	{
		String key = getRegistrationDetailsFileName();
		LPRegistrationDetails details = getRegistrationDetails();
		// Stores the details' string form, which loadRegistrationDetails later reads back through
		// setJson; the true flag is passed through to PreferencesWrapper.
		PreferencesWrapper.saveString(key, details.toString(), true);
		setRegistrationDetailsToPage(details);
	}
	
	@Override
	public LPRegistrationDetails getRegistrationDetails()
	{
		LPRegistrationDetails details = getIPageData().getRegistrationDetails();
		// Details already on the page data win; the preference copy is read at most once per
		// controller instance.
		if(details == null && !mRegistrationDetailsLoadedFromFile)
		{
			details = loadRegistrationDetails();
		}
		return details;
	}
	
	private LPRegistrationDetails loadRegistrationDetails()
	{
		String key = getRegistrationDetailsFileName();
		// A new object is returned even when nothing is stored; its JSON is set only from a
		// non-blank stored string.
		LPRegistrationDetails details = new LPRegistrationDetails();
		String detailsJsonString = PreferencesWrapper.getStringValue(key);
		if(!Utils.Strings.isBlankString(detailsJsonString))
		{
			details.setJson(detailsJsonString);
		}
		// Placing the object on the page data lets later calls return it without reading
		// preferences again.
		setRegistrationDetailsToPage(details);
		mRegistrationDetailsLoadedFromFile = true;
		return details;
	}

	private void setRegistrationDetailsToPage(LPRegistrationDetails details)
	{
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IPageData currentTabPageData = appData.getCurrentPageControllerInFoucs().getIPageData();
		// This page's data is always updated; the focused tab's too when it is a loyalty program
		// page.
		getIPageData().setRegistrationDetails(details);
		if(currentTabPageData instanceof ILPPageData)
		{
			((ILPPageData)currentTabPageData).setRegistrationDetails(details);
		}
	}
	
	@Override
	public void setUserPointsBalance(int pointsBalance)
	{
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IPageData currentTabPageData = appData.getCurrentPageControllerInFoucs().getIPageData();
		// Same mirroring as setRegistrationDetailsToPage: this page is always updated, and the
		// focused tab too when it is a loyalty program page.
		getIPageData().setUserPointsBalance(pointsBalance);
		if(currentTabPageData instanceof ILPPageData)
		{
			((ILPPageData)currentTabPageData).setUserPointsBalance(pointsBalance);
		}
	}

	@Override
	public void openNextFragment(FragmentActivity activity, ILPController.FragmentType type, boolean clearBackStack, boolean isOverCurrent)
	{
		// The back stack is cleared before the new fragment is built and opened.
		if(clearBackStack)
		{
			clearBackStack(activity);
		}
		
		Fragment fragmentToOpen = null;
		
		switch (type)
		{
			case COMING_SOON:
				fragmentToOpen = new LPComingSoonFragment(LPController.this);
				break;
			case WELCOME:
				fragmentToOpen = new LPWelcomeFragment(LPController.this);
				break;
			case MAIN:
				// MAIN reruns the whole loading and routing flow instead of opening the main
				// fragment directly.
				fragmentToOpen = getPageFragment();
				break;
			case PHONE_REGISTRATION:
				fragmentToOpen = new LPRegistrationFragment(LPController.this);
				break;
			case REGISTRATION_CODE:
				fragmentToOpen = new LPRegistrationCodeFragment(LPController.this);
				break;
			case PROFILE:
				fragmentToOpen = new LPRegistrationProfileFragment(LPController.this);
				break;
			case MY_REWARDS:
				// Builds a receipt feed, places it in page data produced by cloneData, and wraps
				// that data in a new controller that the list fragment uses.
				ILPPageData.ILoyaltyProgramFeedData feedData = getIPageData().createReceiptFeedData(getActiveFeed(), activity, getIPageData().getId());
				ILPPageData newTabPageData = getIPageData().cloneData(feedData);
				LPController newPageController = new LPController(newTabPageData);
				fragmentToOpen = new LPMyRewardsListFragment(newPageController);
				break;
			case MY_REWARDS_DETAILS:
				fragmentToOpen = new LPMyRewardsDetailsFragment(this);
				break;
		}
		
		// A type with no case leaves this null, and nothing opens.
		if(fragmentToOpen != null)
		{
			openListFragment(activity, fragmentToOpen, true, activity.getSupportFragmentManager().beginTransaction(), isOverCurrent);
		}
	}
	
	@Override
	public void startRecipeScan(Fragment fromFragment, int requestCode)
	{
		Intent intent = new Intent(fromFragment.getActivity(), LPReceiptScanActivity.class);
		// The requestCode travels as the receiptId extra, and the activity result is delivered to
		// fromFragment.
		intent.putExtra("pageId", getIPageData().getId());
		intent.putExtra("receiptId", requestCode);
		fromFragment.startActivityForResult(intent, 1);
	}
	
	@Override
	public void claimGiftCard(final CallBack<JSONObject> callback)
	{
		LPRegistrationDetails details = getRegistrationDetails();
		LPProfile profile = getIPageData().getProgramProfile();
		JSONObject request = new JSONObject();
		try
		{
			// Card id comes from the program profile and the token from the registration details;
			// both go in the criteria, and the body is left empty.
			request.putOpt("cardId", profile.getCardId());
			request.putOpt("accessToken", details.getAccessToken());
			executeService("LOYALTY_PROGRAM_GIFTCARD_CLAIM_GET", null, request, true, null, callback);
		}
		catch (JSONException e)
		{
			Utils.Log.e(getClass().getName(), "Failed to claim card. ", e);
		}
	}
	
	@Override
	public void getCustomer(final CallBack<JSONObject> callback)
	{

		LPRegistrationDetails details = getRegistrationDetails();
		JSONObject request = new JSONObject();
		try
		{

			request.putOpt("accessToken", details.getAccessToken());
			// The wrapper stores data.pointsBalance (-1 when that field is missing) and then
			// reports success with null. When the result or its data object is null, neither
			// callback method is called.
			executeService("LOYALTY_PROGRAM_CUSTOMER_GET", null, request, true, IServices.ExecType.HIT_ON_NETWORK_FAIL, new CallBack<JSONObject>(){
				@Override
				public void success(JSONObject result)
				{
					if(result != null){
						JSONObject response = result.optJSONObject("data");
						if(response!=null){
							int pointsBalance = response.optInt("pointsBalance", -1);
							setUserPointsBalance(pointsBalance);
							callback.success(null);
						}
					}
				}

				@Override
				public void fail(String error)
				{
					callback.fail(error);
				}
			});
		}
		catch (JSONException e)
		{
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}
	
	@Override
	public void revealGiftCard(String giftCardToken, final CallBack<JSONObject> callback)
	{

		LPRegistrationDetails details = getRegistrationDetails();
		JSONObject request = new JSONObject();
		try
		{

			request.putOpt("giftCardToken", giftCardToken);
			request.putOpt("accessToken", details.getAccessToken());
			// Reveal passes HIT_NO_CACHE as its exec type.
			executeService("LOYALTY_PROGRAM_GIFTCARD_REVEAL_GET", null, request, true, IServices.ExecType.HIT_NO_CACHE, callback);
		}
		catch (JSONException e)
		{
			Utils.Log.e(getClass().getName(), "Failed to get card number. ", e);
		}
		
	}

	@Override
	public void getReceipt(int receiptId, CallBack<JSONObject> callback)
	{
		LPRegistrationDetails details = getRegistrationDetails();
		JSONObject request = new JSONObject();
		try
		{
			request.putOpt("receiptId", receiptId);
			request.putOpt("accessToken", details.getAccessToken());
			executeService("LOYALTY_PROGRAM_RECEIPT_GET", null, request, true, null, callback);
		}
		catch (JSONException e)
		{
			Utils.Log.e(getClass().getName(), "Failed to get receipt. ", e);
		}
	}

	@Override
	public void sendSMS(final CallBack<JSONObject> callback)
	{
		LPRegistrationDetails details = getRegistrationDetails();
		JSONObject request = new JSONObject();
		try
		{
			// When the trimmed full phone number is null, no request is sent and the callback is
			// not called.
			String phoneNumber = details.getFullPhoneNumberTrimmed();
			if(phoneNumber != null)
			{
				request.putOpt("phoneNumber", phoneNumber);
				executeService("LOYALTY_PROGRAM_REGISTRATION_LOGIN", request, null, true, null, callback);
			}
		}
		catch (JSONException e)
		{
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}

	@Override
	public void registerProfile(final CallBack<JSONObject> callback)
	{
		LPRegistrationDetails details = getRegistrationDetails();
		try
		{
			// The stored response JSON becomes the body, with name and birthDate added. When none
			// is stored, the callback fails at once and no request is sent.
			JSONObject request = details.getResponseJson();
			if(request != null)
			{
				request.putOpt("name", details.getName());
				request.putOpt("birthDate", details.getBirthday());
				
				JSONObject criteria = new JSONObject();
				criteria.putOpt("accessToken", details.getAccessToken());
				
				executeService("LOYALTY_PROGRAM_CUSTOMER_UPDATE", request, criteria, true, null, callback);
			}
			else
			{
				callback.fail("failed to register name");
			}
		}
		catch (JSONException e)
		{
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}
	
	private String getRegistrationId()
	{
		String registrationId = PreferencesWrapper.getStringValue("registration_id");
		return registrationId;
	}

	@Override
	public void executeService(String relatedId, JSONObject request, JSONObject criteria, boolean showPopupOnloading, IServices.ExecType execType, final CallBack<JSONObject> callback)
	{
		try
		{
			// Null criteria and request are replaced with empty objects, so every call carries
			// globalAppId in the criteria and a body of at least "{}".
			if(criteria == null)
			{
				criteria = new JSONObject();
			}
			criteria.putOpt("globalAppId", AppEngine.getInstance().getAppId());
			if(request == null)
			{
				request = new JSONObject();
			}

			StringEntity entity = new StringEntity(request.toString(), "UTF-8");
			HashMap<String, Object> entityParam = new HashMap<String, Object>();
			// The body entity is passed to the service under the "%entity" key.
			entityParam.put("%entity", entity);
			
			HashMap<String, String> headerParams = new HashMap<String, String>();
			headerParams.put("Content-Type", "application/json");
			
			IServices.ExecType useExecType = execType;
			if(execType == null)
			{
				// A null exec type means FORCE_NETWORK; the call also passes a 30000 timeout
				// value.
				useExecType = IServices.ExecType.FORCE_NETWORK;
			}
			
			IServices serviceInstance = Injector.getInstance().inject(IServices.class);
			
			serviceInstance.executeService(relatedId, criteria, new CallBack<JSONObject>()
			{

				@Override
				public void success(JSONObject result)
				{
					// A null callback means results and failures are dropped.
					if(callback != null)
					{
						callback.success(result);
					}
				}

				@Override
				public void fail(String error)
				{
					if(callback != null)
					{
						callback.fail(error);
					}
				}
			}, entityParam, useExecType, null, headerParams, 30000, showPopupOnloading);
		} catch (Exception e)
		{
			// An exception thrown while building or starting the call is logged here, and the
			// callback is not invoked.
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}

	@Override
	public JSONObject getFeedOverrideTranslation()
	{
		// Returns null when there is no active feed.
		ILPPageData.ILoyaltyProgramFeedData loadedData = getActiveFeed();
		return (loadedData != null ? loadedData.getCustomTranslation() : null);
	}
}
