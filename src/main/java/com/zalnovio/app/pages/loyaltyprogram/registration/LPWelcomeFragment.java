/*
 * Builds the loyalty-program welcome screen and hands off to phone registration. displayViews
 * fills a translated title, with the page data label substituted for "templateName", and a
 * translated subtitle. It loads an optional privacy-policy HTML into a WebView, where taps on
 * links open the internal browser and send analytics. It also wires the footer and starts the
 * registration once per fragment object. A footer tap sends usage and calls openNextFragment,
 * which fades and resizes views and asks the controller for the PHONE_REGISTRATION fragment when
 * the icon resize ends.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.animation.ResizeAnimation;

import java.util.HashMap;

import org.json.JSONObject;

public class LPWelcomeFragment extends LPBaseFragment
{
	/**
	 * Translation keys resolved through Utils.Strings against the controller's feed override JSON;
	 * only the title gets a replacement map.
	 */
	private static final String LMS_WELCOME_TITLE="{$LoyaltyProgramWelcomeMainTitle}";
	private static final String LMS_WELCOME_SUB_TITLE="{$LoyaltyProgramWelcomeMainSubTitle}";
	private static final String LMS_PRIVACY_POLICY="{$LoyaltyProgramPrivacyPolicy}";
	
	/**
	 * Assigned in displayViews and animated later in openNextFragment, so openNextFragment must
	 * not run before the views are built.
	 */
	private TextView mTitleView;
	private WebView mPrivacyPolicyWebView;
	private LPFooterLayout mFooterLayout;
	/**
	 * Held on the fragment object, so it survives view rebuilds, but a new fragment instance
	 * starts with false and starts registration again.
	 */
	private boolean mRegistrationStarted = false;

	public LPWelcomeFragment(ILPController controller) 
	{
		super(controller);
	}
	
	
	@Override
	protected int getLayoutId(boolean isRTL)
	{
		// RTL selects a separate mirrored layout resource instead of relying on layout direction.
		return isRTL ? R.layout.loyalty_program_welcome_rtl : R.layout.loyalty_program_welcome;
	}
	
	@Override
	protected void displayViews(View root, LayoutInflater inflater, boolean isRTL) 
	{
		// The data set label replaces the "templateName" placeholder in the welcome title.
		final String dataSetLabel = mController.getIPageData().getLabel();
		mTitleView = (TextView)root.findViewById(R.id.title);
		HashMap<String,String> replacments = new HashMap<String, String>();
		replacments.put("templateName", dataSetLabel);
		final JSONObject feedOverrideTranslation = mController.getFeedOverrideTranslation();
		Utils.Strings.setTranslatedString(mTitleView, LMS_WELCOME_TITLE, feedOverrideTranslation,replacments);
		
		final TextView subTitleView = (TextView)root.findViewById(R.id.sub_title);
		Utils.Strings.setTranslatedString(subTitleView, LMS_WELCOME_SUB_TITLE, feedOverrideTranslation);
		
		// Replacements are null here; a blank result skips the whole block, so the WebView gets no
		// HTML and no custom client.
		final String privacyPolicyHtmlText =Utils.Strings.getTranslatedText(LMS_PRIVACY_POLICY, feedOverrideTranslation, null);
		mPrivacyPolicyWebView = (WebView)root.findViewById(R.id.privacy_policy_webview);
		if(!Utils.Strings.isBlankString(privacyPolicyHtmlText))
		{

			final String fontSize = getActivity().getString(R.dimen.text_size_0);
			// Centers the body with inline CSS and passes a colour key for the text; the remaining
			// null arguments are left unset.
			Utils.UI.loadHtmlInWebView(getActivity(), mPrivacyPolicyWebView,privacyPolicyHtmlText,
					false, "body{text-align:center;}", "clr_contTypeA_subTxt", null, null, fontSize, null);
			mPrivacyPolicyWebView.setWebViewClient(new WebViewClient()
			{
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					// Returning true consumes the navigation so the WebView itself never loads the
					// link; a null or whitespace-only URL returns false and the WebView handles it
					// normally.
					if (url != null && url.trim().length() > 0)
	                {
						Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, null);
	                    // Analytics receives the trimmed URL while the browser gets it as passed.
	                    Utils.Usages.sendAnalytics("frequentbuyer.join.terms_url_click", 
	                    		"frequentbuyer.join",url.trim(), false);
	                    return true;
	                }
					return false;
				}
			});

		}

		mFooterLayout = (LPFooterLayout)root.findViewById(R.id.loyalty_program_footer_layout);
		// The type is set before the listener, so the footer already carries it whenever sendUsage
		// runs.
		mFooterLayout.setFragmentType(ILPController.FragmentType.WELCOME);
		mFooterLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// Usage is sent before the transition starts, so it is reported even though
				// navigation waits for the animation.
				mFooterLayout.sendUsage();
				openNextFragment();
			}
		});
		
		// Registration is started and saved when the welcome screen is first built, after the
		// footer is wired; a view rebuilt when the back stack is cleared does not restart it.
		if (!mRegistrationStarted)
		{
			mRegistrationStarted = true;
			mController.getRegistrationDetails().startRegistration();
			mController.saveRegistrationDetails();
		}
	}


	public void openNextFragment()
	{
		// One Animation instance drives the title, privacy-policy and gift-card title fades, so
		// all three fade together.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		mTitleView.startAnimation(animation);
		mPrivacyPolicyWebView.startAnimation(animation);
		
		//gift card
		mGiftCardTitleView.startAnimation(animation);
		
		
		// The icon view keeps its current width and animates its height to the header background
		// height.
		float finalHeight = getResources().getDimension(R.dimen.loyalty_program_registration_header_bg_height);
		ResizeAnimation iconViewAnimation = new ResizeAnimation(mGiftIconsView, mGiftIconsView.getWidth(), finalHeight);
		// Both resize animations use 400 ms so they finish together; only the icon animation's end
		// triggers navigation.
		final long duration = 400;
		iconViewAnimation.setDuration(duration);
		iconViewAnimation.setAnimationListener(new Animation.AnimationListener() 
		{
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Navigation happens only here, after the icon resize has finished, so the next
				// screen appears once the header has reached its final size.
				mController.openNextFragment(getActivity(), ILPController.FragmentType.PHONE_REGISTRATION, false, false);
			} 
		});
		mGiftIconsView.startAnimation(iconViewAnimation);
		
		float cardHeight = getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_height);
		float cardWidth = getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_width);
		
		// The gift card animates to the fixed card size while its top margin moves to scrollTop;
		// the cast truncates the pixel dimension to an int.
		ResizeAnimation giftCardAnimation = new ResizeAnimation(mGiftCardView, cardWidth, cardHeight);
		int scrollTop  = (int)getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_margin_top);
		giftCardAnimation.setToLayoutMarginTop(scrollTop);
		giftCardAnimation.setDuration(duration);
		
		mGiftCardView.startAnimation(giftCardAnimation);
	}
	

	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Sent on every resume, including a return to this screen from the back stack.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.join_screen");
	}
	
	
}
