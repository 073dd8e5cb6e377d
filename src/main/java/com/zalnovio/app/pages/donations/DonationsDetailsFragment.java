/*
 * Shows one donation item and runs its payment flow. onCreate takes the current item from the
 * controller's active feed. onCreateView picks one of four layouts by tablet and right-to-left
 * settings, then fills the title, description, image and buttons. Tapping a donate button
 * registers this fragment with ECommerceManager under the donation key. It then builds a service
 * URL carrying item, device, app and provider details plus success and failure redirect URLs, and
 * opens it in the internal browser. The redirect comes back through sendInternalMessage, which
 * handles the result and clears the registration.
 */
package com.zalnovio.app.pages.donations;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.donations.data.IDonationsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationsDetailsFragment extends Fragment 
	implements ECommerceManager.ECommerceImplementer {

	/**
	 * Set in onCreate from the controller, so the controller and its active feed must exist before
	 * the fragment is created. Every later method reads it.
	 */
	private IDonationsPageData.IDonationsItemData mEntry;
	private TextView mTitle;
	private TextView mDescription;
	private LinearLayout mDonateWithPaypalLayout;
	private LinearLayout mDonateNowLayout;
	private LinearLayout mShareLayout;
	private TextView mDonatePaypalText;
	private TextView mDonateNowText;
	private TextView mShareText;
	private ImageView mMainImage;
	
	/**
	 * Compared with the type of the first payment provider to choose between the PayPal button and
	 * the generic donate button.
	 */
	public static final int PROVIDER_PAYPAL = 0;
	
	private static final String PARAMS_KEY = "params";
	public static final String DEVICE_TYPE_KEY = "deviceType";
	public static final String APP_VERSION_KEY = "appVersion";
	public static final String PROVIDER_KEY = "provider";
	public static final String GLOBAL_APP_ID_KEY = "globalAppId";
	public static final String ID_KEY = "id";
	private static final String SUCCESS_URL_KEY = "successUrl";
	private static final String FAIL_URL_KEY = "failureUrl";
	/**
	 * Key under which this fragment registers with ECommerceManager. It is also the key_name value
	 * in both redirect URLs, so a redirect is routed back here.
	 */
	private static final String DONATION_RESPONDER = "donation";
	private static final String SUCCESS_KEY = "success";
	private static final String FAIL_KEY = "fail";
	
	public static final String EMPTY_STRING = "";
	public static final String DONATION_DONATE_NOW = "DONATION_DONATE_NOW";
	
	public static final String LMS_KEYH_DONATE_NOW_TEXT = "{$DonateNowNormal}";
	public static final String LMS_PARAM_DONATE_WITH_PAYPAL_TEXT = "{$PaypalDonateNow}";
	public static final String LMS_PARAM_SHARE_BUTTON_TEXT = "{$DonateShareButtonText}";
	public static final String LMS_PARAM_PAYPAL_IMAGE = "paypalImage";
	
	private IDonationsController mController;
	
	public DonationsDetailsFragment(IDonationsController controller) {
		mController = controller;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller is read without a null check, so the one given to the constructor is
		// required here.
		mEntry = mController.getActiveFeed().getCurrentFeedItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId;
		// Phones use the page layouts and tablets the multi layouts, each in a right-to-left
		// variant when the app data reports RTL.
		if (!DeviceSettings.isTablet()) {
			layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ? 
					R.layout.donations_page_details_item_rtl : 
					R.layout.donations_page_details_item;
		} else {
			layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ? 
					R.layout.donations_multi_details_item_rtl : 
					R.layout.donations_multi_details_item;
		}
		View root = inflater.inflate(layoutId, container, false);
		
		mTitle = (TextView) root.findViewById(R.id.donation_details_title);
		mDescription = (TextView) root.findViewById(R.id.donationd_details_description);
		mDonateWithPaypalLayout = (LinearLayout)root.findViewById(R.id.donation_details_donate_with_paypal_button_layout);
		mDonateNowLayout = (LinearLayout)root.findViewById(R.id.donation_details_donate_now_button_layout);
		mShareLayout = (LinearLayout)root.findViewById(R.id.donation_details_share_button_layout);
		mDonatePaypalText = (TextView)root.findViewById(R.id.donation_details_donate_paypal_text);
		mDonateNowText = (TextView)root.findViewById(R.id.donation_details_donate_now_text);
		mShareText = (TextView)root.findViewById(R.id.donation_details_share_text);
		mMainImage = (ImageView)root.findViewById(R.id.donation_details_main_image);
		
		// Must run after the findViewById calls above, since it writes into those views.
		updateUIByData();
		
		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ECommerceManager.getInstance().refresh();
	}
	
	private void updateUIByData() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The paypalImage placeholder is filled with an empty string, so the PayPal text carries
		// no image.
		params.put(LMS_PARAM_PAYPAL_IMAGE, "");
		mDonatePaypalText.setText(getFeedTranslatedString(LMS_PARAM_DONATE_WITH_PAYPAL_TEXT, params));
		mDonateNowText.setText(getFeedTranslatedString(LMS_KEYH_DONATE_NOW_TEXT, null));
		mShareText.setText(getFeedTranslatedString(LMS_PARAM_SHARE_BUTTON_TEXT, null));
		
		// Only the first provider is considered, and exactly one of the two donate buttons is made
		// visible.
		if(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getType() == PROVIDER_PAYPAL) {			
			mDonateWithPaypalLayout.setVisibility(View.VISIBLE);
			mDonateNowLayout.setVisibility(View.GONE);
		} else {
			mDonateWithPaypalLayout.setVisibility(View.GONE);
			mDonateNowLayout.setVisibility(View.VISIBLE);
		}
		
		// A blank title, description or image hides its view instead of leaving empty space.
		if (Utils.Strings.isBlankString(mEntry.getTitle())){
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(mEntry.getTitle());
		}
		
		if(Utils.Strings.isBlankString(mEntry.getDescription())) {
			mDescription.setVisibility(View.GONE);
		} else {
			mDescription.setText(mEntry.getDescription());
		}
		
		if(Utils.Strings.isBlankString(mEntry.getMainImage())) {
			mMainImage.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().loadImage(mMainImage, mEntry.getMainImage(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		}	
		
		// Both donate buttons start the same flow; the provider used is the first one, read in
		// doDonate.
		mDonateWithPaypalLayout.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View view) {
				doDonate();
				
			}
		});

		mDonateNowLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				doDonate();
				
			}
		});
		
		mShareLayout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				mController.executeShare(getActivity());
			}
		});
	}
	
	/**
	 * Any exception, from JSON building to a missing service entry, is printed and no browser is
	 * opened.
	 */
	private void doDonate() {			
		try {
			// Registration comes first so that the redirect handled by sendInternalMessage reaches
			// this fragment.
			ECommerceManager.getInstance().setImplementer(DONATION_RESPONDER, this);
			IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
			IServiceMap.IServiceMapEntry serviceEntry = serviceMap.getServiceEntry(DONATION_DONATE_NOW);
			
			JSONObject parameters = new JSONObject();
			parameters.put(ID_KEY, mEntry.getId());
			parameters.put(DEVICE_TYPE_KEY, DeviceSettings.getDeviceType());
			parameters.put(GLOBAL_APP_ID_KEY, AppEngine.getInstance().getAppId());
			parameters.put(APP_VERSION_KEY, AppEngine.getInstance().getAppVersion());
			// The provider is sent as its full JSON object, not just its type or id.
			parameters.put(PROVIDER_KEY, mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getJsonObject());
			
			JSONObject params = new JSONObject();
			// The success and failure URLs are nested under the params key rather than put at the
			// top level.
			addResultParams(params);
			parameters.put(PARAMS_KEY, params);
			
			// UrlGenerator combines the URL of the service entry looked up by DONATION_DONATE_NOW
			// with these parameters.
			String url = UrlGenerator.getInstance().generateUrl(serviceEntry.getUrl(), parameters);							
			
			Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, mEntry.getId());				
			
			// Records the donation start with status 0. sendInternalMessage later records status 1
			// on success and 2 otherwise, with the same item and provider fields.
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
					.category(0)
					.action(17)
					.status(0)
					.paymentType(2)
					.itemId(mEntry.getId())
					.providerType(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getType())
					.providerId(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getId())					
					.build());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addResultParams (JSONObject params) {
		try {
			//Add success redirect
			 Uri.Builder successUrlBuilder = new Uri.Builder();
			 successUrlBuilder.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", DONATION_RESPONDER).appendQueryParameter("result", SUCCESS_KEY);
			 
			 Uri successUrl = successUrlBuilder.build();
			 
			 // Same for failure
			 Uri.Builder failUrlBuilder = new Uri.Builder();
			 failUrlBuilder.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", DONATION_RESPONDER).appendQueryParameter("result", FAIL_KEY);
			 
			 Uri failUrl = failUrlBuilder.build();
			 
			 params.put(SUCCESS_URL_KEY, successUrl.toString());
			 params.put(FAIL_URL_KEY, failUrl.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the redirect URL from the internal browser by reading its result query parameter.
	 * Only the exact value success counts as success; fail or any other value records a failed
	 * attempt. A missing parameter makes the equals call throw, which, like any other exception,
	 * returns false. The finally block clears the registration in every case, so each doDonate
	 * call handles one redirect.
	 */
	@Override
	public boolean sendInternalMessage(String url) {
		boolean result = true;
		try {
			Uri parsedUrl = Uri.parse(url);
			String paramentResult = parsedUrl.getQueryParameter("result");
			if(paramentResult.equals("success")) {
				mDonateWithPaypalLayout.setVisibility(View.GONE);
				mDonateNowLayout.setVisibility(View.GONE);
				mShareLayout.setVisibility(View.VISIBLE);
				mTitle.setText(mEntry.getSuccessTitle());
				mDescription.setText(mEntry.getSuccessDetails());
				mDonateWithPaypalLayout.setVisibility(View.GONE);
				// Saves true under the item's id in preferences after a successful result.
				PreferencesWrapper.saveBoolean(mEntry.getId(), true, true);
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
						.category(0)
						.action(17)
						.status(1)
						.paymentType(2)
						.itemId(mEntry.getId())
						.providerType(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getType())
						.providerId(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getId())					
						.build());
			} else {
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
						.category(0)
						.action(17)
						.status(2)
						.paymentType(2)
						.itemId(mEntry.getId())
						.providerType(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getType())
						.providerId(mEntry.getDonationsPayment().getDonationPaymentProviders().get(0).getId())					
						.build());
			}
			
		} catch (Exception e) {
			result = false;
		} finally {
			ECommerceManager.getInstance().setImplementer(DONATION_RESPONDER, null);
		}
		
		return result;
	}

	@Override
	public boolean isActive() {
		// Always reports this fragment as active to ECommerceManager.
		return true;
	}
	
	/**
	 * Same fallback as the empty-state fragment: null when the controller or its active feed is
	 * missing, so translation then uses no override.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null) ? 
				mController.getActiveFeed().getCustomTranslation() : null;
	}
	
	protected String getFeedTranslatedString(String key, HashMap<String, String> dynamicNames) {
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key,
				                                                            		  getFeedOverrideTranslation(),
				                                                            		  dynamicNames);
	}

}
